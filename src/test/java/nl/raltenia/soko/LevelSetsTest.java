/*
 * Robolectric tests of the level set list and what it opens: built-in and file level lists, the
 * about screens, renaming and deleting files, and importing downloads through the browser. Level
 * files are written through Fixtures before an activity starts, and the intent one activity starts
 * is handed to the next one built. Download tests use a local HTTP server that serve starts on
 * first use and stopServer ends after each test.
 */
package nl.raltenia.soko;

import static nl.raltenia.soko.Fixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LevelSetsTest {
	static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?><SokobanLevels><Title>Xml set</Title>"
			+ "<Email>set@example.org</Email><Url>http://example.org/set</Url><LevelCollection Copyright=\"Set Author\">"
			+ "<Level Id=\"First\" Width=\"5\" Height=\"3\"><L>#####</L><L>#@$.#</L><L>#####</L></Level>"
			+ "<Level Id=\"Second\" Copyright=\"Level Author\"><L>######</L><L>#@ $.#</L><L>######</L></Level>"
			+ "</LevelCollection></SokobanLevels>";
	/**
	 * One level in text form; the Title and Author lines after it apply to that level, as the
	 * tests expect Level Café and by Someone. The é makes the ISO-8859-1 and UTF-8 bytes of this
	 * text differ.
	 */
	static final String TEXT = "Author: Text Author\n\n#####\n#@$.#\n#####\nTitle: Caf\u00e9\nAuthor: Someone\n";

	/**
	 * Null until serve is first called, so tests that serve nothing have no server to stop.
	 */
	HttpServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	static LevelSets startLevelSets() {
		// Without this flag cleared, the set list shows the first startup dialog, as the first
		// test checks.
		PreferenceManager.getDefaultSharedPreferences(Fixtures.context()).edit().putBoolean("never_started", false).commit();
		return Robolectric.buildActivity(LevelSets.class).setup().get();
	}

	static ExpandableListAdapter groups(LevelSets sets) {
		return sets.getExpandableListView().getExpandableListAdapter();
	}

	static Intent open(LevelSets sets, int group, int child) {
		// Calls the click handler directly, with the child index as the row id, and returns the
		// intent it started.
		sets.onChildClick(sets.getExpandableListView(), null, group, child, child);
		return shadowOf(sets).getNextStartedActivity();
	}

	static ChooseLevel4 levelList(Intent intent) {
		ChooseLevel4 list = Robolectric.buildActivity(ChooseLevel4.class, intent).setup().get();
		// Runs what setup posted to the main looper, so the rows are in place before a test reads
		// them.
		idle();
		return list;
	}

	static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A menu item whose menu info points at one child row, as a long press on the set list gives
	 * it; the handlers read the group and child from the packed position. The id may be 0 when
	 * only the menu info is used.
	 */
	static MenuItem contextItem(int id, int group, int child) {
		final ExpandableListView.ExpandableListContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null,
				ExpandableListView.getPackedPositionForChild(group, child), child);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	@Test
	public void startShowsBuiltInDownloadedAndFolderGroups() throws Exception {
		Fixtures.levelFile("b.xsb", TEXT);
		Fixtures.levelFile("mine/c.slc", XML);
		// never_started is not cleared here, so this is a first start and the startup dialog
		// shows.
		LevelSets first = Robolectric.buildActivity(LevelSets.class).setup().get();
		assertEquals(first.getString(R.string.first_startup_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ExpandableListAdapter adapter = groups(first);
		// Group 2 holds the files in the levels folder itself, and group 3 is the subfolder mine.
		assertEquals(4, adapter.getGroupCount());
		assertEquals(6, adapter.getChildrenCount(0));
		assertEquals("GrigrSun", ((LevelSets.LevelSetItem) adapter.getChild(1, 8)).title);
		assertEquals(first.getString(R.string.levelsets_downloaded_text), adapter.getGroup(2).toString());
		assertEquals("b.xsb", ((LevelSets.LevelSetItem) adapter.getChild(2, 0)).title);
		assertEquals("mine", adapter.getGroup(3).toString());

		// The collapsed state of group 3 carries over to the next instance; the dialogs are reset
		// so the second start can be shown not to raise one.
		first.getExpandableListView().collapseGroup(3);
		ShadowAlertDialog.reset();
		LevelSets again = Robolectric.buildActivity(LevelSets.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(again.getExpandableListView().isGroupExpanded(3));
		assertTrue(again.getExpandableListView().isGroupExpanded(2));
	}

	@Test
	public void builtInSetListsItsLevels() {
		// Group 0, child 0 is a built-in set; both the list and the grid show its three levels.
		ChooseLevel4 list = levelList(open(startLevelSets(), 0, 0));
		assertEquals("Levels of Microban", list.getTitle().toString());
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		assertEquals(3, rows.getAdapter().getCount());
		View row = rows.getChildAt(1);
		assertEquals("2", rowText(row, R.id.levelnumber));
		assertEquals("Level 2", rowText(row, R.id.toptext));
		assertTrue(row.findViewById(R.id.icon) instanceof MiniatureFieldView);
		GridView grid = (GridView) list.findViewById(R.id.grid);
		assertEquals(3, grid.getAdapter().getCount());
	}

	@Test
	public void fileSetsInBothFormsAndEncodings() throws Exception {
		Fixtures.levelFile("a.slc", XML);
		Fixtures.levelFile("b.xsb", TEXT.getBytes("ISO-8859-1"));
		byte[] text = TEXT.getBytes("UTF-8");
		// c.txt holds the UTF-8 text after the UTF-8 byte order mark. The encoding preference is
		// set to ISO-8859-1 below, and both text files must still give Café, so the marked file is
		// read as UTF-8 whatever the preference says.
		byte[] bom = new byte[text.length + 3];
		bom[0] = (byte) 0xEF;
		bom[1] = (byte) 0xBB;
		bom[2] = (byte) 0xBF;
		System.arraycopy(text, 0, bom, 3, text.length);
		Fixtures.levelFile("c.txt", bom);
		LevelSets sets = startLevelSets();
		PreferenceManager.getDefaultSharedPreferences(sets).edit().putString("encoding", "ISO-8859-1").commit();

		// Child 0 of group 2 is a.slc; children 1 and 2 are the two text files.
		ListView xml = (ListView) levelList(open(sets, 2, 0)).findViewById(android.R.id.list);
		assertEquals(2, xml.getAdapter().getCount());
		assertEquals("Level First", rowText(xml.getChildAt(0), R.id.toptext));
		assertEquals("by Set Author", rowText(xml.getChildAt(0), R.id.bottomtext));
		assertEquals("by Level Author", rowText(xml.getChildAt(1), R.id.bottomtext));

		for (int child = 1; child <= 2; child++) {
			ListView text2 = (ListView) levelList(open(sets, 2, child)).findViewById(android.R.id.list);
			assertEquals("Level Caf\u00e9", rowText(text2.getChildAt(0), R.id.toptext));
			assertEquals("by Someone", rowText(text2.getChildAt(0), R.id.bottomtext));
		}
	}

	@Test
	public void setInfoShowsTheFilesDetails() throws Exception {
		File file = Fixtures.levelFile("a.slc", XML);
		ChooseLevel4 list = levelList(new Intent(Fixtures.context(), ChooseLevel4.class).putExtra("levelset_filename", file.getPath()));
		shadowOf(list).clickMenuItem(R.id.levelset_info_button);
		AboutLevelSet about = Robolectric.buildActivity(AboutLevelSet.class, shadowOf(list).getNextStartedActivity()).setup().get();
		String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
		assertEquals("a.slc\nAuthor: Set Author\nE-mail: set@example.org\nURL: http://example.org/set", text);
	}

	@Test
	public void aboutShowsNameAndVersion() {
		LevelSets sets = startLevelSets();
		shadowOf(sets).clickMenuItem(R.id.about_button);
		About about = Robolectric.buildActivity(About.class, shadowOf(sets).getNextStartedActivity()).setup().get();
		assertEquals("Soko, version 1.0", ((TextView) about.findViewById(R.id.about_text)).getText().toString());
	}

	@Test
	public void renameAndDeleteFileSets() throws Exception {
		File file = Fixtures.levelFile("a.slc", XML);
		LevelSets sets = startLevelSets();
		ContextMenuBuilder menu = new ContextMenuBuilder(sets);
		// A built-in set can't be renamed, while a file in group 2 can be deleted.
		sets.onCreateContextMenu(menu, sets.getExpandableListView(), contextItem(0, 0, 0).getMenuInfo());
		assertFalse(menu.findItem(R.id.rename_levelset_button).isEnabled());
		menu = new ContextMenuBuilder(sets);
		sets.onCreateContextMenu(menu, sets.getExpandableListView(), contextItem(0, 2, 0).getMenuInfo());
		assertTrue(menu.findItem(R.id.delete_levelset_button).isEnabled());

		sets.onContextItemSelected(contextItem(R.id.rename_levelset_button, 2, 0));
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("renamed.slc");
		// The dialog's view is the EditText holding the new name; idle lets the rename and the
		// list update finish.
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(new File(file.getParent(), "renamed.slc").exists());
		assertEquals("renamed.slc", ((LevelSets.LevelSetItem) groups(sets).getChild(2, 0)).title);

		sets.onContextItemSelected(contextItem(R.id.rename_levelset_button, 2, 0));
		rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("no/such/folder/x.slc");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(sets.getString(R.string.rename_levelset_failed_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		sets.onContextItemSelected(contextItem(R.id.delete_levelset_button, 2, 0));
		// Confirming removes the file; with no file left group 2 goes away, leaving the two
		// built-in groups.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(file.getParent(), "renamed.slc").exists());
		assertEquals(2, groups(sets).getGroupCount());
	}

	/**
	 * Registers a handler for one path on a loopback server bound to a free port and started on
	 * first call. Each request gets status 200, the given Content-Type, an optional
	 * Content-Disposition and the body with its exact length.
	 */
	void serve(String path, final String type, final String disposition, final byte[] body) throws Exception {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", type);
			if (disposition != null) {
				exchange.getResponseHeaders().add("Content-Disposition", disposition);
			}
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
	}

	String url(String path) {
		// Uses the port the server was given, since it binds to port 0.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static WebResourceResponse request(Browser browser, String url) {
		WebView web = (WebView) browser.findViewById(R.id.webview);
		// Hands the URL to the WebView's client as a page load would, then idles so any dialog the
		// client posts is showing before the test looks.
		WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
		idle();
		return response;
	}

	@Test
	public void downloadImportsALevelFile() throws Exception {
		// The served name carries path parts and no extension; the offer expects Server Set.xsb,
		// so the path is dropped and the text level file is given .xsb.
		serve("/get/set", "text/plain", "attachment; filename=\"../up/Server Set\"", TEXT.getBytes("UTF-8"));
		serve("/page.html", "text/html; charset=utf-8", null, "<html><a href=\"x\" download>x</a></html>".getBytes("UTF-8"));
		// A zip with one entry that is no level file and one level file in a subfolder; only
		// packed.slc is offered, named without its folder.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream entries = new ZipOutputStream(zip);
		entries.putNextEntry(new ZipEntry("readme.txt"));
		entries.write("no levels".getBytes("UTF-8"));
		entries.putNextEntry(new ZipEntry("dir/packed.slc"));
		entries.write(XML.getBytes("UTF-8"));
		entries.close();
		serve("/sets.zip", "application/zip", null, zip.toByteArray());

		LevelSets sets = startLevelSets();
		shadowOf(sets).clickMenuItem(R.id.download_levelsets_button);
		Intent download = shadowOf(sets).getNextStartedActivityForResult().intent;
		Browser browser = Robolectric.buildActivity(Browser.class, download).setup().get();
		// The browser starts by asking for a URL.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(url("/page.html"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		WebView web = (WebView) browser.findViewById(R.id.webview);
		assertEquals(url("/page.html"), shadowOf(web).getLastLoadedUrl());
		WebResourceResponse page = request(browser, url("/page.html"));
		assertEquals("text/html", page.getMimeType());
		// An HTML page goes through to the WebView as text/html and raises no offer, so the URL
		// dialog stays the latest.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == ask);

		request(browser, url("/get/set"));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Levels found in Server Set.xsb. Import them?", shadowOf(offer).getMessage());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		request(browser, url("/sets.zip"));
		offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Levels found in packed.slc. Import them?", shadowOf(offer).getMessage());
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		// Returning from the browser refreshes the list: only Server Set was accepted, so group 2
		// holds one file.
		sets.onActivityResult(R.id.download_levelsets_button, 0, null);
		assertEquals(1, groups(sets).getChildrenCount(2));
		ListView levels = (ListView) levelList(open(sets, 2, 0)).findViewById(android.R.id.list);
		assertEquals("Level Caf\u00e9", rowText(levels.getChildAt(0), R.id.toptext));
	}


	@Test
	public void browserNamesTheFileAndItsExtension() throws Exception {
		serve("/dir/", "application/xml", null, XML.getBytes("UTF-8"));
		serve("/my set", "text/plain", null, TEXT.getBytes("UTF-8"));
		serve("/named", "text/plain", "attachment; filename=\"a/b\\\\c.txt\"", TEXT.getBytes("UTF-8"));
		Browser browser = Robolectric.buildActivity(Browser.class).setup().get();
		// A URL ending in a slash that serves XML gives Levels.slc. %20 is decoded and the text
		// gets .xsb. In the disposition name, both slash and backslash end a path part, which
		// leaves c.txt with its own extension.
		String[][] cases = { { "/dir/", "Levels.slc" }, { "/my%20set", "my set.xsb" }, { "/named", "c.txt" } };
		for (String[] expected : cases) {
			request(browser, url(expected[0]));
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Levels found in " + expected[1] + ". Import them?", shadowOf(offer).getMessage());
			// Each offer is declined so the next request raises a new dialog.
			offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
		}
	}
}
