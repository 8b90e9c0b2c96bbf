package nl.raltenia.soko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupMenu;
import android.view.Menu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: level files, the field's animation frames and taps on its cells.
 */
final class Fixtures {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Writes a level file into the app's levels folder. */
	static File levelFile(String name, byte[] content) throws IOException {
		// Files go under StorageLocator.getFilesDir(context, null)/levels. Missing parent folders
		// are created, so names like "mine/c.slc" work.
		File dir = new File(StorageLocator.getFilesDir(context(), null), "levels");
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		return file;
	}

	static File levelFile(String name, String content) throws IOException {
		return levelFile(name, content.getBytes("UTF-8"));
	}

	/** The intent a level list gives Play for a level of a file set. */
	static Intent playIntent(File levelSet, int level) {
		return new Intent(context(), Play.class).putExtra("levelset_filename", levelSet.getAbsolutePath()).putExtra("level_nr", level);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the field's frames until its animations, and what runs after them, are over. */
	static void settle(FieldView field) throws Exception {
		// The private animating flag is read through reflection.
		Field animating = FieldView.class.getDeclaredField("animating");
		animating.setAccessible(true);
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		idle();
		// Each frame advances the animation. The loop sleeps 55 ms per frame and stops after at
		// most 100 frames, about 5.5 s, even if the field is still animating.
		for (int i = 0; i < 100 && animating.getBoolean(field); i++) {
			Thread.sleep(55);
			field.draw(canvas);
			idle();
		}
	}

	/** Taps a cell of the field, as shown, with a press and a release. */
	static void tap(FieldView field, int width, int height, int x, int y) {
		Matrix matrix = field.getImageViewMatrix();
		// Takes cells as 50 units before the view matrix and maps the centre cell. For width 9,
		// width / 2 is 4, so its corners are 200 and 250.
		float[] corners = { width / 2 * 50f, height / 2 * 50f, width / 2 * 50f + 50f, height / 2 * 50f + 50f };
		matrix.mapPoints(corners);
		int size = (int) (corners[2] - corners[0]);
		// The tapped cell's centre is measured from the mapped centre cell, at the cell size shown
		// on screen.
		float px = (int) corners[0] - width / 2 * size + x * size + size / 2f;
		float py = (int) corners[1] - height / 2 * size + y * size + size / 2f;
		long now = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, px, py, 0));
	}

	/** The options menu as the activity builds and prepares it. */
	static Menu optionsMenu(Activity activity) {
		// A PopupMenu supplies a real Menu for the activity to fill and prepare.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}
}
