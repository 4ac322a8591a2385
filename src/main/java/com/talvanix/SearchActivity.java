/*
 * Runs a live keyword search over the active data file's cards as the user types and shows the
 * matches in a list. Each text change stores the raw text in a static field and searches the
 * lowercased text, so the query survives a new instance of the activity. searchLinear matches each
 * space-separated word by prefix against the keywords and intersects the card offsets per word.
 * offsetsToCards turns the offsets into Card objects, and invalid cards are filtered out. The
 * result picks one of three panels. Tapping a row stores its card as the application's selection
 * and closes the screen.
 */
package com.talvanix;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvanix.data.Card;
import com.talvanix.data.DataFile;
import com.talvanix.data.Keyword;

import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public class SearchActivity extends Activity implements AdapterView.OnItemClickListener, TextWatcher {

	/**
	 * Static, so it outlives the activity; onCreate puts it back in the box, and because the
	 * listener is added first, setText re-runs the search.
	 */
	private static String searchString;
	private EditText searchBox;
	private ListView searchList;
	private TextView searchResultsCount;
	private View[] searchViews;
	/**
	 * Index into searchViews: 0 help, 1 no results, 2 results. updateState changes visibility only
	 * when newState differs, hiding the old panel and showing the new one.
	 */
	private int state = 0, newState = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		searchBox = (EditText) findViewById(R.id.SearchView);
		searchBox.addTextChangedListener(this);

		searchViews = new View[3];
		searchViews[0] = findViewById(R.id.SearchHelp);
		searchViews[1] = findViewById(R.id.SearchNoResults);
		searchViews[2] = findViewById(R.id.SearchResults);
		searchResultsCount = (TextView) findViewById(R.id.SearchResultsCount);
		searchList = (ListView) findViewById(R.id.SearchList);

		if (searchString != null) {
			searchBox.setText(searchString);
		}
		searchList.setOnItemClickListener(this);
	}

	private void updateState() {
		if (newState != state) {
			searchViews[state].setVisibility(View.GONE);
			searchViews[newState].setVisibility(View.VISIBLE);
			state = newState;
		}
	}

	private void performSearch(String search) {
		final int[] cardOffsets;

		final Date d1 = new Date();

		final String[] searchWords = search.split(" ");
		// "".split(" ") gives [""] with length 1, so the empty string needs its own test; a query
		// of only spaces such as "  " splits to length 0.
		if (searchWords.length == 0 || search.equals("")) {
			newState = 0;
			updateState();
			return;
		}

		cardOffsets = searchLinear(searchWords);

		final Vector<Card> cards = Utilities.getValidCardsInSet(offsetsToCards(cardOffsets));

		if (cards == null || cards.size() == 0) {
			newState = 1;
			updateState();
		} else {
			searchResultsCount.setText("Results: " + cards.size() + " cards matched");
			searchList.setAdapter(new SearchAdapter(this, cards));

			newState = 2;
			updateState();
		}
		Date d2 = new Date();
		long time = d2.getTime() - d1.getTime();
		System.out.println("Search time: " + time);
	}

	// Returns the sorted offsets of cards whose keywords match every search word by prefix
	private int[] searchLinear(final String[] searchWords) {
		final IntVector cards = new IntVector();
		final IntVector tempCards = new IntVector();

		// The first word fills cards directly. Each later word collects its matches in tempCards,
		// and any card missing from that set is marked -1. Marking in place instead of removing
		// keeps the index j valid during the loop.
		for (int i = 0; i < searchWords.length; i++) {
			final String search = searchWords[i];

			tempCards.removeAllElements();
			final IntVector addTo = i == 0 ? cards : tempCards;

			int j;
			for (j = 0; j < DataFile.getActive().numKeywords; j++) {
				final Keyword keyword = DataFile.getActive().keywords[j];
				// A double space yields an empty word, which is a prefix of every keyword and so
				// keeps every card.
				if (keyword.keyword.startsWith(search)) {
					for (int k = 0; k < keyword.numCards; k++) {
						// A card reached through several matching keywords is added once.
						if (!addTo.contains(keyword.cardOffsets[k])) {
							addTo.addElement(keyword.cardOffsets[k]);
						}
					}
				} else if (search.compareTo(keyword.keyword) < 0) {
					break;
				}
			}

			if (i != 0) {
				for (j = 0; j < cards.size(); j++) {
					if (cards.elementAt(j) != -1 && !tempCards.contains(cards.elementAt(j))) {
						cards.setElementAt(-1, j);
					}
				}
			}
		}

		// Drops every -1 marker, leaving the offsets that matched all words.
		while (cards.removeElement(-1))
			;
		final int[] cardOffsets = cards.toArray();
		Arrays.sort(cardOffsets, 0, cardOffsets.length);
		return cardOffsets;
	}

	private Vector<Card> offsetsToCards(final int[] offsets) {
		final Vector<Card> cards = new Vector<Card>();
		int index = 0;
		for (int i = 0; i < offsets.length; i++) {
			// The index is not reset after a match, so a sorted offsets array is found in a single
			// pass when the cards are stored in offset order. The next offset starts at the card
			// just found.
			for (; index < DataFile.getActive().cards.size(); index++) {
				if (DataFile.getActive().cards.elementAt(index).offset == offsets[i]) {
					cards.addElement(DataFile.getActive().cards.elementAt(index));
					break;
				}
			}

			// When the scan runs off the end, the miss is logged and index returns to 0, so the
			// next offset is searched from the start.
			if (index == DataFile.getActive().cards.size()) {
				System.out.println("Card not found for offset 0x" + Integer.toHexString(offsets[i]));
				index = 0;
			}
		}
		return cards;
	}

	protected void resultSelected(final Card card) {
		// Invalid cards are ignored. A valid card replaces the current session and the selection
		// with just that card before the screen closes.
		if (Utilities.isValidCard(card)) {
			ApplicationInfo.currentSession = card.parentSession;
			ApplicationInfo.cardsSelected = new Vector<Card>();
			ApplicationInfo.cardsSelected.add(card);
			finish();
		}
	}

	/**
	 * A new adapter is made for each non-empty result set and is never changed, so the observer
	 * methods do nothing. isEmpty returns false because it is only installed when cards is
	 * non-empty.
	 */
	private static class SearchAdapter implements ListAdapter {

		private final SearchActivity sa;
		private final Vector<Card> cards;

		public SearchAdapter(final SearchActivity sa, final Vector<Card> cards) {
			this.sa = sa;
			this.cards = cards;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(final int position) {
			return true;
		}

		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public Object getItem(final int position) {
			return cards.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public int getItemViewType(final int position) {
			return 0;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// Each call inflates a new row and ignores convertView.
			return SearchView.getSearchView(sa, cards.get(position));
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

		@Override
		public void registerDataSetObserver(final DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(final DataSetObserver observer) {
		}

	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
		// Reads the card from the row's tag, which SearchView sets, rather than looking it up by
		// position.
		resultSelected((Card) v.getTag());
	}

	@Override
	public void afterTextChanged(final Editable s) {
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		searchString = s.toString();
		performSearch(s.toString().toLowerCase());
	}

}
