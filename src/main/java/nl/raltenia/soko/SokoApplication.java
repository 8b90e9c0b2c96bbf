package nl.raltenia.soko;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import nl.raltenia.soko.direction.LevelCollection;
import nl.raltenia.soko.direction.LevelException;

/**
 * This class takes ownership for loading and storing the level set for the entire application.
 * 
 */
public class SokoApplication extends Application {

	private LevelCollection levelSet;
	private boolean levelSetLoaded;
	private String levelSetFilename;
	private int levelSetResourceId;

	/**
	 * A private method to load a level set from a raw resource, reusing the loaded one when it is the same resource.
	 * 
	 * @param levelSetResourceId the raw resource holding the level set
	 * @param levelSetName the title given to the level set
	 * @return the level set
	 */
	private LevelCollection loadResourceLevelSet(int levelSetResourceId, String levelSetName) {
		// Reloads when nothing is cached or a different resource is asked for; otherwise the
		// cached collection is returned.
		if((levelSetLoaded == false) || (this.levelSetResourceId != levelSetResourceId)) {
			levelSet = new LevelCollection();
			final InputStream inf = getResources().openRawResource(levelSetResourceId);
			try {
				levelSet.loadXml(inf);
				levelSet.setTitle(levelSetName);
				// The cache fields are only updated after a successful load, so a failed load
				// leaves the flags as they were.
				this.levelSetLoaded = true;
        		this.levelSetResourceId = levelSetResourceId;
			} catch(LevelException e) {
				throw new RuntimeException(e);
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
		}
		return levelSet;
	}

	/**
	 * A private method to load a level set from a file, first as XML and otherwise as text in the configured encoding.
	 */
	private LevelCollection loadFileLevelSet(String levelSetFilename) {
		// This test differs from the resource case: a loaded resource set or a different filename
		// forces a reload.
		if((levelSetLoaded) || (!levelSetFilename.equals(this.levelSetFilename))) {
			levelSet = new LevelCollection();
			try {
				// Called only for its side effect of creating the external files directory; the
				// returned path is ignored.
				StorageLocator.getFilesDir(this, null);
				File file = new File(levelSetFilename);
				boolean xml_loaded = false;
				try {
					levelSet.loadXmlFile(levelSetFilename);
					levelSet.setTitle(file.getName());
					xml_loaded = true;
				} catch(LevelException e) {
				} // xml didn't load, probably text
				if(!xml_loaded) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					String encoding = settings.getString("encoding", "UTF-8");
					try {
						levelSet.loadTextFile(levelSetFilename, encoding);
					} catch(UnsupportedEncodingException e) {
						levelSet.loadTextFile(levelSetFilename, "UTF-8");
					}
					levelSet.setTitle(file.getName());
				}
				// Cleared so a later resource request reloads, because levelSet now holds the file
				// set.
				this.levelSetLoaded = false;
				this.levelSetFilename = levelSetFilename;
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
		}
		return levelSet;
	}

	/**
	 * This method copies the level set extras from one intent to another.
	 * 
	 * @param inp the input intent
	 * @param out the output intent
	 */
	public static void copyLevelSetExtras(Intent inp, Intent out) {
		// A filename takes precedence; resource extras are copied only when there is no filename,
		// and only as a complete pair.
		String levelSetFilename = inp.getExtras().getString("levelset_filename");
		if(levelSetFilename != null) {
			out.putExtra("levelset_filename", levelSetFilename);
		} else {
			int levelSetResourceId = inp.getExtras().getInt("levelset_resourceid", 0);
			String levelSetName = inp.getExtras().getString("levelset_name");
			// A resource id of 0 means absent, so the pair is dropped unless both parts are
			// present.
			if((levelSetResourceId != 0) && (levelSetName != null)) {
				out.putExtra("levelset_resourceid", levelSetResourceId);
				out.putExtra("levelset_name", levelSetName);
			}
		}
	}
	
	/**
	 * This method copies the level set extras from one bundle to another.
	 * 
	 * @param inp the input bundle
	 * @param out the output bundle
	 */
	public static void copyLevelSetExtras(Bundle inp, Bundle out) {
		String levelSetFilename = inp.getString("levelset_filename");
		if(levelSetFilename != null) {
			out.putString("levelset_filename", levelSetFilename);
		} else {
			int levelSetResourceId = inp.getInt("levelset_resourceid", 0);
			String levelSetName = inp.getString("levelset_name");
			if((levelSetResourceId != 0) && (levelSetName != null)) {
				out.putInt("levelset_resourceid", levelSetResourceId);
				out.putString("levelset_name", levelSetName);
			}
		}
	}

	/**
	 * This method derives the level set from a given intent.
	 * 
	 * @param intent the intent holding the level set extras
	 * @return the level set
	 */
	public LevelCollection getLevelSet(Intent intent) {
		return getLevelSet(intent.getExtras());
	}

	/**
	 * This method derives the level set from a given bundle.
	 * 
	 * @param args the bundle holding the level set extras
	 * @return the level set, or null when the bundle names none
	 */
	public LevelCollection getLevelSet(Bundle args) {
		LevelCollection levelSet = null;
		String levelSetFilename = args.getString("levelset_filename");
		if(levelSetFilename != null) {
			levelSet = loadFileLevelSet(levelSetFilename);
		} else {
			int levelSetResourceId = args.getInt("levelset_resourceid", 0);
			String levelSetName = args.getString("levelset_name");
			if((levelSetResourceId != 0) && (levelSetName != null)) {
				levelSet = loadResourceLevelSet(levelSetResourceId, levelSetName);
			}
		}
		return levelSet;
	}
	
	/**
	 * Makes the shared set editable again after LevelSolvedChecker marked it read-only.
	 */
	public void releaseLevelSet() {
		if(levelSet != null) {
			levelSet.setEditable(true);
		}
	}
}
