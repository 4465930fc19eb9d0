/*
 * Custom LinearLayout that fills a welcome screen from plain values and reports start-button
 * clicks as an Rx stream. Child views are bound by id once inflation finishes, so each setter
 * needs the view inflated from a layout holding those ids first. Each text setter shows its view
 * for a non-empty value and hides it with GONE for an empty one. Clicks push the map given to
 * setButtonCallback into a subject, and detaching from the window completes that stream.
 */
package com.midavel.android.jscore.component.stack_js_component.list.welcome_screen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavel.android.R;

import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;

public class WelcomeScreenView extends LinearLayout {

    private TextView upperTextView;
    private TextView lowerTextView;
    private ImageView imageView;
    private TextView startChatButtonView;
    /**
     * Created with the view and never replaced, so onClickViewObservable returns the same stream
     * for the view's whole life; once completed on detach it emits nothing more.
     */
    private PublishSubject<Object> onClickSubject = PublishSubject.create();

    public WelcomeScreenView(Context context) {
        super(context);
    }

    public WelcomeScreenView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WelcomeScreenView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Lookups run here rather than in the constructors because children of an inflated layout
        // exist only after inflation ends; until then these fields are null.
        upperTextView = (TextView) findViewById(R.id.upperText);
        lowerTextView = (TextView) findViewById(R.id.lowerText);
        imageView = (ImageView) findViewById(R.id.icon);
        startChatButtonView = (TextView) findViewById(R.id.startChatButton);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Completing tells subscribers the stream is over, and dropping the listener stops clicks
        // from reaching a finished subject.
        onClickSubject.onCompleted();
        startChatButtonView.setOnClickListener(null);
    }

    @UiThread
    public void setUpperText(@NonNull String text) {
        if (!text.isEmpty()) {
            upperTextView.setText(text);
            upperTextView.setVisibility(VISIBLE);
        } else {
            upperTextView.setVisibility(GONE);
        }
    }

    @UiThread
    public void setLowerText(@NonNull String text) {
        if (!text.isEmpty()) {
            lowerTextView.setText(text);
            lowerTextView.setVisibility(VISIBLE);
        } else {
            lowerTextView.setVisibility(GONE);
        }
    }

    @UiThread
    public void setButtonText(@NonNull String text) {
        // Visibility is toggled on the button's parent, not the button, so the whole container
        // around it appears or disappears; an empty text leaves the old text in place but hidden.
        if (!text.isEmpty()) {
            startChatButtonView.setText(text);
            ((View) startChatButtonView.getParent()).setVisibility(VISIBLE);

        } else {
            ((View) startChatButtonView.getParent()).setVisibility(GONE);
        }
    }

    /**
     * Each call replaces the previous listener; a click emits this same map instance to
     * subscribers.
     */
    public void setButtonCallback(final Map<String, Object> params) {
        startChatButtonView.setOnClickListener(v -> {
            onClickSubject.onNext(params);
        });
    }

    @UiThread
    public void setIconImage(@Nullable Drawable icon) {
        // A null drawable hides the icon and leaves any earlier image set but invisible.
        if (icon != null) {
            imageView.setImageDrawable(icon);
            imageView.setVisibility(VISIBLE);
        } else {
            imageView.setVisibility(GONE);
        }
    }

    public Observable<Object> onClickViewObservable() {
        return onClickSubject.asObservable();
    }
}
