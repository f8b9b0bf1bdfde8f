// Stand-in for android.util.FloatMath, which Android removed in API 23 (the android-all jar here has none):
// float versions of java.lang.Math's sin, cos and sqrt.
package android.util;

public final class FloatMath {
	private FloatMath() {
	}

	public static float sin(float angle) {
		return (float) Math.sin(angle);
	}

	public static float cos(float angle) {
		return (float) Math.cos(angle);
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}
}
