package com.midavel.android.popup_notifications;

import com.nineoldandroids.animation.Animator;

/**
 * Animator listener whose callbacks do nothing, so a subclass overrides only the ones it needs.
 */
public class OnAnimatorListener implements Animator.AnimatorListener {

	/**
	 * The interface requires all four callbacks; empty bodies keep this class concrete.
	 */
	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
