/*
 * Supplies the tile bitmaps and colors for one skin, chosen by name. Two names, "antiquedesk" and
 * "sokogems", are served from bundled resources. Any other name is read from a directory under the
 * app's files location: PNG files for the images and colors.xml for the colors. isValid checks
 * that a skin can be used: every required tile must be 50x50 and the colors must load. loadColors
 * must run before the color getters return anything but 0; fallBackToDefault does this and
 * switches to "antiquedesk" if loading fails.
 */
package nl.raltenia.soko;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Skin - Loading, parsing and validating skins.
 */
public final class Skin {
	/**
	 * Either one of the two built-in names or the name of a directory under the skins directory.
	 */
	private String skinName;
	private Context context;
	private Resources resources;

	/**
	 * Set only by loadColors; each stays 0 until then, or if colors.xml has no entry for it.
	 */
	private int groundColor;
	private int storeColor;
	private int objectColor;
	private int moverColor;
	private int wallColor;
	private int backgroundColor;

	public Skin(Context context) {
		// Reads the "skin" preference, with "antiquedesk" as the default.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.skinName = preferences.getString("skin", "antiquedesk");
		this.context = context;
		resources = context.getResources();
	}

	public Skin(String skinName, Context context) {
		this.skinName = skinName;
		// A null name falls back to the default skin instead of failing later on the equals calls.
		if (this.skinName == null) {
			this.skinName = "antiquedesk";
		}
		this.context = context;
		resources = context.getResources();
	}
	
	/**
	 * Builds <filesDir>/skins/<skinName>/<filename>; for example, skin "wood" and "ground.png"
	 * give <filesDir>/skins/wood/ground.png. Returns null when StorageLocator has no files
	 * directory.
	 */
	private String skinFile(String filename) {
		File skinDir = StorageLocator.getFilesDir(context, null);
		if (skinDir != null) {
			skinDir = new File(skinDir, "/skins/" + skinName + "/" + filename);
			return skinDir.toString();
		}
		return null;
	}

	/**
	 * List all installed skins.
	 * 
	 * @param context
	 *            Application context.
	 * @return List of all installed skins.
	 */
	public static Skin[] listSkins(Context context) {
		// Each entry in the skins directory, whether file or directory, becomes a Skin named after
		// it. The built-in skins are not added. Without a files directory or a skins directory the
		// result is an empty array.
		Skin[] skins;
		File skinsDir = StorageLocator.getFilesDir(context, null);
		if (skinsDir != null) {
			skinsDir = new File(skinsDir, "/skins/");
			if (skinsDir.exists()) {
				File[] fileSkins = skinsDir.listFiles();
				skins = new Skin[fileSkins.length];
				for (int i = 0; i < fileSkins.length; i++) {
					skins[i] = new Skin(fileSkins[i].getName(), context);
				}
			} else {
				skins = new Skin[0];
			}
		} else {
			skins = new Skin[0];
		}
		return skins;
	}

	public boolean isBuiltIn() {
		return (skinName.equals("antiquedesk") || skinName.equals("sokogems"));
	}

	public String getSkinName() {
		return skinName;
	}

	public Bitmap getGroundBitmap() {
		// Built-in skins decode an unscaled bundled resource. Custom skins decode the file, and
		// BitmapFactory.decodeFile gives null when it cannot decode it.
		if (skinName.equals("antiquedesk"))
			return BitmapLoader.loadBitmap(resources, R.drawable.ground, null);
		else if (skinName.equals("sokogems"))
			return BitmapLoader.loadBitmap(resources, R.drawable.sg_ground, null);
		else
			return BitmapFactory.decodeFile(skinFile("ground.png"));
	}

	public Bitmap getStoreBitmap() {
		if (skinName.equals("antiquedesk"))
			return BitmapLoader.loadBitmap(resources, R.drawable.store, null);
		else if (skinName.equals("sokogems"))
			return BitmapLoader.loadBitmap(resources, R.drawable.sg_store, null);
		else
			return BitmapFactory.decodeFile(skinFile("store.png"));
	}

	public Bitmap getObjectBitmap() {
		if (skinName.equals("antiquedesk"))
			return BitmapLoader.loadBitmap(resources, R.drawable.object, null);
		else if (skinName.equals("sokogems"))
			return BitmapLoader.loadBitmap(resources, R.drawable.sg_object, null);
		else
			return BitmapFactory.decodeFile(skinFile("object.png"));
	}

	/**
	 * Load object on store bitmap.
	 * 
	 * @return the Bitmap or null if not available.
	 */
	public Bitmap getObjectStoreBitmap() {
		// The object-on-store image is optional: the result is null for built-in skins, when there
		// is no files directory, or when the file is missing.
		Bitmap bitmap = null;
		if (!skinName.equals("antiquedesk") && !skinName.equals("sokogems")) {
			String objectStoreName = skinFile("object_store.png");
			if (objectStoreName != null) {
				File objectStoreFile = new File(objectStoreName);
				if (objectStoreFile.exists()) {
					bitmap = BitmapFactory.decodeFile(objectStoreFile.toString());
				}
			}
		}
		return bitmap;
	}

