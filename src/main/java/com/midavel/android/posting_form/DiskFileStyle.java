/*
 * A clickable text span that marks a disk-file Attachment inside rich-edit text. A tap calls the
 * span's listener, which receives the span itself.
 */
package com.midavel.android.posting_form;

import android.text.style.ClickableSpan;
import android.view.View;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DiskFileStyle extends ClickableSpan implements CloneableStyle {
	public final Attachment attachment;
	private final OnClickListener onClickListener;

	public DiskFileStyle(Attachment attachment, OnClickListener onClickListener) {
		this.attachment = attachment;
		this.onClickListener = onClickListener;
	}

	@Override
	public void onClick(View widget) {
		onClickListener.onClick(widget, this);
	}

	@Override
	public DiskFileStyle cloneStyle() {
		// The copy shares the same attachment and listener objects.
		return new DiskFileStyle(attachment, onClickListener);
	}

	@Override
	public boolean equals(Object obj) {
		// Attachment does not override equals, so two spans are equal only when they wrap the same
		// Attachment instance; listeners are ignored.
		return obj instanceof DiskFileStyle && attachment.equals(((DiskFileStyle) obj).attachment);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().appendSuper(getClass().hashCode()).append(attachment).toHashCode();
	}

	public interface OnClickListener {
		void onClick(View view, DiskFileStyle diskFileStyle);
	}
}
