/*
 * Lets the user browse the web and checks each fetched resource for level collections that can be
 * imported. Every WebView request (through InterceptClient from Honeycomb on, OverrideUrlClient
 * before it) and every download start (through DownloadTask) goes through fetchResource.
 * fetchResource saves the body to a cache file, unzips zip bodies and tries to parse the result as
 * levels. On a hit, levelFileName and downloadedFilePath are set and a yes/no dialog either moves
 * the file into files/levels or deletes it. Otherwise the cached body is served back to the
 * WebView or the URL is loaded normally. downloadedFilePath stays non-null while an answer is
 * pending; during that time new downloads are ignored and onStop keeps that file.
 */
package nl.raltenia.soko;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.raltenia.soko.direction.LevelCollection;
import nl.raltenia.soko.direction.LevelException;

public class Browser extends Activity {
	/**
	 * Assigned only when storage is usable in onCreate, so it stays null after the storage error
	 * dialogs.
	 */
	WebView webView;
	/**
	 * Name the imported file gets inside the levels directory, taken from the DownloadInfo of the
	 * last hit.
	 */
	private String levelFileName;
	/**
	 * Absolute path of the cached file awaiting the import answer; null means no import is
	 * pending.
	 */
	private String downloadedFilePath;
	
	/**
	 * Response metadata filled by downloadFile; loadLevelFile may later append an extension to
	 * fileName.
	 */
	private static class DownloadInfo {
		private int statusCode;
		private String fileName;
		private String contentType;
		private String charset;
		
		int getStatusCode() {
			return statusCode;
		}
		
		void setStatusCode(int statusCode) {
			this.statusCode = statusCode;
		}
		
		void setFileName(String fileName) {
			this.fileName = fileName;
		}
		
		String getFileName() {
			return fileName;
		}
		
		void setContentType(String contentType) {
			this.contentType = contentType;
		}
		
		String getContentType() {
			return contentType;
		}
		
		void setCharset(String charset) {
			this.charset = charset;
		}
		
		String getCharset() {
			return charset;
		}
		
		void appendExtension(String fileExtension) {
			this.fileName = this.fileName + fileExtension;
		}
		
		/**
		 * Any dot counts, so "my.set" already has an extension; fileName must be non-null, which
		 * downloadFile ensures with its "Levels" fallback.
		 */
		boolean hasExtension() {
			return this.fileName.indexOf('.') != -1;
		}
		
		/**
		 * Covers 3xx only: 301 gives true, 200 and 400 give false.
		 */
		boolean isRedirect() {
			return this.getStatusCode() >= 300 && this.getStatusCode() < 400;
		}
	}
	
	/**
	 * found is true when file parsed as levels; otherwise file holds the raw body, and info its
	 * metadata.
	 */
	private static class FetchResult {
		private DownloadInfo info;
		private File file;
		private boolean found;
		
		DownloadInfo getInfo() {
			return info;
		}
		
		File getFile() {
			return file;
		}
		
		boolean isFound() {
			return found;
		}
		
		void setFile(File file) {
			this.file = file;
		}
		
		void setInfo(DownloadInfo info) {
			this.info = info;
		}
		
		void setFound(boolean found) {
			this.found = found;
		}
	}
	