	public Bitmap getMoverBitmap() {
		if (skinName.equals("antiquedesk"))
			return BitmapLoader.loadBitmap(resources, R.drawable.mover, null);
		else if (skinName.equals("sokogems"))
			return BitmapLoader.loadBitmap(resources, R.drawable.sg_mover, null);
		else
			return BitmapFactory.decodeFile(skinFile("mover.png"));
	}

	public Bitmap getMoverStoreBitmap() {
		// Optional in the same way as the object-on-store image: null unless a custom skin has
		// mover_store.png.
		Bitmap bitmap = null;
		if (!skinName.equals("antiquedesk") && !skinName.equals("sokogems")) {
			String moverStoreName = skinFile("mover_store.png");
			if (moverStoreName != null) {
				File moverStoreFile = new File(moverStoreName);
				if (moverStoreFile.exists()) {
					bitmap = BitmapFactory.decodeFile(moverStoreFile.toString());
				}
			}
		}
		return bitmap;
	}

	public Bitmap[] getWallBitmaps() {
		int resource_ids[];
		String resource_names[];
		Bitmap result[];
		// The array index encodes the suffix letters as bits: 1 is 'u', 2 is 'd', 4 is 'l' and 8
		// is 'r'. For example, index 5 = 1 + 4 loads wall_ul, and index 15 loads wall_udlr.
		if (skinName.equals("antiquedesk")) { // Resources from /res/drawable
			resource_ids = new int[] {
			R.drawable.wall, R.drawable.wall_u, R.drawable.wall_d, R.drawable.wall_ud, R.drawable.wall_l, R.drawable.wall_ul, R.drawable.wall_dl,
			R.drawable.wall_udl, R.drawable.wall_r, R.drawable.wall_ur, R.drawable.wall_dr, R.drawable.wall_udr, R.drawable.wall_lr,
			R.drawable.wall_ulr, R.drawable.wall_dlr, R.drawable.wall_udlr };
			result = new Bitmap[16];
			for (int i = 0; i < 16; i++) {
				result[i] = BitmapLoader.loadBitmap(resources, resource_ids[i], null);
			}
		} else if (skinName.equals("sokogems")) { // Resources from /res/drawable
			resource_ids = new int[] {
			R.drawable.sg_wall, R.drawable.sg_wall_u, R.drawable.sg_wall_d, R.drawable.sg_wall_ud, R.drawable.sg_wall_l, R.drawable.sg_wall_ul,
			R.drawable.sg_wall_dl, R.drawable.sg_wall_udl, R.drawable.sg_wall_r, R.drawable.sg_wall_ur, R.drawable.sg_wall_dr, R.drawable.sg_wall_udr,
			R.drawable.sg_wall_lr, R.drawable.sg_wall_ulr, R.drawable.sg_wall_dlr, R.drawable.sg_wall_udlr };
			result = new Bitmap[16];
			for (int i = 0; i < 16; i++) {
				result[i] = BitmapLoader.loadBitmap(resources, resource_ids[i], null);
			}
		} else {
			// Custom skins use the same 16 names in the same index order, each read from
			// "<name>.png".
			resource_names = new String[] {
			"wall", "wall_u", "wall_d", "wall_ud", "wall_l", "wall_ul", "wall_dl", "wall_udl", "wall_r", "wall_ur", "wall_dr", "wall_udr", "wall_lr",
			"wall_ulr", "wall_dlr", "wall_udlr" };
			result = new Bitmap[16];
			for (int i = 0; i < 16; i++) {
				result[i] = BitmapFactory.decodeFile(skinFile(resource_names[i] + ".png"));
			}
		}
		return result;
	}

	public Bitmap getSelectionBitmap() {
		Bitmap selectionBitmap = null;
		// Built-in skins and custom skins without selection.png share the bundled selection image.
		// A custom selection.png that exists but cannot be decoded gives null.
		if (isBuiltIn()) {
			selectionBitmap = BitmapLoader.loadBitmap(resources, R.drawable.selection, null);
		} else {
			// Try to load selection only for custom skins
			String selectionImageName = skinFile("selection.png");
			if (selectionImageName != null) {
				File selectionImageFile = new File(selectionImageName);
				if (selectionImageFile.exists()) {
					selectionBitmap = BitmapFactory.decodeFile(selectionImageFile.toString());
				} else {
					selectionBitmap = BitmapLoader.loadBitmap(resources, R.drawable.selection, null);
				}
			} else {
				selectionBitmap = BitmapLoader.loadBitmap(resources, R.drawable.selection, null);
			}
		}
		return selectionBitmap;
	}

