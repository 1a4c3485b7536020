/*
 * Gives Android animations a bounce easing curve chosen by an EasingType constant: out is built
 * from four parabola pieces, in mirrors it, and inout joins half-size copies of both.
 */
package ixmeria.museum.belmerix.net.cn.tuya;

import android.view.animation.Interpolator;

public class BounceInterpolator implements Interpolator {

	private int type;

	public BounceInterpolator(int type) {
		this.type = type;
	}

	@Override
	public float getInterpolation(float time) {
		if (type == EasingType.IN) {
			return in(time);
		} else if (type == EasingType.OUT) {
			return out(time);
		} else if (type == EasingType.INOUT) {
			return inout(time);
		}
		// Any other type value always maps to 0.
		return 0;
	}

	private float out(float time) {
		if (time < 0.36363636363636365d) {
			return 7.5625f * time * time;
		} else if (time < 0.7272727272727273d) {
			time -= 0.5454545454545454d;
			return 7.5625f * time * time + 0.75f;
		} else if (time < 0.9090909090909091d) {
			time -= 0.8181818181818182d;
			return 7.5625f * time * time + 0.9375f;
		} else {
			// At time 1 the offset is about 0.0455, giving 7.5625 × 0.00207 + 0.984375 ≈ 1.
			time -= 0.9545454545454546d;
			return 7.5625f * time * time + 0.984375f;
		}
	}

	private float in(float time) {
		return 1 - out(1 - time);
	}

	private float inout(float time) {
		return time < 0.5f ? in(time * 2) * 0.5f : out(time * 2 - 1) * 0.5f + 0.5f;
	}

}
