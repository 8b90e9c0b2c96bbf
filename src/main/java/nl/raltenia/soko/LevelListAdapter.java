/*
 * Supplies the rows of a level list, filling each row from the Level at the same position in the
 * collection: a miniature of its board, its title and author through format strings, its one-based
 * number and a solved marker.
 */
package nl.raltenia.soko;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import nl.raltenia.soko.direction.Board;
import nl.raltenia.soko.direction.Level;
import nl.raltenia.soko.direction.LevelCollection;

/**
 * This Adapter extends ArrayAdapter and provides consistent views for
 * the level select list throughout the entire application.
 * 
 */
public class LevelListAdapter extends ArrayAdapter<Level> {

	private int layoutResId;

	public LevelListAdapter(Context context, int resource, LevelCollection levels) {
		super(context, resource, levels);
		// Kept so that rows are inflated from the same layout that was passed to the superclass.
		this.layoutResId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates with attachToRoot false, because the list adds the row to parent itself.
			view = inflater.inflate(layoutResId, parent, false);
		} else {
			view = convertView;
		}

		Level level = getItem(position);
		
		if(level != null) {
			MiniatureFieldView icon = (MiniatureFieldView) view.findViewById(R.id.icon);
			TextView toptext = (TextView) view.findViewById(R.id.toptext);
			TextView bottomtext = (TextView) view.findViewById(R.id.bottomtext);
			TextView levelnumber = (TextView) view.findViewById(R.id.levelnumber);
			TextView solvedtext = (TextView) view.findViewById(R.id.solvedtext);
			
			// Each widget is looked up and filled only if the row layout has it, so layouts
			// without some of these ids still work.
			if(icon != null) {
		        Board field = level.getBoard();
				icon.setField(field);
			}
			if(toptext != null) {
		        String title = level.getTitle();
		        if(title != null) {
		        	toptext.setText(String.format(getContext().getString(R.string.level_name_text), title));
		        } else {
		        	// Rows are reused, so a missing title or author must clear the text left from
		        	// another level.
		        	toptext.setText("");
		        }
    		}
    		if(bottomtext != null) {
    			String author = level.getAuthor();
    			if(author != null) {
    				bottomtext.setText(String.format(getContext().getString(R.string.author_name_text), author));
    			} else {
    				bottomtext.setText("");
    			}
    		}
    		if(levelnumber != null) {
    			// Positions start at zero, so the first row shows 1.
    			levelnumber.setText(String.format("%d", position + 1));
    		}
    		if(solvedtext != null) {
    			if(level.isSolved()) {
    				solvedtext.setText(getContext().getString(R.string.solved_text));
    			} else {
    				solvedtext.setText("");
    			}
    		}
		}
		
		return view;
	}

}
