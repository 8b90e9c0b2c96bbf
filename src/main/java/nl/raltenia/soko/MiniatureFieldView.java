/*
 * Draws a scaled-down picture of a Board in which each cell becomes a solid square. Square colors
 * come from the skin and are read once in onFinishInflate. setField supplies the board and
 * schedules a redraw when the board changes. onDraw picks the largest whole-pixel square size that
 * fits both dimensions and centers the grid.
 */
package nl.raltenia.soko;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import nl.raltenia.soko.direction.Board;

/**
 * This class provides a miniature view on the play field.
 */
public class MiniatureFieldView extends View {

	/**
	 * The paints are created in onFinishInflate from the skin colors.
	 */
	private Board board;Paint floorPaint;
	Paint goalPaint;
	Paint boxPaint;
	Paint playerPaint;
	Paint wallPaint;

	public MiniatureFieldView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// In edit mode a 1 by 1 board is set, so onDraw has a board to read.
		if (isInEditMode()) {
			board = new Board(1, 1);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int field_x = board.getWidth();
		int field_y = board.getHeight();

		// An empty board draws nothing; this also avoids dividing by zero below.
		if (field_x == 0 || field_y == 0) {
			return;
		}

		// Cell size in pixels. For example, a 200x150 view with a 20x10 board gives min(10, 15) =
		// 10. The size is floored at 1, so very large boards still draw and spill past the view.
		int factor = Math.min(getWidth() / field_x, getHeight() / field_y);

		if (factor < 1) {
			factor = 1;
		}

		// Leftover space is split evenly to center the grid. With the numbers above, offset_x =
		// (200 - 200) / 2 = 0 and offset_y = (150 - 100) / 2 = 25.
		int offset_x = (getWidth() - factor * field_x) / 2;
		int offset_y = (getHeight() - factor * field_y) / 2;

		for (int y = 0; y < field_y; y++) {
			for (int x = 0; x < field_x; x++) {
				int type = board.get(x, y);

				Paint paint = null;

				// Values 4 and 8 both draw with the box paint, and 16 and 32 with the player
				// paint; any other value gets no paint and its cell is left undrawn.
				switch (type) {
					case 1:
						paint = floorPaint;
						break;
					case 2:
						paint = goalPaint;
						break;
					case 4:
						paint = boxPaint;
						break;
					case 8:
						paint = boxPaint;
						break;
					case 16:
						paint = playerPaint;
						break;
					case 32:
						paint = playerPaint;
						break;
					case 64:
						paint = wallPaint;
						break;
				}

				int left = x * factor + offset_x;
				int top = y * factor + offset_y;
				int right = x * factor + offset_x + factor;
				int bottom = y * factor + offset_y + factor;

				if (paint != null) {
					canvas.drawRect(left, top, right, bottom, paint);
				}
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		final Skin skin = new Skin(getContext());
	
		skin.fallBackToDefault();
		
		floorPaint = new Paint();
		goalPaint = new Paint();
		boxPaint = new Paint();
		playerPaint = new Paint();
		wallPaint = new Paint();

		// Colors are copied into the paints once here; later skin changes do not reach them.
		floorPaint.setColor(skin.getGroundColor());
		goalPaint.setColor(skin.getStoreColor());
		boxPaint.setColor(skin.getObjectColor());
		playerPaint.setColor(skin.getMoverColor());
		wallPaint.setColor(skin.getWallColor());

	}

	public void setField(Board board) {
		// invalidate only schedules a redraw, so the assignment after it is already in place when
		// onDraw runs. Passing the same board again does not redraw.
		if (this.board != board) {
			invalidate();
		}

		this.board = board;
	}

}
