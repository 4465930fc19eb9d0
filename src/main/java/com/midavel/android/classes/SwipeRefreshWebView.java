/*
 * A pull-to-refresh container that lets the refresh gesture start only when its registered view is
 * at the top. It can also move itself down, either by adding a translationY animation to a
 * caller's AnimatorSet or by animating its own top margin. Both animations use a duration read
 * from an integer resource.
 */
package com.midavel.android.classes;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.midavel.android.R;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

public class SwipeRefreshWebView extends SwipeRefreshLayout {
    private View view;
    /**
     * Field initializers run after the superclass constructor, so getResources already has a
     * Context here.
     */
    private final int animationDuration = getResources().getInteger(R.integer.slidingPanelAnimationDurationMilliseconds);

    public SwipeRefreshWebView(Context context) {
        this(context, null);
    }

    public SwipeRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return view != null && !view.canScrollVertically(-1) && super.onInterceptTouchEvent(ev);
    }

    public AnimatorSet addAnimatorToSlidingPanel(AnimatorSet animationsSet, float animatingFloat) {
        ArrayList<Animator> childAnimations = new ArrayList<>();
        // With a single value, the animation runs from the current translationY, so 200f slides
        // the view to 200 pixels below its layout position.
        ObjectAnimator translation = ObjectAnimator.ofFloat(this, "translationY", animatingFloat);
        Animator glideAnimation = Glider.glide(Skill.ExpoEaseOut, animationDuration, translation);
        childAnimations.add(glideAnimation);
        // Adds the animation to the caller's set without starting it, so the caller must start the
        // returned set.
        animationsSet.playTogether(childAnimations);

        return animationsSet;
    }

    public void slideContentView(final int animatingFloat) {
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // The parent must supply MarginLayoutParams, or this cast fails.
                MarginLayoutParams p = (MarginLayoutParams) getLayoutParams();
                // With animatingFloat 300, an interpolatedTime of 0.5 gives a 150 margin and 1.0
                // gives 300. Writing the params back triggers a relayout on every frame.
                int marginTop = (int) (interpolatedTime * animatingFloat);
                p.topMargin = marginTop;
                setLayoutParams(p);
            }
        };
        a.setDuration(animationDuration);
        startAnimation(a);
    }
}
