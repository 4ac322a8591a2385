/*
 * Builds one search-result row for a card and tags the row with that card so a click can recover
 * it. The row is as wide as the display and shows session name and description, topic and optional
 * subtopic, and a "los-cardNumber" label. For topic "A" with subtopic "B" the second line is "A:
 * B". A mastered card gets the memorized icon and text; otherwise the layout's defaults stay.
 */
package com.talvanix;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvanix.data.Card;

public class SearchView {

	public static View getSearchView(final SearchActivity sa, final Card card) {
		final View v = sa.getLayoutInflater().inflate(R.layout.search_result, null);
		v.setTag(card);
		v.setMinimumWidth(ApplicationInfo.getDisplay().getWidth());

		String text1 = card.parentSession.name + ": " + card.parentSession.description;
		String text2 = card.parentTopic.title;
		if (card.parentSubtopic != null) {
			text2 += ": " + card.parentSubtopic.title;
		}

		((TextView) v.findViewById(R.id.ResultText1)).setText(text1);
		((TextView) v.findViewById(R.id.ResultText2)).setText(text2);
		((TextView) v.findViewById(R.id.ResultLos)).setText(card.los + "-" + card.cardNumber);
		if (card.isMastered()) {
			((ImageView) v.findViewById(R.id.ResultImage)).setImageResource(R.drawable.topic_memorized);
			((TextView) v.findViewById(R.id.ResultsMemText)).setText(R.string.mastered);
		}

		return v;
	}

}
