package com.obtevex.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class MyAnim {

	/**
	 * Shows a hidden view by growing its height from nothing to its measured height. A view that
	 * is already visible is left as it is, so rebinding a row does not replay the animation.
	 */
	public static void expand(final View v) {
		if (v.getVisibility() == View.VISIBLE)
			return;
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();
		final ViewGroup.LayoutParams params = v.getLayoutParams();
		if (params == null) {
			v.setVisibility(View.VISIBLE);
			return;
		}
		params.height = 1;
		v.setLayoutParams(params);
		v.setVisibility(View.VISIBLE);
		ValueAnimator animator = ValueAnimator.ofInt(1, Math.max(targetHeight, 1));
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				params.height = (Integer) animation.getAnimatedValue();
				v.setLayoutParams(params);
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				v.setLayoutParams(params);
			}
		});
		animator.start();
	}
}
