/*
 * Routes touch events for the game field to a zooming and panning implementation picked once from
 * the platform's API level, or to a no-op one on older platforms. The public constructor builds
 * the delegate, while the nested helpers use the int constructor, so their own delegate stays null
 * and each overrides all four delegating methods. Callers call attach with the field view first,
 * then pass each MotionEvent to onScaleTouchEvent and onGestureTouchEvent. The scale helper
 * changes the view's zoom and pan and invalidates it.
 */
package nl.raltenia.soko;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * This class handles the zooming and panning interface, choosing an
 * implementation by the platform's API level.
 * 
 * 
 */
public class GestureHandler {

	public final GestureHandler delegate;

	public GestureHandler() {
		// Below FROYO (API 8) ScaleGestureDetector does not exist, so those devices get the no-op
		// helper.
		delegate = Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO ? new NoOpGestureHelper() : new ScaleGestureHelper();
	}

	/**
	 * Constructor for the implementations, which do not delegate.
	 */
	public GestureHandler(int apiLevel) {
		// Leaves delegate null, so any base method not overridden on such an instance would throw
		// NullPointerException.
		delegate = null;
	}

	public void attach(Context context, FieldView view) {
		delegate.attach(context, view);
	}

	public boolean isScaleInProgress() {
		return delegate.isScaleInProgress();
	}

	public boolean onScaleTouchEvent(MotionEvent event) {
		return delegate.onScaleTouchEvent(event);
	}

	public boolean onGestureTouchEvent(MotionEvent event) {
		return delegate.onGestureTouchEvent(event);
	}

	/**
	 * Implements pinch-to-zoom and panning in Android 2.2+.
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private class ScaleGestureHelper extends GestureHandler {
		protected ScaleGestureDetector scaleDetector;
		protected GestureDetector gestureDetector;
		protected GestureListener gestureListener;
		protected ScaleListener scaleListener;
		private FieldView view;

		public ScaleGestureHelper() {
			super(8);
		}

		@Override
		public void attach(Context context, FieldView view) {
			gestureListener = new GestureListener();
			scaleListener = new ScaleListener();
			// The detectors exist only after attach, so attach must run before any touch event or
			// isScaleInProgress call.
			scaleDetector = new ScaleGestureDetector(context, scaleListener);
			gestureDetector = new GestureDetector(context, gestureListener, null, true);
			// Without long press detection, a finger held still and then moved is still reported
			// as a scroll.
			gestureDetector.setIsLongpressEnabled(false);
			// Each attach starts the view unzoomed before the listeners get the view.
			view.zoom = 1.0f;
			this.view = view;
		}

		@Override
		public boolean isScaleInProgress() {
			return scaleDetector.isInProgress();
		}

		@Override
		public boolean onScaleTouchEvent(MotionEvent event) {
			return scaleDetector.onTouchEvent(event);
		}

		@Override
		public boolean onGestureTouchEvent(MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}

		class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				final float scalemin = 0.9f;
				// Zoom at the same rate as the scaling.
				float scale = view.zoom * detector.getScaleFactor();

				// Fit the scale factor inside limits
				float newscale = Math.min(view.getMaxZoom(), Math.max(scale, scalemin));

				// Zoom to the outcome of the scale while keeping the focus on a specified pixel
				// position.
				view.zoomToPivot(newscale, detector.getFocusX(), detector.getFocusY());
				// Keeps zoom between 0.9 and the view's maximum: at zoom 2.0 a factor of 1.1 gives
				// 2.2, while at 1.0 a factor of 0.5 gives 0.5, which is clamped to 0.9.
				view.zoom = Math.min(view.getMaxZoom(), Math.max(newscale, scalemin));

				view.invalidate();
				return true;
			}
		}

		/**
		 * Pans the field on single-finger scrolls and fast flings.
		 * 
		 */
		class GestureListener extends GestureDetector.SimpleOnGestureListener {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Without a start event there is no displacement to pan by.
				if(e1 == null)
					return false;
				if((e1.getPointerCount() > 1) || (e2.getPointerCount() > 1))
					return false;
				if(scaleDetector.isInProgress())
					return false;

				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();

				// Only a fast fling pans the field.
				if((Math.abs(velocityX) > 800) || (Math.abs(velocityY) > 800)) {
					// Pans by half the finger's travel: a fling from x 100 to x 300 moves the
					// field 100 pixels right.
					view.animatePan(dx / 2, dy / 2, 300);
					view.invalidate();
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if((e1 == null) || (e2 == null))
					return false;
				if((e1.getPointerCount() > 1) || (e2.getPointerCount() > 1))
					return false;
				if(scaleDetector.isInProgress())
					return false;
				// At a scale of 1, scrolling is not taken as a pan.
				if(view.getScale() == 1)
					return false;

				// The detector reports distance as the previous position minus the current one, so
				// negating it moves the field along with the finger.
				view.panBy(-distanceX, -distanceY);
				view.invalidate();
				return true;
			}
		}
	}

	private class NoOpGestureHelper extends GestureHandler {

		public NoOpGestureHelper() {
			super(3);
		}

		@Override
		public void attach(Context context, FieldView view) {
		}

		@Override
		public boolean isScaleInProgress() {
			return false;
		}

		@Override
		public boolean onScaleTouchEvent(MotionEvent event) {
			return false;
		}

		@Override
		public boolean onGestureTouchEvent(MotionEvent event) {
			return false;
		}

	}
}
