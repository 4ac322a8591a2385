/*
 * Lists the topics of the session stored in ApplicationInfo.currentSession and opens cards for the
 * chosen entry. onCreate takes that session and titles the screen. It then leaves at once if the
 * session has no valid cards, or after showing a card when random mode is on. onResume forwards a
 * pending card selection, leaves in random mode, or else builds the list. Each row comes from
 * TopicView with its card vector as the view's tag; onItemClick reads that tag, stores it in
 * ApplicationInfo.cardsSelected and opens the card screen.
 */
package com.talvanix;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.data.Card;
import com.talvanix.data.Session;
import com.talvanix.data.Subtopic;
import com.talvanix.data.Topic;

import java.util.Vector;

public class TopicActivity extends Activity implements OnItemClickListener {
    protected Session session;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_screen);

        findViewById(R.id.HomeButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                homeClick(v);
            }
        });

        findViewById(R.id.OptionsButton).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        optionsClick(v);
                    }
                });

        findViewById(R.id.SearchButton).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchClick(v);
                    }
                });

        ((ListView) findViewById(R.id.TopicList)).setOnItemClickListener(this);

        // Set by SessionView.startSession before this activity is started.
        this.session = ApplicationInfo.currentSession;

        final TextView title = (TextView) findViewById(R.id.TopicTitle);

        title.setText(session.name);

        if (!Utilities.isValidCardsInSet(session.cards)) {
            Dialog.alert(getString(R.string.noCardsInSession));
            finish();
        }
        else if (Options.getOptions().showRandom) {
            // Random mode skips the list: a card is shown straight away and this screen closes.
            Utilities.showCard(this);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A selection made while this screen was hidden is shown now, and the list closes.
        if (ApplicationInfo.cardsSelected != null) {
            Utilities.showCard(this);
            finish();
        }
        else if (Options.getOptions().showRandom) {
            finish();
        }
        else {
            loadScreen();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The tag is the card vector that TopicView.getTopicView attached to the row.
        Vector<Card> cards = (Vector<Card>) v.getTag();

        if (!Utilities.isValidCardsInSet(cards)) {
            Dialog.alert(v.getResources().getString(R.string.noCardsInSet));
        } 
        else {
            // The card screen reads the selection from ApplicationInfo, so it is stored before
            // showCard runs.
            ApplicationInfo.cardsSelected = cards;
            Utilities.showCard(v.getContext());
            finish();
        }
    }

    /**
     * Every row view is built up front and returned as is, ignoring convertView, so rows are never
     * recycled.
     */
    private static class TopicAdapter implements ListAdapter {
        private final Vector<View> views = new Vector<View>();
        private final Session session;

        public TopicAdapter(final Activity activity, final Session s) {
            // The first row covers all of the session's cards at indent level 0 under the
            // description; topics follow at level 1, each followed by its subtopics at level 2.
            this.session = s;

            // add "all cards"
            views.add(TopicView.getTopicView(activity, session.description, 0,
                    session.cards));

            // add individual topics
            for (int i = 0; i < session.topics.size(); ++i) {
                final Topic t = session.topics.elementAt(i);

                // A topic with no valid cards is left out along with all its subtopics; a subtopic
                // is listed only when its own cards are valid.
                if (Utilities.isValidCardsInSet(t.cards)) {
                    // add topic and its subtopics
                    views.add(TopicView.getTopicView(activity, t.title, 1,
                            t.cards));

                    for (int j = 0; j < t.subtopics.size(); ++j) {
                        final Subtopic st = t.subtopics.elementAt(j);

                        if (Utilities.isValidCardsInSet(st.cards)) {
                            views.add(TopicView.getTopicView(activity,
                                    st.title, 2, st.cards));
                        }
                    }
                }
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object getItem(int position) {
            return views.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return views.get(position);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * No observers are kept because the rows never change after construction; onResume sets a
         * fresh adapter instead.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }
    }

    /**
     * Runs on each resume, so the mastered counts in the rows reflect the current state.
     */
    private void loadScreen() {
        ((ListView) findViewById(R.id.TopicList)).setAdapter(new TopicAdapter(
                this, session));
    }

    public void homeClick(View v) {
        this.finish();
    }

    public void infoClick(View v) {
        Utilities.showInfo(this);
    }

    public void optionsClick(View v) {
        Utilities.showOptions(this);
    }

    public void searchClick(View v) {
        Utilities.showSearch(this);
    }
}
