/*
 * Integer codes that select which curve BounceInterpolator.getInterpolation evaluates.
 */
package ixmeria.museum.belmerix.net.cn.tuya;

public class EasingType {

	public static final int IN = 0, OUT = 1, INOUT = 2;

}
