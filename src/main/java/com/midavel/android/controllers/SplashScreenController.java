/*
 * Finds the splash-screen and popup-loader views once in the activity's topmost root view, then
 * shows, hides and changes them. Most changes are posted to the UI thread. The context must be
 * both a SliderContext and an Activity, because it is cast to each. The splash image is chosen by
 * orientation at construction and chosen again on every configuration change the activity
 * publishes.
 */
package com.midavel.android.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.context.SliderContext;
import com.midavel.tools.view.BitrixProgressBar;

/**
 * Управляет сплеш-скрином и поп-лоадером
 */
public class SplashScreenController{
    private final Context context;
    private ViewGroup splashScreenView;
    private BitrixProgressBar mProgress;
    private TextView mPopupProgressText;
    private TextView mText;
    private ViewGroup mPopupProgressContainer;
    private ImageView mImage;
    private final View topmostView;

    public SplashScreenController(Context context){
        this.context = context;
        // A context that is not a SliderContext throws a ClassCastException here.
        SliderContext activity = (SliderContext) context;
        topmostView = activity.topmost().getRootView();
        this.splashScreenView = (ViewGroup) topmostView.findViewById(R.id.splash_screen);
        this.mImage = (ImageView) topmostView.findViewById(R.id.splash);
        this.mProgress = (BitrixProgressBar) topmostView.findViewById(R.id.splashProgress);
        this.mText = (TextView) topmostView.findViewById(R.id.splashText);
        this.mPopupProgressText = (TextView) topmostView.findViewById(R.id.loadingText);
        this.mPopupProgressContainer = (ViewGroup) topmostView.findViewById(R.id.popupProgressContainer);
        this.mProgress.setColor(Color.WHITE);
        mImage.setImageResource(getBackgroundResourceId());
        if(mPopupProgressContainer != null)
            mPopupProgressContainer.setOnTouchListener((v, event) -> false);
        // Configuration events that arrive faster than they are handled are dropped; each one
        // delivered reloads the splash image for the new orientation.
        activity.onConfigurationChanged()
                .onBackpressureDrop()
                .subscribe(cfg -> rebuild());
    }

    public void showPopupLoader(String message){
        // Checked before posting; only a GONE container is shown, so an INVISIBLE one stays as it
        // is.
        if(mPopupProgressContainer.getVisibility() == View.GONE){
            ((Activity) context).runOnUiThread(() -> {
                if(mPopupProgressContainer != null){
                    mPopupProgressContainer.setVisibility(View.VISIBLE);
                    // A null or empty message falls back to the loading string resource.
                    mPopupProgressText.setText(message == null || message.isEmpty() ? context.getString(R.string.loading_webview) : message);
                }
            });
        }
    }

    public void setPopupLoaderText(String message){
        ((Activity) context).runOnUiThread(() -> {
            if(mPopupProgressContainer != null)
                mPopupProgressText.setText(message);
        });
    }

    public void hidePopupLoader(){
        // Only a VISIBLE container is hidden.
        if(mPopupProgressContainer != null && mPopupProgressContainer.getVisibility() == View.VISIBLE){
            ((Activity) context).runOnUiThread(() -> {
                if(mPopupProgressContainer != null)
                    mPopupProgressContainer.setVisibility(View.GONE);
            });
        }
    }

    public void show(){
        if(!isShow()){
            ((Activity) context).runOnUiThread(() -> {
                // Showing resets text and progress to invisible; they come back through setText
                // and showProgressBar.
                mText.setVisibility(View.INVISIBLE);
                mProgress.setVisibility(View.INVISIBLE);
                splashScreenView.setVisibility(View.VISIBLE);
            });
        }
    }

    public void hide(){
        ((Activity) context).runOnUiThread(() -> {
            splashScreenView.setVisibility(View.GONE);
        });
    }

    private void rebuild(){
        ((Activity) context).runOnUiThread(() -> {
            mImage.setImageResource(getBackgroundResourceId());
        });
    }

    @DrawableRes
    private int getBackgroundResourceId(){
        // A new DisplayInfo is built only to read the orientation; landscape picks the landscape
        // image, and any other orientation picks the portrait one.
        return new DisplayInfo((Activity) context)
                .isOrientationLandscape() ?
                R.drawable.default_landscape_2x : R.drawable.default_portrait_2x;
    }

    public boolean isShow(){
        return splashScreenView.getVisibility() == View.VISIBLE;
    }

    public void setText(@StringRes int textResId){
        // Both the text change and animateText's work are posted to mText, so they run on the UI
        // thread in that order and the fade starts after the text is set.
        mText.post(() -> mText.setText(textResId));
        animateText();
    }

    public void setText(String text){
        mText.post(() -> mText.setText(text));
        animateText();
    }

    public void setProgressColor(int color){
        mText.post(() -> {
            mText.setTextColor(color);
            mProgress.setColor(color);
        });
    }

    private void animateText(){
        mText.post(() -> {
            if(mText.getVisibility() != View.VISIBLE) mText.setVisibility(View.VISIBLE);
            // The fade-in plays only when alpha is below 1; at full alpha the text just becomes
            // visible.
            if(mText.getAlpha() < 1f) mText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fadein_slow));
        });
    }

    public void showProgressBar(){
        ((Activity) context).runOnUiThread(() -> mProgress.setVisibility(View.VISIBLE));
    }

}
