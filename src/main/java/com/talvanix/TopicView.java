/*
 * Inflates one topic row for TopicActivity, with the text indented by level, a mastered/total
 * count, and a mastered badge when every card is mastered. The card vector is stored as the view's
 * tag, which TopicActivity's click handler reads back.
 */
package com.talvanix;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvanix.data.Card;

import java.util.Vector;

public class TopicView {
    public static View getTopicView(final Activity activity, final String text, final int level, final Vector<Card> cards) {
        final View v = activity.getLayoutInflater().inflate(R.layout.topic, null);

        v.setTag(cards);

        v.setMinimumWidth(ApplicationInfo.getDisplay().getWidth());

        final TextView tv = ((TextView)v.findViewById(R.id.TopicText));
        
        tv.setText(text);
        // Indent is 10 pixels per level: 0, 10 or 20 for all cards, a topic and a subtopic.
        tv.setPadding(level * 10, 0, 0, 0);

        final int masteredCount = Utilities.getMasteredCount(cards);

        // The badge and its text are set only when every card is mastered, as in 5/5; otherwise
        // the layout's own defaults stay.
        if (masteredCount == cards.size()) {
            ((ImageView)v.findViewById(R.id.TopicMemorizedImage)).setImageResource(R.drawable.topic_memorized);
            ((TextView)v.findViewById(R.id.TopicMemorizedText)).setText(R.string.mastered);
        }

        ((TextView)v.findViewById(R.id.TopicCount)).setText(masteredCount + "/" + cards.size());

        return v;
    }
}
