/*
 * A tile for one posting attachment, laid out by AspectRatioLayout. It caches its preview, icon,
 * caption and remove-button children so that callers can fill them directly.
 */
package com.midavel.android.posting_form;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.view.AspectRatioLayout;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The public child references are null until onFinishInflate runs. A tile built in code without
 * inflating its children keeps them null.
 */
class AttachmentView extends AspectRatioLayout {
	public SimpleDraweeView preview = null;
	public View iconContainer = null;
	public SimpleDraweeView iconView = null;
	public TextView iconTextView = null;
	public ImageView removeButton = null;

	public AttachmentView(Context context) {
		super(context);
	}

	public AttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public AttachmentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The lookups happen after inflation because the children only exist once the layout XML
		// has been inflated into this view.
		this.preview = (SimpleDraweeView) findViewById(R.id.postAttachmentPreview);
		this.iconContainer = findViewById(R.id.postAttachmentIconContainer);
		this.iconView = (SimpleDraweeView) findViewById(R.id.postAttachmentIcon);
		this.iconTextView = (TextView) findViewById(R.id.postAttachmentIconText);
		this.removeButton = (ImageView) findViewById(R.id.postAttachmentRemoveButton);
	}
}