	/**
	 * Returns true for the built-in skins, because they read color resources. For custom skins it
	 * returns true only if colors.xml parses without any exception.
	 */
	public boolean loadColors() {
		if (skinName.equals("antiquedesk")) {
			groundColor = resources.getColor(R.color.ground_color);
			storeColor = resources.getColor(R.color.store_color);
			objectColor = resources.getColor(R.color.object_color);
			moverColor = resources.getColor(R.color.mover_color);
			wallColor = resources.getColor(R.color.wall_color);
			backgroundColor = resources.getColor(R.color.ad_skin_background_color);
			return true;
		} else if (skinName.equals("sokogems")) {
			groundColor = resources.getColor(R.color.sg_ground_color);
			storeColor = resources.getColor(R.color.sg_store_color);
			objectColor = resources.getColor(R.color.sg_object_color);
			moverColor = resources.getColor(R.color.sg_mover_color);
			wallColor = resources.getColor(R.color.sg_wall_color);
			backgroundColor = resources.getColor(R.color.sg_skin_background_color);
			return true;
		} else {
			InputStream colorStream = null;
			try {
				String colorFileName = skinFile("colors.xml");
				colorStream = new FileInputStream(colorFileName);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// No namespace handling and no DTD validation; the file is read only as a flat
				// list of elements.
				factory.setNamespaceAware(false);
				factory.setValidating(false);
	
				DocumentBuilder builder = factory.newDocumentBuilder();
				// Never resolve external entities from skin files
				builder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				Document document = builder.parse(new InputSource(colorStream));
				Element root = document.getDocumentElement();
	
				// Looks only at the direct children of the root. Each <color name="..."> element
				// gives its text to Color.parseColor; for example, <color
				// name="wall_color">#804020</color> sets wallColor. Unknown names are ignored, and
				// if a name appears twice the last one wins.
				NodeList elements = root.getChildNodes();
				for (int i = 0; i < elements.getLength(); i++) {
					Node color = elements.item(i);
					if (color instanceof Element && color.getNodeName().equals("color")) {
						Node name = color.getAttributes().getNamedItem("name");
						String colorName = name.getNodeValue();
						String colorString = color.getFirstChild().getNodeValue();
						int colorValue = Color.parseColor(colorString);
						if (colorName.equals("ground_color"))
							groundColor = colorValue;
						else if (colorName.equals("store_color"))
							storeColor = colorValue;
						else if (colorName.equals("object_color"))
							objectColor = colorValue;
						else if (colorName.equals("mover_color"))
							moverColor = colorValue;
						else if (colorName.equals("wall_color"))
							wallColor = colorValue;
						else if (colorName.equals("skin_background_color"))
							backgroundColor = colorValue;
					}
				}
	
				return true;
			} catch (Exception ex) {
				return false;
			} finally {
				// The stream is closed on both success and failure; a failure to close is ignored.
				try {
					if (colorStream != null)
						colorStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * When the colors do not load, the skin is switched to "antiquedesk" for good. After that, the
	 * bitmap getters return built-in images too, so colors and tiles stay from the same skin.
	 */
	public void fallBackToDefault() {
		boolean success = loadColors();
		if (!success) {
			skinName = "antiquedesk";
			loadColors();
		}
	}

	public int getGroundColor() {
		return groundColor;
	}

	public int getStoreColor() {
		return storeColor;
	}

	public int getObjectColor() {
		return objectColor;
	}

	public int getMoverColor() {
		return moverColor;
	}

	public int getWallColor() {
		return wallColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * A required tile that fails to decode comes back null, so getWidth throws and the catch
	 * returns false. The optional store images are checked only when present. A true result also
	 * leaves the colors loaded, because loadColors runs last.
	 */
	public boolean isValid() {
		try {
			Bitmap testBitmap;
			testBitmap = getGroundBitmap();
			if (testBitmap.getWidth() != 50 || testBitmap.getHeight() != 50)
				return false;
			testBitmap = getStoreBitmap();
			if (testBitmap.getWidth() != 50 || testBitmap.getHeight() != 50)
				return false;
			testBitmap = getObjectBitmap();
			if (testBitmap.getWidth() != 50 || testBitmap.getHeight() != 50)
				return false;
			testBitmap = getObjectStoreBitmap();
			if (testBitmap != null && (testBitmap.getWidth() != 50 || testBitmap.getHeight() != 50))
				return false;
			testBitmap = getMoverBitmap();
			if (testBitmap.getWidth() != 50 || testBitmap.getHeight() != 50)
				return false;
			testBitmap = getMoverStoreBitmap();
			if (testBitmap != null && (testBitmap.getWidth() != 50 || testBitmap.getHeight() != 50))
				return false;
			Bitmap testBitmaps[];
			// All 16 wall variants must be 50x50; a single missing one makes the skin invalid.
			testBitmaps = getWallBitmaps();
			for (int i = 0; i < testBitmaps.length; i++)
				if (testBitmaps[i].getWidth() != 50 || testBitmaps[i].getHeight() != 50)
					return false;
			if (!loadColors())
				return false;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
