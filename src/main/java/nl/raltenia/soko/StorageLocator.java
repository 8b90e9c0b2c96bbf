/*
 * Gives the app's external files and cache directories and the external storage state through an
 * implementation picked once from the API level. Below KITKAT the paths are built by hand under
 * the external storage root and created when missing. From KITKAT the Context's own external
 * directory methods are used and storage is always reported as mounted.
 */
package nl.raltenia.soko;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Abstracts the external storage directories: before API 19 the directories below the external storage directory
 * are used, from API 19 the app's own external files and cache directories.
 * 
 */
public abstract class StorageLocator {

	public static final StorageLocator impl = Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.KITKAT ? new LegacyStorage()
			: new ExternalStorage();

	public static File getCacheDir(Context context) {
		return impl.resolveCacheDir(context);
	}

	public static File getFilesDir(Context context, String type) {
		return impl.resolveFilesDir(context, type);
	}

	public static String getStorageState() {
		return impl.resolveStorageState();
	}

	abstract String resolveStorageState();

	abstract File resolveFilesDir(Context context, String type);

	abstract File resolveCacheDir(Context context);

	private static class LegacyStorage extends StorageLocator {
		@Override
		File resolveCacheDir(Context context) {
			File rootPath = Environment.getExternalStorageDirectory();
			// With package p the path is Android/data/p/cache under the storage root; null comes
			// back when it could not be created, so callers must check for null.
			File path = new File(rootPath, "/Android/data/" + context.getPackageName() + "/cache/");

			if(!path.exists()) {
				path.mkdirs();
				if(!path.isDirectory()) {
					path = null;
				}
			}

			return path;
		}

		@Override
		File resolveFilesDir(Context context, String type) {
			File rootPath = Environment.getExternalStorageDirectory();
			// The same layout as the cache path, with files in place of cache; the type argument
			// does not change it.
			File path = new File(rootPath, "/Android/data/" + context.getPackageName() + "/files/");

			if(!path.exists()) {
				path.mkdirs();
				if(!path.isDirectory()) {
					path = null;
				}
			}

			return path;
		}

		@Override
		String resolveStorageState() {
			return Environment.getExternalStorageState();
		}
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private static class ExternalStorage extends StorageLocator {
		@Override
		File resolveCacheDir(Context context) {
			return context.getExternalCacheDir();
		}

		@Override
		File resolveFilesDir(Context context, String type) {
			return context.getExternalFilesDir(type);
		}

		@Override
		String resolveStorageState() {
			// Reports mounted without querying Environment.
			return Environment.MEDIA_MOUNTED;
		}
	}
}
