/*
 * Creates the styles to apply for a parsed tag, in any number.
 */
package com.midavel.android.posting_form.bbcode;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;

/**
 * Фабрика для span-ов
 */
public interface BBTagSpanFactory {
	Iterable<CloneableStyle> createSpans(BBTag tag);
}
