/*
 * Offers as its choices the names of all charsets available to the JVM, gathered each time the
 * dialog is built instead of being taken from the entries attribute. The names are shown as
 * single-choice rows through ChoiceAdapter. Picking a row stores that name as the value, tells the
 * change listener, and closes the dialog.
 */
package nl.raltenia.soko;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.nio.charset.Charset;
import java.util.SortedMap;

public class EncodingListPreference extends ListPreference {
    Context context;
    /**
     * Filled in onPrepareDialogBuilder and read by ChoiceAdapter, so the adapter only works once
     * the dialog has been prepared.
     */
    String[] charsetNames;

    public EncodingListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    private class ChoiceAdapter extends BaseAdapter {

        public ChoiceAdapter(Context context) {

        }

        @Override
        public int getCount() {
            // Reads the outer array, which is null until onPrepareDialogBuilder has run.
            return charsetNames.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {           
        	// Inflates a row only when there is no recycled view to reuse.
        	if(convertView == null) {
        		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
            }

            CheckedTextView textview = (CheckedTextView)convertView.findViewById(android.R.id.text1);
            textview.setText(charsetNames[position]);

            return convertView;
        }

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Comes back as a sorted map, so the names appear in the dialog in sorted order.
        SortedMap<String, Charset> charsets = Charset.availableCharsets();
        charsetNames = new String[charsets.size()];
        charsetNames = charsets.keySet().toArray(charsetNames);
        ChoiceAdapter adapter = new ChoiceAdapter(context);
        // Stays -1, meaning no row is checked, when the current value matches no available name,
        // for example when no value has been set yet.
        int index = -1;
        for(int i = 0; i < charsetNames.length; i++) {
            if(charsetNames[i].equals(getValue()))
                index = i;
        }
        builder.setSingleChoiceItems(adapter, index, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// The value is stored before callChangeListener, whose return value is not used.
            	setValue(charsetNames[which]);               
                callChangeListener(getValue());
                EncodingListPreference.this.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                dialog.dismiss();
            }
        });
        // The positive button is removed, because choosing a row already closes the dialog.
        builder.setPositiveButton(null, null);
    }

}
