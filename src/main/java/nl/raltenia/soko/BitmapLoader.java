/*
 * Picks a bitmap decoder once, when the class loads, based on the platform SDK level, and sends
 * every loadBitmap call to it. Below Donut the resource is decoded as is; from Donut on, density
 * scaling is turned off so each bitmap keeps its pixel size.
 */
package nl.raltenia.soko;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

/**
 * Load Bitmaps in a way that is shared among SDK versions.
 * 
 */
public abstract class BitmapLoader {
	
	public static final BitmapLoader loader;
	
	static {
		// Build.VERSION.SDK is a string, so it is parsed to an int before it is compared with the
		// Donut version code.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.DONUT) {
			loader = new LegacyBitmapLoader();
		} else {
			loader = new ModernBitmapLoader();
		}
	}
	
	public static Bitmap loadBitmap(Resources res, int resource, BitmapFactory.Options options) {
		return loader.decode(res, resource, options);
	}
	
	abstract Bitmap decode(Resources res, int resource, BitmapFactory.Options options);

	private static class LegacyBitmapLoader extends BitmapLoader {
		@Override
		Bitmap decode(Resources res, int resource, BitmapFactory.Options options) {
			return BitmapFactory.decodeResource(res, resource, options);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.DONUT)
	private static class ModernBitmapLoader extends BitmapLoader {
		@Override
		Bitmap decode(Resources res, int resource, BitmapFactory.Options options) {
			if (options == null) {
				options = new BitmapFactory.Options();
			}
			// Sets inScaled on the caller's options object, so this change is still there after
			// the call returns.
			options.inScaled = false;
			return BitmapFactory.decodeResource(res, resource, options);
		}
	}
}