	/**
	 * Used by both storage error dialogs, so the activity closes once they are confirmed.
	 */
	DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Browser.this.finish();
		}
	};
	
	/**
	 * Shared by the Yes and No buttons of the import dialog; which tells them apart.
	 */
	DialogInterface.OnClickListener importListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(Browser.this.downloadedFilePath != null) {
				File origFile = new File(Browser.this.downloadedFilePath);
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	File filesDir = StorageLocator.getFilesDir(Browser.this, null);
	    			if(filesDir != null) {
	    				File levelsDir = new File(filesDir, "levels/");
	    				if(!levelsDir.exists()) {
	    					levelsDir.mkdirs();
	    				}
	    				// levelFileName comes from a response header or the URL path.
	    				File levelsFile= new File(levelsDir, Browser.this.levelFileName);
	    				boolean inLevelsDir;
	    				try {
	    					// Comparing canonical paths confirms the name resolves to a direct
	    					// child of levels; a name such as ".." resolves to filesDir instead,
	    					// fails the check and shows the error dialog.
	    					inLevelsDir = levelsDir.getCanonicalFile().equals(levelsFile.getCanonicalFile().getParentFile());
	    				} catch (IOException e) {
	    					inLevelsDir = false;
	    				}
	    				
	    				// If the check or renameTo fails, the file stays in the cache; since the
	    				// path is cleared below, the next onStop deletes it.
	    				if(!inLevelsDir || !origFile.renameTo(levelsFile)) {
	    					new AlertDialog.Builder(Browser.this)
	    					.setMessage(Browser.this.getString(R.string.browser_save_levels_failed_text))
	    					.setPositiveButton(Browser.this.getString(R.string.ok_text), new DialogInterface.OnClickListener() {
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) { }
	    					})
	    					.show();
	    				}
	    			}
	            	break;

	            case DialogInterface.BUTTON_NEGATIVE: 
	            	origFile.delete();
	            	break;
	            }
	            // Clearing the path lets onDownloadStart accept downloads again and lets onStop
	            // remove leftovers.
	            Browser.this.downloadedFilePath = null;
			}
		}
	};
	
	/**
	 * Bound to the thread that builds the activity, so posted runnables run on the UI thread;
	 * shouldInterceptRequest and doInBackground run off it and cannot show dialogs directly.
	 */
	private Handler handler = new Handler();
	private Runnable importDialogRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops the page load that led to the found file before asking; the isFinishing check
			// avoids showing a dialog on a closing activity.
			Browser.this.webView.stopLoading();
			if(!Browser.this.isFinishing()) {
				new AlertDialog.Builder(Browser.this)
					.setMessage(String.format(Browser.this.getString(R.string.browser_found_levels_text), Browser.this.levelFileName))
					.setPositiveButton(Browser.this.getString(R.string.yes_text), Browser.this.importListener)
					.setNegativeButton(Browser.this.getString(R.string.no_text), Browser.this.importListener)
					.show();
			}
			
		}
	};
	
	/**
	 * Fetches a download started by the WebView off the UI thread; the result is handled on the UI
	 * thread in onPostExecute.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... urls) {
			return downloadLevels(urls);
		}
		
        @Override
        protected void onPostExecute(Boolean result) {
            onLevelsDownloaded(result);
        }
        
        /**
         * Only the first URL is used; a missing cache dir or a failed or redirected fetch gives
         * false.
         */
        protected Boolean downloadLevels(String ... urls) {
        	File cacheDir = StorageLocator.getCacheDir(Browser.this);
			if(cacheDir == null) {
				return false;
			}
			
			FetchResult result = fetchResource(cacheDir, urls[0]);
			if(result == null) {
				return false;
			}
			
			if(result.isFound()) {
				// These fields are written on the background thread and read later by the dialog
				// runnable and importListener.
				Browser.this.levelFileName = result.getInfo().getFileName();
				Browser.this.downloadedFilePath = result.getFile().getAbsolutePath();
			}
			return result.isFound();
        }
        
        protected void onLevelsDownloaded(Boolean levelsFound){
        	if(levelsFound) {
        		// Posting reuses the runnable that also stops the WebView load before the dialog
        		// opens.
        		handler.post(importDialogRunnable);
        	}
        }
   }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class InterceptClient extends WebViewClient {
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			
			File cacheDir = StorageLocator.getCacheDir(Browser.this);
			if(cacheDir == null) {
				return null;
			}
			
			FetchResult result = fetchResource(cacheDir, url);
			if(result == null) {
				return null;
			}
			
			// With downloadedFilePath already set, a download start the WebView raises for this
			// URL is ignored until the dialog is answered.
			if(result.isFound()) {
				Browser.this.levelFileName = result.getInfo().getFileName();
				Browser.this.downloadedFilePath = result.getFile().getAbsolutePath();
				handler.post(importDialogRunnable);
				
			} else {
				try {
					// The cached body is served without a second request; the file is left for
					// onStop to delete, and the content type may be null if the header did not
					// parse.
					FileInputStream stream = new FileInputStream(result.getFile());
					return new WebResourceResponse(result.getInfo().getContentType(), result.getInfo().getCharset(), stream);
				} catch (FileNotFoundException e) {}
			}
			return null;
		}
	}
	
	/**
	 * Used before Honeycomb; it runs on the UI thread, so each navigation waits for the whole
	 * fetch.
	 */
	private class OverrideUrlClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			File cacheDir = StorageLocator.getCacheDir(Browser.this);
			if(cacheDir == null) {
				return false;
			}
			
			FetchResult result = fetchResource(cacheDir, url);
			if(result == null) {
				// On failure or redirect the WebView handles navigation itself.
				return false;
			}
			
			if(result.isFound()) {
				Browser.this.levelFileName = result.getInfo().getFileName();
				Browser.this.downloadedFilePath = result.getFile().getAbsolutePath();
				new AlertDialog.Builder(Browser.this)
					.setMessage(String.format(Browser.this.getString(R.string.browser_found_levels_text), Browser.this.levelFileName))
					.setPositiveButton(Browser.this.getString(R.string.yes_text), Browser.this.importListener)
					.setNegativeButton(Browser.this.getString(R.string.no_text), Browser.this.importListener)
					.show();
				
			} else {
				// Non-level responses are discarded and the URL is handed back to the WebView, so
				// such pages are fetched twice.
				result.getFile().delete();
				view.loadUrl(url);
			}
			// True tells the WebView not to navigate by itself for this URL.
			return true;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Build.VERSION.SDK is a string, hence the parse; older platforms get the light theme.
		if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB)
			setTheme(android.R.style.Theme_Light);
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);
 
    	String sdState = StorageLocator.getStorageState();
    	File filesDir = StorageLocator.getFilesDir(this, null);
		// "mounted_ro" gets its own read-only message; any other state or a missing files dir
		// shows the no-access message. Both paths end at exitListener with webView unset.
		if (!"mounted".equals(sdState) || filesDir == null) {
    		if("mounted_ro".equals(sdState)) {
    			new AlertDialog.Builder(this)
        		.setMessage(getString(R.string.browser_sdcard_readonly_text))
        		.setPositiveButton(getString(R.string.ok_text), exitListener)
        		.show();
    		} else {
    			new AlertDialog.Builder(this)
        		.setMessage(getString(R.string.browser_sdcard_noaccess_text))
        		.setPositiveButton(getString(R.string.ok_text), exitListener)
        		.show();
    		}
    	} else {
    		webView = (WebView) findViewById(R.id.webview);
    		webView.getSettings().setJavaScriptEnabled(true);
    		webView.getSettings().setBuiltInZoomControls(true);
    		webView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
					// A download start while an import question is pending is dropped.
					if(Browser.this.downloadedFilePath == null) {
						new DownloadTask().execute(url);
					}
				}
			});
    		if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
    			webView.setWebViewClient(new OverrideUrlClient());
    		} else {
    			webView.setWebViewClient(new InterceptClient());
    		}
    		// Asks for a URL as soon as the browser opens.
    		showOpenUrlDialog();
    	}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.browser_menu, menu);
		return true;
	}
	
	// Renames "download" attributes of <a> tags so such links are loaded through the WebView client
    private byte[] disableDownloadLinks(byte[] input, DownloadInfo info) throws IOException {
    	// Decodes with the response charset; if that charset is unsupported, UnicodeReader is
    	// built with null instead.
    	ByteArrayInputStream byteStream = new ByteArrayInputStream(input);
    	lib.io.text.charset.unicode.reader.UnicodeReader reader = null;
		try {
			reader = new lib.io.text.charset.unicode.reader.UnicodeReader(byteStream, info.getCharset());
		} catch (UnsupportedEncodingException e2) {
			reader = new lib.io.text.charset.unicode.reader.UnicodeReader(byteStream, null);
		}
    	BufferedReader breader = new BufferedReader(reader);
    	
    	StringBuilder strBuf = new StringBuilder(input.length);
    	int c;
    	while((c = breader.read()) != -1) {
    		strBuf.append((char)c);
    	}
    	breader.close();
    	reader.close();
    	byteStream.close();
    	
    	String strInput = strBuf.toString();
    	// Matches "<a", any number of name="value" pairs, then "download". Example: <a
    	// href="x.slc" download> has group 1 <a href="x.slc" and becomes <a href="x.slc"
    	// download-disabled>. Through (?i), "DOWNLOAD" is matched as well and replaced with the
    	// lowercase text.
    	String strOutput = strInput.replaceAll("(?i)(<a\\s*([^\"'<>]*=[\"'][^\"'<>]*[\"']\\s*)*)(download)", "$1download-disabled");
    	if(!strInput.equals(strOutput)) {
    		// getBytes uses the platform default charset, UTF-8 on Android, so the response
    		// charset is changed to match; unchanged pages keep their original bytes and charset.
    		info.setCharset("UTF-8");
    		input = strOutput.getBytes();
    	}
    	
		return input;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	this.finish();
	    	break;
	    case R.id.open_url_button:
	    	showOpenUrlDialog();
	    	break;
	    default:
	    	success = super.onOptionsItemSelected(item);
	    }
	    return success;
	}
	
	/**
	 * Each non-directory entry is written over the same unzippedFile and tested in turn; the first
	 * that parses as levels wins. Its name without folders becomes fileName, so "pack/set1.slc"
	 * gives "set1.slc" and replaces any extension loadLevelFile added to the old name. With no
	 * hit, false is returned and unzippedFile holds the last entry tried.
	 */
	private boolean extractLevelFromZip(File zipFile, File unzippedFile, DownloadInfo info) throws IOException {
		ZipInputStream zis = new ZipInputStream(
				new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			ZipEntry ze;
			int count;
			byte[] buffer = new byte[8192];
			while ((ze = zis.getNextEntry()) != null) {
				if(ze.isDirectory())
					continue;
				
				FileOutputStream fout = new FileOutputStream(unzippedFile);
				try {
					while ((count = zis.read(buffer)) != -1) {
						fout.write(buffer, 0, count);
					}
				} finally {
					fout.close();
				}
				
				if(loadLevelFile(unzippedFile, info)) {
					String fileName = ze.getName();
					int slash = fileName.lastIndexOf('/');
					if(slash != -1) {
						fileName = fileName.substring(slash + 1);
					}
					info.setFileName(fileName);
					return true;
				}
			}
		} finally {
			zis.close();
		}
		return false;
	}
	
	/**
	 * Tries the XML format first; when that throws or yields no levels, it retries as text in the
	 * preferred encoding, falling back to UTF-8 if that encoding is unsupported.
	 */
	private boolean loadLevelFile(File levelFile, DownloadInfo info) {
		boolean levelsFound = false;
		LevelCollection levelSet = new LevelCollection();
		try {
			levelSet.loadXmlFile(levelFile.getAbsolutePath());
			// Extensions are added only to names without a dot: ".slc" once the XML load returns
			// without an exception, ".xsb" after a text load.
			if(!info.hasExtension()) {
				info.appendExtension(".slc");
			}
			levelsFound = levelSet.size() > 0;
		} catch (IOException e1) {
		} catch (LevelException e1) {
		}
		
		if(!levelsFound) {
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				String encoding = prefs.getString("encoding", "UTF-8");
				try {
					levelSet.loadTextFile(levelFile.getAbsolutePath(), encoding);
				} catch (UnsupportedEncodingException e1) {
					levelSet.loadTextFile(levelFile.getAbsolutePath(), "UTF-8");
				}
				if(!info.hasExtension()) {
					info.appendExtension(".xsb");
				}
				levelsFound = levelSet.size() > 0;
			} catch (IOException e1) {
			}
		}
		
		return levelsFound;
	}
	
	private DownloadInfo downloadFile(String url, String filePath) throws IOException {
		DownloadInfo info = new DownloadInfo();
		
		URL downloadUrl = new URL(url);
		File downloadFile = new File(filePath);
		
		HttpURLConnection connection = (HttpURLConnection)downloadUrl.openConnection();
		// HttpURLConnection follows same-protocol redirects by itself, so a 3xx status reaches
		// isRedirect only when it does not follow one; error statuses make getInputStream throw
		// instead.
		InputStream in = connection.getInputStream();
		BufferedInputStream bin = new BufferedInputStream(in);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The whole body is buffered in memory before headers are read, since disableDownloadLinks
		// needs it as one array.
		byte[] buffer = new byte[50];
		int count;
		while ((count = bin.read(buffer, 0, buffer.length)) != -1) {
			out.write(buffer, 0, count);
		}
		byte[] data = out.toByteArray();
		
		info.setStatusCode(connection.getResponseCode());
		
		String fileName = null;
		try {
			javax.mail.internet.ContentDisposition contentDisposition = 
				new javax.mail.internet.ContentDisposition(connection.getHeaderField("Content-Disposition"));
			fileName = contentDisposition.getParameter("filename");
		} catch (javax.mail.internet.ParseException e) {
		}
		
		if(fileName != null) {
			// Keeps the part after the last slash or backslash: "dir\\a.slc" gives "a.slc". A name
			// ending in a separator becomes empty and then null, so the URL path is used instead.
			int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
			if(separator != -1) {
				fileName = fileName.substring(separator + 1);
			}
			if(fileName.length() == 0) {
				fileName = null;
			}
		}
		
		try {
			javax.mail.internet.ContentType contentType = 
				new javax.mail.internet.ContentType(connection.getContentType());
			info.setContentType(contentType.getBaseType());
			info.setCharset(contentType.getParameter("charset"));
		} catch (javax.mail.internet.ParseException e) {
		}
		
		if(fileName != null) {
			info.setFileName(fileName);
		} else {
			// Uses the last path segment, decoding only "%20": "/files/My%20Set.txt" gives "My
			// Set.txt". A path ending in "/" gives no name, and "Levels" is used.
			String path = downloadUrl.getPath();
			int slash = path.lastIndexOf('/');
			if(slash != -1 && slash + 1 < path.length()) {
				info.setFileName(path.substring(slash + 1).replace("%20", " "));
			} 
		}
		
		if(info.getFileName() == null) {
			info.setFileName("Levels");
		}
		
		// contains("html") covers both "text/html" and "application/xhtml+xml"; the rewrite
		// applies only below Android N.
		if(info.getContentType() != null && info.getContentType().contains("html")) {
			if(Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.N)
				data = disableDownloadLinks(data, info);
		}
		
		FileOutputStream fout = new FileOutputStream(downloadFile);
		fout.write(data);
		fout.close();
		
		bin.close();
		connection.disconnect();
		
		return info;
	}
	
	private FetchResult fetchResource(File cacheDir, String url) {
		FetchResult result = new FetchResult();
		// The cache name depends only on url.hashCode(). Two URLs with equal hashes share one
		// file, and onStop deletes every file starting with "url" but a pending import.
		File downloadFile = new File(cacheDir, "url" + url.hashCode() + ".dat");
		
		DownloadInfo info;
		try {
			info = downloadFile(url, downloadFile.getAbsolutePath());
			// A redirect body is not kept; returning null sends the caller down its fallback path.
			if(info.isRedirect()) {
				downloadFile.delete();
				return null;
			}

			// Only the exact type "application/zip" is unzipped; when no entry holds levels, the
			// zip file itself is passed to loadLevelFile.
			if(info.getContentType() != null && info.getContentType().equals("application/zip")){
				File unzippedFile = new File(cacheDir, "url" + url.hashCode() + ".unzipped.dat");
				if(extractLevelFromZip(downloadFile, unzippedFile, info)) {
					downloadFile = unzippedFile;
				}
			}
			result.setFound(loadLevelFile(downloadFile, info));
			
		} catch (IOException e2) {
			// Any I/O failure, including failure to parse the zip, removes the partial cache file
			// and gives null.
			downloadFile.delete();
			return null;
		}
		result.setInfo(info);
		result.setFile(downloadFile);
		return result;
	}
	
	private void showOpenUrlDialog() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The field starts with the last URL entered, which is saved before any scheme is added.
		final String lastUrl = prefs.getString("browser_last_url", "");
		
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		input.setText(lastUrl);
			
		new AlertDialog.Builder(this)
			.setTitle(R.string.browser_open_url_dialog_title_text)
			.setView(input)
			.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("browser_last_url", value);
					editor.commit();
					
					if(!value.startsWith("http")) {
						value = "http://" + value;
					}
					
					webView.loadUrl(value);
				}
			})
			.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {}
			})
			.show();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Removes cached "url" files when the activity stops, including bodies already served to
		// the WebView.
		File cacheDir = StorageLocator.getCacheDir(this);
		if(cacheDir != null) {
			File[] urlFiles = cacheDir.listFiles();
			if(urlFiles != null) {
				for(int i = 0; i < urlFiles.length; i++) {
					// A download still waiting for the import question is kept for its answer.
					if(urlFiles[i].getName().startsWith("url") && !urlFiles[i].getAbsolutePath().equals(downloadedFilePath)) {
						urlFiles[i].delete();
					}
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    // Back first walks the WebView history and only leaves the activity when there is none;
	    // webView is null after a storage error.
	    if((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        handled = true;
	    }
	    return handled || super.onKeyDown(keyCode, event);
	}
}
