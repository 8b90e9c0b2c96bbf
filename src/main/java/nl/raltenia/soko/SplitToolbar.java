/*
 * A platform Toolbar whose context has the theme's action bar theme layered on, and which
 * stretches its action menu across the whole width instead of packing it at the end.
 */
package nl.raltenia.soko;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.Toolbar;

/**
 * A Toolbar that uses the theme's action bar theme and forces its ActionMenuView to fill the full width.
 * 
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SplitToolbar extends Toolbar {
	public SplitToolbar(Context context) {
		super(themedContext(context));
	}

	public SplitToolbar(Context context, AttributeSet attrs) {
		super(themedContext(context), attrs);
	}

	public SplitToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(themedContext(context), attrs, defStyle);
	}

	private static Context themedContext(Context context) {
		TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarTheme });
		// Gives 0 when the theme sets no action bar theme, and the context is then used unchanged;
		// the TypedArray must be recycled after the read.
		int resId = styledAttributes.getResourceId(0, 0);
		styledAttributes.recycle();
		if(resId != 0) {
			context = new ContextThemeWrapper(context, resId);
		}
		return context;
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		if(child instanceof ActionMenuView) {
			// Alters the caller's params in place before the superclass stores them.
			params.width = LayoutParams.MATCH_PARENT;
		}
		super.addView(child, params);
	}
}
