/*
 * Robolectric tests for the Preferences screen and for skin loading. Each test opens preference
 * rows the way a user does, picks dialog items, then checks the summary and the stored default
 * SharedPreferences value. Skin folders are generated on disk with blank images and a colors.xml,
 * so validity can be tested by image size, color text or a missing file. The skin test then starts
 * Play to check that the chosen skin's background is used.
 */
package nl.raltenia.soko;

import static nl.raltenia.soko.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * Every image name written for a generated skin. Deleting even one (wall_udlr) makes Skin
	 * report the folder invalid.
	 */
	static final String[] IMAGES = { "ground", "store", "object", "mover", "wall", "wall_u", "wall_d", "wall_ud", "wall_l", "wall_ul",
			"wall_dl", "wall_udl", "wall_r", "wall_ur", "wall_dr", "wall_udr", "wall_lr", "wall_ulr", "wall_dlr", "wall_udlr" };

	/** Writes a skin folder: every image at the given size, and colors.xml with the given background. */
	static void skin(String name, int size, String background) throws Exception {
		// Skins live under skins/<name> in the app's files directory.
		File dir = new File(StorageLocator.getFilesDir(Fixtures.context(), null), "skins/" + name);
		dir.mkdirs();
		for (String image : IMAGES) {
			// Images are blank transparent ARGB squares, and only their size varies between test
			// skins.
			ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, image + ".png"));
		}
		FileWriter colors = new FileWriter(new File(dir, "colors.xml"));
		// The background is written exactly as given, so invalid color text can be tested. Ground
		// is always #FF0000, which skinValidationAndColours checks as Color.RED.
		colors.write("<resources><color name=\"ground_color\">#FF0000</color><color name=\"skin_background_color\">" + background
				+ "</color></resources>");
		colors.close();
	}

	static Preferences preferences() {
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	/** Clicks a preference's row, as a user opens its dialog. */
	static AlertDialog open(Preferences preferences, String key) {
		ListView rows = preferences.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Matches the preference by identity against the adapter items, then clicks that row.
			if (rows.getAdapter().getItem(i) == preferences.findPreference(key)) {
				rows.performItemClick(null, i, i);
			}
		}
		idle();
		// Preferences without a dialog, such as show_toolbar, only toggle on click. The returned
		// dialog is then whatever was shown last.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void everySettingIsShownAndStored() {
		Preferences preferences = preferences();
		for (String key : new String[] { "skin", "encoding", "optimize_method", "show_possible_moves", "auto_rotate_level",
				"back_button_undo", "volume_button_undo_redo", "warn_blocking_move", "show_toolbar", "fullscreen" }) {
			assertTrue(key, preferences.findPreference(key) != null);
		}
		ListPreference optimize = (ListPreference) preferences.findPreference("optimize_method");
		// The summary shows the entry label, while the stored value is in lower case: picking item
		// 0 gives "Moves" shown and "moves" stored.
		assertEquals("Pushes", optimize.getSummary().toString());
		shadowOf(open(preferences, "optimize_method")).clickOnItem(0);
		idle();
		assertEquals("Moves", optimize.getSummary().toString());
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(preferences);
		assertEquals("moves", stored.getString("optimize_method", null));

		// Clicking this checkbox row toggles it, and the stored value becomes false.
		open(preferences, "show_toolbar");
		assertFalse(stored.getBoolean("show_toolbar", true));
	}

	@Test
	public void skinDialogListsValidSkinsAndPlayUsesTheChoice() throws Exception {
		skin("good", 50, "#123456");
		skin("small", 40, "#123456");
		skin("badcolors", 50, "not a colour");
		Preferences preferences = preferences();
		AlertDialog dialog = open(preferences, "skin");
		ListView list = dialog.getListView();
		// Three entries with good last. The 40-pixel and bad-color skins fail validation in
		// skinValidationAndColours.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("good", list.getAdapter().getItem(2));
		View row = list.getAdapter().getView(2, null, list);
		// Each skin row shows a preview through a SimpleFieldView.
		assertTrue(row.findViewById(R.id.simplefieldview) instanceof SimpleFieldView);
		shadowOf(dialog).clickOnItem(2);
		idle();
		assertEquals("good", PreferenceManager.getDefaultSharedPreferences(preferences).getString("skin", null));

		File levels = Fixtures.levelFile("skin.xsb", PlayTest.LEVELS);
		Play play = Robolectric.buildActivity(Play.class, Fixtures.playIntent(levels, 0)).setup().get();
		// Play reads the stored skin name, and its background color reaches both the field and the
		// main layout's background.
		assertEquals(Color.parseColor("#123456"), PlayTest.field(play).getSkinBackgroundColor());
		assertEquals(Color.parseColor("#123456"), ((ColorDrawable) play.findViewById(R.id.mainlinearlayout).getBackground()).getColor());
	}

	@Test
	public void encodingDialogListsCharsetsAndStoresTheChoice() {
		Preferences preferences = preferences();
		AlertDialog dialog = open(preferences, "encoding");
		// availableCharsets returns a sorted map, so its key order is the order the dialog is
		// expected to list.
		ArrayList<String> names = new ArrayList<String>(Charset.availableCharsets().keySet());
		assertEquals(names.size(), dialog.getListView().getAdapter().getCount());
		// With nothing stored yet, UTF-8 is the checked item.
		assertEquals(names.indexOf("UTF-8"), dialog.getListView().getCheckedItemPosition());
		shadowOf(dialog).clickOnItem(names.indexOf("ISO-8859-1"));
		idle();
		assertEquals("ISO-8859-1", PreferenceManager.getDefaultSharedPreferences(preferences).getString("encoding", null));
		// The summary then shows the chosen charset name.
		assertEquals("ISO-8859-1", preferences.findPreference("encoding").getSummary().toString());
	}

	@Test
	public void skinValidationAndColours() throws Exception {
		// An eight-digit value carries alpha (0x80 here). "#12345" has five digits, which
		// Color.parseColor rejects, so that skin is invalid.
		skin("good", 50, "#80123456");
		skin("small", 40, "#123456");
		skin("badcolors", 50, "#12345");
		Skin good = new Skin("good", Fixtures.context());
		assertTrue(good.isValid());
		assertEquals(Color.parseColor("#80123456"), good.getBackgroundColor());
		assertEquals(Color.RED, good.getGroundColor());
		// A 40-pixel skin is rejected even though all its files exist.
		assertFalse(new Skin("small", Fixtures.context()).isValid());
		Skin badColors = new Skin("badcolors", Fixtures.context());
		assertFalse(badColors.isValid());
		// Falling back replaces the name with "antiquedesk".
		badColors.fallBackToDefault();
		assertEquals("antiquedesk", badColors.getSkinName());
		new File(StorageLocator.getFilesDir(Fixtures.context(), null), "skins/good/wall_udlr.png").delete();
		assertFalse(new Skin("good", Fixtures.context()).isValid());
		// A null name stands for the built-in skin and counts as valid.
		assertTrue(new Skin(null, Fixtures.context()).isValid());
	}
}
