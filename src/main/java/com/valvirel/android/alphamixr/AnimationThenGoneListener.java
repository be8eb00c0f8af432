/*
 * Animation listener that makes its view visible when an animation starts and sets it to GONE when
 * the animation ends, so the view takes no layout space after it has animated out.
 */
package com.valvirel.android.alphamixr;

import android.view.View;
import android.view.animation.Animation;

public class AnimationThenGoneListener implements Animation.AnimationListener {

	private View view;
	
	public AnimationThenGoneListener(View view) {
		this.view = view;
	}
	
	/**
	 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(View.GONE);
	}

	/**
	 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	/**
	 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
	 */
	@Override
	public void onAnimationStart(Animation animation) {
		view.setVisibility(View.VISIBLE);
	}

}
