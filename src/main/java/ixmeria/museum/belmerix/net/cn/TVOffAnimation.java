package ixmeria.museum.belmerix.net.cn;

import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Closes a view like an old television switching off: it first flattens to a thin line
 * across its middle, then the line shrinks to the centre. It stays collapsed after the end
 * (fillAfter), until another animation is started on the view.
 */
public class TVOffAnimation extends Animation {

	private float halfWidth, halfHeight;

	public TVOffAnimation() {
		setDuration(500);
		setFillAfter(true);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		halfWidth = width / 2f;
		halfHeight = height / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		Matrix matrix = t.getMatrix();
		float scaleX, scaleY;
		// First 80%: the height falls to 1% while the width stays. Last 20%: the width goes.
		if (interpolatedTime < 0.8f) {
			scaleX = 1f;
			scaleY = 1f - interpolatedTime / 0.8f * 0.99f;
		} else {
			scaleX = 1f - (interpolatedTime - 0.8f) / 0.2f;
			scaleY = 0.01f;
		}
		matrix.setScale(scaleX, scaleY, halfWidth, halfHeight);
	}
}
