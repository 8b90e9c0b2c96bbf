package nl.raltenia.soko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.io.IOException;
import java.io.InputStream;

import nl.raltenia.soko.direction.Board;
import nl.raltenia.soko.direction.LevelCollection;
import nl.raltenia.soko.direction.LevelException;

/**
 * A ListPreference that offers the built-in skins together with the valid installed skins, and shows a preview of
 * each skin in its dialog.
 * 
 */
public class SkinListPreference extends ListPreference {

	/** The context used to inflate the preview items */
	Context context;

	public SkinListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Generate a list of entries that represents both the default skins and the installed valid skins.
	 * 
	 * @return A list of skin names.
	 */
	@Override
	public CharSequence[] getEntryValues() {
		// The built-in keys always come first, so an index below values.length is a built-in skin
		// and the installed skins follow in listSkins order.
		final Context context = getContext();
		final String[] values = context.getResources().getStringArray(R.array.preferences_skin_entry_key_array);
		int len = values.length;
		// Invalid skins are nulled out rather than removed so the second pass can skip them; len
		// counts only valid ones, e.g. 3 built-ins and 2 of 4 installed skins valid gives 5.
		Skin[] newlist = Skin.listSkins(context);
		for(int i = 0; i < newlist.length; i++) {
			if(newlist[i].isValid()) {
				len++;
			} else {
				newlist[i] = null;
			}
		}
		String[] list = new String[len];
		System.arraycopy(values, 0, list, 0, values.length);
		int k = 0;
		for(int i = values.length; i < list.length; i++) {
			// Skips the nulled invalid skins; it cannot run past the end because exactly len minus
			// values.length entries are non-null.
			while(newlist[k] == null) {
				k++;
			}
			list[i] = newlist[k].getSkinName();
			k++;
		}
		return list;
	}

	String[] entryValues;

	/**
	 * Fills the dialog with the skin previews and selects the current value.
	 * 
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Stored in a field because the adapter and the click listener index into the same array;
		// both must see the list built here.
		entryValues = (String[]) getEntryValues();

		PreviewAdapter adapter = new PreviewAdapter(context);

		// Falls back to the first entry when the stored value matches none, for example after a
		// skin was removed.
		int selectedValue = 0;
		for(int i = 0; i < entryValues.length; i++)
			if(entryValues[i].equals(getValue()))
				selectedValue = i;

		builder.setSingleChoiceItems(adapter, selectedValue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setValue(entryValues[which]);
				// Passing BUTTON_NEUTRAL to the preference's own onClick records the choice as
				// made, since the dialog is closed on the item click without a positive button.
				SkinListPreference.this.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
				dialog.dismiss();
			}
		});
		// Removes the OK button; picking an item commits at once.
		builder.setPositiveButton(null, null);
	}

	/**
	 * This adapter is responsible for generating the views for the skin preview dialog of this
	 * Skin chooser.<br>
	 * It creates or reuses a preference_skin_item resource, passes the level data to the
	 * SimpleFieldView and sets its skinId.
	 * 
	 * 
	 */
	private class PreviewAdapter extends BaseAdapter {

		private Board fieldData;

		/**
		 * Loads the preview level once per dialog; every row shows that same board in a different
		 * skin.
		 */
		public PreviewAdapter(Context context) {
			LevelCollection collection = new LevelCollection();
			// The preview level is loaded from the raw resources.
			final InputStream inf = context.getResources().openRawResource(R.raw.skinpreview);

			try {
				collection.loadXml(inf);
				fieldData = collection.get(0).getBoard();
			} catch(LevelException e) {
				throw new RuntimeException(e);
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * The number of different skins is available at SkinListPreference.this.entryValues.
		 */
		@Override
		public int getCount() {
			return entryValues.length;
		}

		/**
		 * Only the skinId is needed for getItem.
		 */
		@Override
		public Object getItem(int position) {
			return entryValues[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.preference_skin_item, parent, false);
			} else {
				view = convertView;
			}
			SimpleFieldView levelView = (SimpleFieldView) view.findViewById(R.id.simplefieldview);
			levelView.setField(fieldData);
			levelView.setSkinId((String) getItem(position));

			// Recomputed per row so reused views get their check mark reset when the value
			// changes.
			int active = 0;
			for(int i = 0; i < entryValues.length; i++)
				if(entryValues[i].equals(getValue()))
					active = i;

			CheckedTextView label = (CheckedTextView) view.findViewById(android.R.id.text1);
			label.setChecked(position == active);

			return view;
		}

	}

}
