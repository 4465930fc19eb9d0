/*
 * Clickable text span bound to an attachment; it forwards each click to its listener together with
 * the span itself. cloneStyle builds a new span that shares the same attachment and listener.
 * Equality looks only at the attachment, while the hash also mixes in the hash of the runtime
 * class.
 */
package com.midavel.android.posting_form;

import android.text.style.ClickableSpan;
import android.view.View;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UploadFileStyle extends ClickableSpan implements CloneableStyle {
	public final Attachment attachment;
	private final OnClickListener onClickListener;

	public UploadFileStyle(Attachment attachment, OnClickListener onClickListener) {
		this.attachment = attachment;
		this.onClickListener = onClickListener;
	}

	@Override
	public void onClick(View view) {
		onClickListener.onClick(view, this);
	}

	@Override
	public UploadFileStyle cloneStyle() {
		return new UploadFileStyle(attachment, onClickListener);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UploadFileStyle && attachment.equals(((UploadFileStyle) obj).attachment);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.appendSuper(getClass().hashCode())
				.append(attachment)
				.toHashCode();
	}


	public interface OnClickListener {
		void onClick(View view, UploadFileStyle self);
	}
}
