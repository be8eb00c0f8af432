package com.valvirel.android.alphamixr;

import android.view.View;
import android.view.animation.Animation;

/**
 * Utilities related to view animation.
 */
public class ViewAnimationUtils {

	/**
	 * Intended to create a TranslateAnimation; currently always returns null.
	 * 
	 * @param view
	 *            the view to be animated
	 * @param xTo
	 *            x offset (percent)
	 * @param yTo
	 *            y offset (percent)
	 * @param duration
	 *            duration of the translation (millis)
	 * @return null
	 */
	public static Animation createTranslateAnimation(View view, int xTo,
			int yTo, long duration) {
		return null;
	}

	/**
	 * Starts the next animation on the view when the current one ends,
	 * optionally after a delay.
	 */
	static final class AnimationChainer implements
			Animation.AnimationListener {
		Animation nextAnimation;
		View view;
		private int delay;

		AnimationChainer(Animation nextAnimation, View view, int delay) {
			this.nextAnimation = nextAnimation;
			this.view = view;
			this.delay = delay;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					view.startAnimation(nextAnimation);
				}
			};
			// Even with no delay, the next animation is posted rather than started inline, so it
			// begins only after this end callback has returned.
			if (delay > 0) {
				view.postDelayed(r, delay);
			} else {
				view.post(r);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Starts the specified animation sequence. Sequence consists of a series of
	 * successive animations. Sequence is chained by setting successive
	 * AnimationListeners.
	 * 
	 * @param view
	 *            the view to animate
	 * @param repeatDelay
	 *            delay (millis) in repeating the sequence (or a value < 0 to
	 *            not repeat
	 * @param animations
	 *            the chain of animations
	 */
	public static void startAnimationSequence(View view, int repeatDelay,
			Animation... animations) {
		// This replaces any listener already set on these animations. Each link then starts the
		// next animation with no delay.
		for (int i = 0; i < animations.length - 1; i++) {
			animations[i].setAnimationListener(new AnimationChainer(
					animations[i + 1], view, 0));
		}
		// A negative repeatDelay leaves the last animation's listener unchanged, so the sequence
		// runs once. Zero restarts it at once, and with a single animation that animation chains
		// to itself.
		if (repeatDelay >= 0) {
			Animation finalAnim = animations[animations.length - 1];
			finalAnim.setAnimationListener(new AnimationChainer(
					animations[0], view, repeatDelay));
		}
		// At least one animation is required; an empty array throws ArrayIndexOutOfBoundsException
		// here.
		view.startAnimation(animations[0]);
	}
}
