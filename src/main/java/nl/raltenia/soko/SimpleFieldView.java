/*
 * Draws a scaled-down, read-only board for level previews, with tiles taken from a skin.
 * onFinishInflate, or setSkinId later, loads the skin's bitmaps into drawables, and setField
 * supplies the board that onDraw renders. onDraw fits square cells into the view, centres the
 * grid, paints the ground or goal tile first and the box or mover on top, and picks each wall tile
 * from a 4-bit mask of neighbouring walls.
 */
package nl.raltenia.soko;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import nl.raltenia.soko.direction.Board;

/**
 * Simplified view for displaying board states for level preview.
 */
public class SimpleFieldView extends View {
	private Board field;
	private Drawable emptyDrawable;
	private Drawable goalDrawable;
	private Drawable crateDrawable;
	private Drawable moverDrawable;
	/**
	 * Indexed by the 4-bit neighbour mask, so it holds 16 tiles.
	 */
	private Drawable[] wallDrawables;
	private Drawable backgroundDrawable;
	private String skinId;

	public SimpleFieldView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor a 1x1 board stands in so onDraw has something to draw.
		if (isInEditMode()) {
			field = new Board(1, 1);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A background set on the view takes precedence; otherwise the skin's background colour
		// fills the view.
		Drawable bg = getBackground();
		if (bg != null) {
			bg.draw(canvas);
		} else {
			backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
			backgroundDrawable.draw(canvas);
		}
		int width = field.getWidth();
		int height = field.getHeight();
		// Cells stay square and the grid is centred. A 300x200 view with a 10x5 board gives size
		// min(30, 40) = 30, xDelta (300 - 300) / 2 = 0 and yDelta (200 - 150) / 2 = 25.
		int size = Math.min(getWidth() / width, getHeight() / height);
		int xDelta = (getWidth() - size * width) / 2;
		int yDelta = (getHeight() - size * height) / 2;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				Drawable back = null;
				Drawable front = null;
				// Each code draws a ground or goal tile, with a box or mover on top where needed.
				// Any code not listed leaves the cell undrawn.
				switch (field.get(j, i)) {
				case 1:
					back = emptyDrawable;
					break;
				case 2:
					back = goalDrawable;
					break;
				case 4:
					back = emptyDrawable;
					front = crateDrawable;
					break;
				case 8:
					back = goalDrawable;
					front = crateDrawable;
					break;
				case 16:
					back = emptyDrawable;
					front = moverDrawable;
					break;
				case 32:
					back = goalDrawable;
					front = moverDrawable;
					break;
				case 64:
					// pick the wall tile by which neighbours are walls too
					int mask = 0;
					if ((i > 0) && (field.get(j, i - 1) == 64))
						mask |= 1;
					if ((i < height - 1)
							&& (field.get(j, i + 1) == 64))
						mask |= 2;
					if ((j > 0) && (field.get(j - 1, i) == 64))
						mask |= 4;
					if ((j < width - 1)
							&& (field.get(j + 1, i) == 64))
						mask |= 8;
					// Bit 1 is the wall above, 2 below, 4 left and 8 right. A wall with walls
					// above and to the right gives 1 | 8 = 9, so wallDrawables[9] is used.
					back = wallDrawables[mask];
					break;
				}
				int left = j * size + xDelta;
				int top = i * size + yDelta;
				int right = j * size + xDelta + size;
				int bottom = i * size + yDelta + size;
				if (back != null) {
					back.setBounds(left, top, right, bottom);
					back.draw(canvas);
				}
				if (front != null) {
					front.setBounds(left, top, right, bottom);
					front.draw(canvas);
				}
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// skinId may still be null at inflation; fallBackToDefault lets the skin supply default
		// bitmaps in that case.
		Skin skin = new Skin(skinId, getContext());
		skin.fallBackToDefault();
		emptyDrawable = new BitmapDrawable(skin.getGroundBitmap());
		goalDrawable = new BitmapDrawable(skin.getStoreBitmap());
		crateDrawable = new BitmapDrawable(skin.getObjectBitmap());
		moverDrawable = new BitmapDrawable(skin.getMoverBitmap());
		Bitmap[] wallBitmaps = skin.getWallBitmaps();
		// One drawable per mask value, 0 to 15, taken from the skin's wall bitmaps in the same
		// order.
		wallDrawables = new Drawable[16];
		for (int i = 0; i < 16; i++) {
			wallDrawables[i] = new BitmapDrawable(wallBitmaps[i]);
		}
		backgroundDrawable = new ColorDrawable(skin.getBackgroundColor());
	}

	/**
	 * Setup board for display.
	 * 
	 * @param field
	 *            new board to display
	 */
	public void setField(Board field) {
		this.field = field;
	}

	/**
	 * Sets the skin to be used.
	 * 
	 * @param skinId
	 *            skin identifier
	 */
	public void setSkinId(String skinId) {
		this.skinId = skinId;
		// Reloading through onFinishInflate rebuilds every drawable from the new skin. The view is
		// not invalidated here.
		onFinishInflate();
	}
}
