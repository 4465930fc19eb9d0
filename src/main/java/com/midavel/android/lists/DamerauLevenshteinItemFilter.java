/*
 * Fuzzy matching for the list filter. match returns at most one range of text that lies within
 * edit distance 1 of the pattern, or an empty result.
 */
package com.midavel.android.lists;

import com.midavel.android.text.DamerauLevenshteinAlgorithm;
import com.midavel.android.text.TextRange;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicates;

import java.util.Collections;
import java.util.List;

public class DamerauLevenshteinItemFilter extends ListItemFilter {
	private final static int maxDistance = 1;
	private static final DamerauLevenshteinAlgorithm damerauLevenshtein = new DamerauLevenshteinAlgorithm(
			1,
			1,
			maxDistance,
			maxDistance
	);

	DamerauLevenshteinItemFilter(List<ListItem> items, Fn.VoidUnary<List<ListItem>> filtered) {
		super(items, filtered);
	}

	@Override
	protected Iterable<TextRange> match(String text, final String pattern) {
		// One-character patterns skip edit distance and use an exact search in the lowercased
		// text. For example, "b" in "Abc" gives the range 1 to 2.
		if (pattern.length() == 1) {
			if (text.isEmpty()) return Collections.emptyList();
			return Option.some(text.toLowerCase().indexOf(pattern))
					.filter(Predicates.not(Integer.valueOf(-1)::equals))
					.map(i -> Collections.singletonList(new TextRange(i, i + pattern.length())))
					.getOrElse(Collections.emptyList());
		}

		// When the text is no longer than the pattern, the whole text is compared and, on a match,
		// the range covers all of it.
		if (text.length() <= pattern.length()) {
			return damerauLevenshtein.distance(text, pattern) <= maxDistance
					? Collections.singleton(new TextRange(0, text.length())) : Collections.emptyList();
		}

		// Slides a window the length of the pattern and returns only the first close window. For
		// example, text "abcdef" with pattern "cd" tries starts 0 through 4.
		for (int i = 0; i <= text.length() - pattern.length(); i++) {
			String substr = text.substring(i, i + pattern.length());
			if (damerauLevenshtein.distance(substr, pattern) <= maxDistance) {
				return Collections.singleton(new TextRange(i, i + substr.length()));
			}
		}

		return Collections.emptyList();
	}
}
