// Stub: a small replacement for an outside animation library, written for this project.
package library.view.image.zoom.animation.easing;

public class Easing {
	/**
	 * Sine easing in and out: the value at time t of a change c from b over duration d.
	 */
	public static float easeInOutSine(float t, float b, float c, float d) {
		return (float) (-c / 2 * (Math.cos(Math.PI * t / d) - 1) + b);
	}
}
