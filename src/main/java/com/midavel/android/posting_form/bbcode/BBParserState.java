/*
 * Holds the source text, a read position and the top-level node list that the parser builds. The
 * startsWith checks never move the position and return false past the end. skip clamps the
 * position at the text length, while advancePosition and getChar do no bounds check, so callers
 * test isAtEnd or startsWith first. getNodes returns the live list that push appends to, and that
 * closeTag and finish change in place.
 */
package com.midavel.android.posting_form.bbcode;

import com.googlecode.totallylazy.Predicate;

import java.util.ArrayList;
import java.util.List;

class BBParserState {
	private final List<Object> nodes;
	private int position;

	public final String sourceText;

	public BBParserState(String sourceText) {
		position = 0;
		nodes = new ArrayList<>();
		this.sourceText = sourceText;
	}

	public boolean isAtEnd() {
		return position >= sourceText.length();
	}

	public char getChar() {
		return sourceText.charAt(position);
	}

	public int getPosition() {
		return position;
	}

	public boolean startsWith(String substring) {
		return sourceText.startsWith(substring, position);
	}

	public boolean startsWith(char chr) {
		return !isAtEnd() && sourceText.charAt(position) == chr;
	}

	public boolean startsWith(Predicate<Character> predicate) {
		return !isAtEnd() && predicate.matches(sourceText.charAt(position));
	}

	public boolean startsWith(Predicate<Character> predicate, int position) {
		return position < sourceText.length() && predicate.matches(sourceText.charAt(position));
	}

	public void skip(int positionDelta) {
		position = Math.min(sourceText.length(), position + positionDelta);
	}

	public void advancePosition() {
		position++;
	}

	public void push(Object node) {
		nodes.add(node);
	}

	public List<Object> getNodes() {
		return nodes;
	}
}
