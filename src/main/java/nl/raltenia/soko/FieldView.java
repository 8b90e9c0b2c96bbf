package nl.raltenia.soko;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import library.view.image.zoom.animation.easing.Easing;
import nl.raltenia.soko.direction.Board;
import nl.raltenia.soko.direction.Direction;
import nl.raltenia.soko.direction.Game;
import nl.raltenia.soko.direction.Level2;
import nl.raltenia.soko.direction.Player;
import nl.raltenia.soko.direction.Point;
import nl.raltenia.soko.direction.RotatedGame;
import nl.raltenia.soko.direction.RotatedLevel;
import nl.raltenia.soko.direction.SavedState;

/*	This view displays the field with all walls and pieces.
 *	animateMove animates the player to a new position */
public class FieldView extends View {
	
	private boolean animating;			//true while a move is being animated
	private Point animFrom;				//the original place the player starts to animate from
	private Point animTo;				//the place of the box that moves along with the player
	private int animDirection;			//the direction the player is animating to
	private long animStartTime;			//the time when the animation started
	private boolean hasAnimTo;			//should the piece at animTo be animated?
	
	private boolean dragging = false;
    protected Handler handler = new Handler();
    protected Runnable pendingLayout = null;
    protected float zoom;
    protected float maxZoom;
    protected float minZoom;
    protected final Matrix imageMatrix = new Matrix();
    protected final float[] matrixValues = new float[9];
	private GestureHandler gestureHandler = new GestureHandler();

    
	private Runnable animEndAction;		//action that runs at the end of the animation
	private Player solver;				//needed for reachable results and movement
	private Game game;					//the solver, possibly rotated
	private Level2 level;				//the solver's board, possibly rotated
	protected int viewWidth = -1;
	protected int viewHeight = -1;
	protected Matrix zoomMatrix = new Matrix();
	protected Matrix baseMatrix = new Matrix();
    protected final float density = getResources().getDisplayMetrics().density;

	
	private Drawable floorDrawable, goalDrawable, boxDrawable, playerDrawable, boxOnGoalDrawable, playerOnGoalDrawable, wallDrawables[], backgroundDrawable, highlightDrawable;
	private int skinBackgroundColor;
	
	private boolean selected=false;		//a box is selected
	private boolean selectedMoved=false;//whether the touch that made the selection has been released
	
	
	private Point selectedPos=null;		//the selected box's position
	private boolean reachable[][]=null;	//the positions the selected box can reach
	
	private boolean showPossibleMoves;
	
	private boolean autoRotateLevel;
	
	/* (non-javadoc).
	 * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
	 */
	public FieldView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setFocusable(true);
		
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
        	showPossibleMoves = preferences.getBoolean("show_possible_moves", true);
        	autoRotateLevel = preferences.getBoolean("auto_rotate_level", false);
        } else {
        	showPossibleMoves = true;
        	autoRotateLevel = false;
        }
        
		if(isInEditMode()) {
			level=new Board(1, 1);
		}
		
		gestureHandler.attach(getContext(), this);
		
	}
	
	/**
	 * Handles a click on a cell.
	 * Clicking a wall next to exactly one box counts as clicking that box.
	 * The selected box's reachable squares are cached for drawing.
	 * @param pos The clicked cell
	 */
	private void tryMove(Point pos) {
		if(!level.contains(pos)) {
			return;
		}
		// A wall cell counts as clicking a box only when exactly one of its four in-bounds
		// neighbours holds a box; with zero or several, pos stays on the wall and nothing further
		// matches.
		if(level.get(pos)==64) {
			int boxes=0;
			Point box=null;
			if(level.contains(pos.neighbor(Direction.UP)) && (level.get(pos.neighbor(Direction.UP)) & 0xc)!=0) {
				boxes++;
				box = pos.neighbor(Direction.UP);
			}
			if(level.contains(pos.neighbor(Direction.LEFT)) && (level.get(pos.neighbor(Direction.LEFT)) & 0xc)!=0) {
				boxes++;
				box = pos.neighbor(Direction.LEFT);
			}
			if(level.contains(pos.neighbor(Direction.RIGHT)) && (level.get(pos.neighbor(Direction.RIGHT)) & 0xc)!=0) {
				boxes++;
				box = pos.neighbor(Direction.RIGHT);
			}
			if(level.contains(pos.neighbor(Direction.DOWN)) && (level.get(pos.neighbor(Direction.DOWN)) & 0xc)!=0) {
				boxes++;
				box = pos.neighbor(Direction.DOWN);
			}
			if(boxes==1) {
				pos = box;
			}
		}
		// Remembers whether a selection existed before this click, so a box picked by clicking
		// straight from another box counts as already released.
		boolean wasSelected = selected;
		boolean tryNewFill=false;
		//if a tile is currently selected
		if(selected) {
			//if the selection is a box, try to move it to the clicked cell
			if((level.get(selectedPos)&0xc)!=0) {
				try {
					// The target must be a free floor or goal cell; a move started during an
					// animation is not played.
					if((level.get(pos)&0x33)!=0 && game.solve(selectedPos, pos, getOptimize())) {
						if(!animating)
							((Play)getContext()).playMoves();
					}
				} catch (CloneNotSupportedException ex) {
					throw new RuntimeException(ex);
				}
				//if the player clicked on another box, select new box
				if((level.get(pos)&0xc)!=0 && !pos.sameAs(selectedPos)) {
					tryNewFill=true;
				}
			}
			//unselect
			clearSelection();
			invalidate();
			if(!tryNewFill) {
				return;
			}
		}
		//if an empty square is selected, move to it:
		if((level.get(pos)&3)!=0 && game.canReach(pos)) {
			if(!animating)
				((Play)getContext()).playMoves();
		}
		
		//if a box is clicked, select it.
		if((level.get(pos)&0xc)!=0) {
			selected=true;
			selectedMoved=wasSelected;
			selectedPos=pos;
			
			//fill the reachable grid with the positions the box can reach.
			try {
				// The reachable grid is indexed [y][x] and must stay set whenever selected is
				// true, because onDraw reads it without a null check.
				reachable = game.getReachableCells(pos);
				invalidate();
				((Play)getContext()).onFieldChanged();
			} catch (CloneNotSupportedException ex) {
				throw new RuntimeException(ex);
			}
		}
		
	}


	/**
	 * Starts an animation of the player to a new place and moves the box if necessary.
	 * Does nothing if the level has no player.
	 * @param dir The direction in which the player is animating to.
	 * @param moveBox if set to true, a box is animated along with the player.
	 * @param pull if set to true, the box is taken on the side opposite to dir, else on the side of dir.
	 * @param endAction the action to run when the animation is completed.
	 */
	private void startAnimation(int dir, boolean moveBox, boolean pull, Runnable endAction) {
		this.animFrom=level.findPlayer();
		// Without a player there is nothing to animate, so animating stays false and endAction is
		// never run.
		if(animFrom == null) {
			return;
		}
		animating=true;
		if(moveBox) {
			// For a pull the box trails behind the player, on the cell opposite dir; for a push it
			// sits ahead, on the cell in dir.
			if(pull)
				this.animTo=animFrom.offset(Direction.opposite(dir), 1);
			else
				this.animTo=animFrom.offset(dir, 1);
		} else {
			this.animTo = null;
		}
		this.animDirection=dir;
		this.animStartTime=System.currentTimeMillis();
		this.hasAnimTo = moveBox;
		invalidate();
		// The end action is read in onDraw once the animation finishes, so it must be set before
		// that frame draws.
		this.animEndAction = endAction;
	}

    private Player.OptimizeMethod getOptimize() {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    	// Any value other than "moves", including a missing preference, optimises for pushes.
    	String optOptions = preferences.getString("optimize_method", "pushes");
		return optOptions.equals("moves")?Player.OptimizeMethod.MOVES:Player.OptimizeMethod.PUSHES;
    }
	
	/**
	 * Sets a new Level to display
	 * @param b The level to display
	 */
	private void setField(Level2 b) {
		this.level = b;
		this.selected = false;
		this.selectedMoved = false;
		this.selectedPos = null;
		this.reachable = null;
        // Clearing the selection here matters because reachable was sized for the old board and
        // would index out of range on a rotated one.
        setImageBitmapReset(true);
	}
	
	protected float getMatrixValue(Matrix matrix, int index) {
        // Reuses the shared matrixValues buffer, so the result must be read before the next call.
        matrix.getValues(matrixValues);
        return matrixValues[index];
    }
	
	/**
	 * Unselects a selected piece
	 */
	public void clearSelection() {
		this.selected = false;
		this.selectedMoved = false;
		this.selectedPos = null;
		this.reachable = null;
		
	}
	
	protected void setZoom(float s) {
        // During a pinch the scale gesture owns the zoom value and it is not overwritten.
        if (!gestureHandler.isScaleInProgress()) {
            this.zoom = s;
	    }
    }

    protected void translate(float x, float y) {
        zoomMatrix.postTranslate(x, y);
        invalidate();
    }

    protected void scaleAbout(float scale, float x, float y) {
        zoomMatrix.postScale(scale, scale, x, y);
        invalidate();
    }
	
	protected void animateZoom(final float scale, final float x, final float y, final float duration) {
        final long startTime = System.currentTimeMillis();
        // Linear ramp: from scale 1 to 2 over 50 ms the slope is 0.02 per ms, giving 1.5 after 25
        // ms.
        final float slope = (scale - getScale()) / duration;
        final float startScale = getScale();
        handler.post(new Runnable() {
           @Override
           public void run() {
                long now = System.currentTimeMillis();
                // Capping elapsed time at duration makes the last frame land exactly on the target
                // scale and end the loop.
                float currentMs = Math.min(duration, now - startTime);
                float target = startScale + slope * currentMs;
                zoomToPivot(target, x, y);
                if (currentMs < duration) {
                    handler.post(this);
                }
            }
        });
    }
	
	/**
	 * Sets the solver's board as level, rotated if auto rotation is on and the
	 * orientation of the board differs from the orientation of the view.
	 * @param w The width of the view
	 * @param h The height of the view
	 */
	protected void resetLayout(int w, int h) {
		final Board b = solver.getBoard();
		// Rotates only when view and board disagree in orientation; a square view or square board
		// is never rotated.
		boolean switchXY = autoRotateLevel && ((w>h && b.getWidth()<b.getHeight()) || (w<h && b.getWidth()>b.getHeight()));
		Game rotateGame;
		Level2 rotateLevel;
		if(switchXY) {
			rotateGame = new RotatedGame(solver);
			rotateLevel = new RotatedLevel(b);
		} else {
			rotateGame = solver;
			rotateLevel = b;
		}
		this.game = rotateGame;
		setField(rotateLevel);
	}

	
	/**
	 * Animates the player to a new position and optionally moves a box along.
	 * @param dir the direction the player should move to on the unrotated board
	 * @param moveBox if true, a box is animated along with the player.
	 * @param pull if true, the box is taken on the side opposite to dir, else on the side of dir.
	 * @param endAction the action to run at the end of the animation
	 */
	public void animateMove(int dir, final boolean moveBox, final boolean pull, final Runnable endAction) {
		//fix rotation
		if(game instanceof RotatedGame) dir = Direction.transform(dir, Board.Orientation.ROTATE90);
		startAnimation(dir, moveBox, pull, endAction);
	}
	
    protected void computeFitMatrix(Matrix matrix) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        // Each cell is laid out as 50 units before scaling.
        float w = level.getWidth() * 50;
        float h = level.getHeight() * 50;

        float widthScale = viewWidth / w;
        float heightScale = viewHeight / h;

        matrix.reset();
        // The scale never exceeds the screen density, so small levels are not blown up beyond 50
        // dp per cell; e.g. a 1080 px wide view, a 10-cell board and density 3 give min(2.16, 3) =
        // 2.16.
        float scale = Math.min(Math.min(widthScale, density), Math.min(heightScale, density));
        matrix.postScale(scale, scale);
        float dw = viewWidth - w * scale;
        float dh = viewHeight - h * scale;
        // Centres the fitted board by splitting the leftover space evenly on both sides.
        matrix.postTranslate(dw / 2.0f, dh / 2.0f);
    }
    
    protected void clampRect(RectF r, RectF offset) {
	  	int currentWidth = getWidth();
		int currentHeight = getHeight();
		
		// Offsets are zeroed on an axis where the board already fits entirely inside the view.
		if (r.top  >= 0 && r.bottom  <= currentHeight)
			offset.top  = 0;
		if (r.left >= 0 && r.right <= currentWidth)
			offset.left = 0;
		if (r.top  + offset.top  >= 0 && r.bottom > currentHeight)
			offset.top   = (int) -r.top;
		if (r.bottom + offset.top  <= currentHeight && r.top < 0)
			offset.top   = (int) (currentHeight - r.bottom);
		if (r.left + offset.left >= 0)
			offset.left  = (int) -r.left;
		if (r.right + offset.left <= currentWidth)
			offset.left = (int) (currentWidth - r.right);
    }
    
    protected void clampToBounds(boolean bounceX, boolean bounceY) {
    	if (level == null)
    		return;
    	
	  	RectF bounds = computeBoundsOffset(bounceX, bounceY);
	  	float deltaX = bounds.left;
	  	float deltaY = bounds.top;
	  	if (deltaX != 0 || deltaY != 0)
	  		translate(deltaX, deltaY);
    }
    
	protected float computeMaxZoom() {
	  float maxZoom;
	  if (level == null)
	    maxZoom =  1.0f;
	  else
	    maxZoom =  Math.max((float)(level.getWidth() * 50) / (float)(viewWidth), (float)(level.getHeight() * 50) / (float)(viewHeight)) * 2.0f * density;
	  return maxZoom;
	}
    
    protected float getScaleFrom(Matrix matrix) {
        return getMatrixValue(matrix, Matrix.MSCALE_X);
    }

	
	protected RectF computeBoundsOffset(boolean bounceX, boolean bounceY) {
	  	RectF bitmapRect;
		float deltaX = 0, deltaY = 0;
	  	
	  	// With no level the offset is empty, so callers translate by zero.
	  	if (level == null) {
	  		bitmapRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    	} else {
	    	bitmapRect = getBitmapRect();
		  	float height = bitmapRect.height();
		  	float width  = bitmapRect.width();
		  	
		  	if (bounceY) {
			  	int currentHeight = getHeight();
				// A board smaller than the view on this axis is centred; a larger one is pulled so
				// no gap shows at either edge.
				if (height < currentHeight) {
					deltaY = (currentHeight - height) / 2.0f - bitmapRect.top;
				} else if (bitmapRect.top > 0) {
					deltaY = -bitmapRect.top;
				} else if (bitmapRect.bottom < currentHeight) {
					deltaY = getHeight() - bitmapRect.bottom;
				} 
		  	}
		  	if (bounceX) {
			  	int currentWidth  = getWidth();
			  	if (width < currentWidth) {
					deltaX = (currentWidth - width) / 2.0f - bitmapRect.left;
			  	} else if (bitmapRect.left > 0) {
					deltaX = -bitmapRect.left;
			  	} else if (bitmapRect.right < currentWidth) {
					deltaX = currentWidth - bitmapRect.right;
			  	} 
		  	}
		  	
		  	// The result is an offset, not a rectangle: left and top carry the x and y correction,
		  	// right and bottom are unused.
		  	bitmapRect = new RectF(deltaX, deltaY, 0f, 0f);
		}

		return bitmapRect;
	}
	
	public void zoomToCenter(final float scale, final float duration) {
		animateZoom(scale, getWidth() / 2.0f, getHeight() / 2.0f, duration);
	}
	
    protected void zoomToPivot(float target, float pivotX, float pivotY) {
    	// Only the upper zoom bound is enforced here.
    	float newZoom = target > maxZoom ? maxZoom : target; 
    	final float currentScale = getScale();
    	// zoomMatrix is scaled relative to its current scale, so the target is turned into a
    	// factor, e.g. 1.5 when going from 2 to 3.
    	float deltaScale = newZoom / currentScale;
    	scaleAbout(deltaScale, pivotX, pivotY);

    	setZoom(getScale());

     	clampToBounds(true, true);
    }
    
    public void stopAnimation() {
		animating = false;
	
    }
    
    public void panBy(float x, float y) {
        panByClamped(x, y);
    }
    
    protected void animatePan(final float x, final float y, final float duration) {
    	final long startTime = System.currentTimeMillis();

    	handler.post(new Runnable() {
            float last_dX = 0.0f;
            float last_dY = 0.0f;

            @Override
            public void run() {
                long now = System.currentTimeMillis();

                float currentMs = Math.min(duration, now - startTime);
                // Easing yields the total distance covered so far, so only the difference from the
                // previous frame is applied.
                float dX = Easing.easeInOutSine(currentMs, 0.0f, x, duration);
                float dY = Easing.easeInOutSine(currentMs, 0.0f, y, duration);
                panByClamped(dX - last_dX, dY - last_dY);
                last_dX = dX;
                last_dY = dY;

                if (currentMs < duration) {
                    handler.post(this);
                } else {
                	// After the last frame any leftover overshoot is corrected so the board ends
                	// inside the view.
                	RectF bounds = computeBoundsOffset(true, true);
                	float deltaX = bounds.left; 
                	float deltaY = bounds.top;
                	
                	if (deltaX != 0.0f || deltaY != 0.0f)
                		panBy(deltaX, deltaY);
                }
            }
    	});
    }    
    
    protected void panByClamped(float x, float y) {
    	RectF bitmapRect = getBitmapRect();
    	RectF pendingBitmapRect = new RectF(x, y, 0, 0);
    	clampRect(bitmapRect, pendingBitmapRect);
    	translate(pendingBitmapRect.left, pendingBitmapRect.top);
    	clampToBounds(true, true);
    }

	
	protected RectF getBitmapRect() {
	    if (level == null) {
	    	// Callers that may run before a level is set must check for null.
	    	return null;
	    }
	    Matrix m = getImageViewMatrix();
	    RectF drawableRect = new RectF(0, 0, level.getWidth()*50, level.getHeight()*50);
	    m.mapRect(drawableRect);
	    return drawableRect;		
	}
	
    protected Matrix getImageViewMatrix() {
        // The fit matrix is applied first and the user zoom and pan after it.
        imageMatrix.set(baseMatrix);
        imageMatrix.postConcat(zoomMatrix);
        return imageMatrix;
	}

    public float getMaxZoom() {
        return maxZoom;
    }
    
    public float getScale() {
        return getScaleFrom(zoomMatrix);
    }
    
    public int getSkinBackgroundColor() {
    	return skinBackgroundColor;
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = getImageViewMatrix();
		
		Drawable background = getBackground();
		if(background != null) {
			background.draw(canvas);
		} else {
			//draw background
			backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
			backgroundDrawable.draw(canvas);
		}
		
		//get level
		Level2 level = this.level;
		int levelw=level.getWidth();
		int levelh=level.getHeight();
		
		//determine cellsize and start coordinates
		float corners[] = {
			level.getWidth()/2*50f, 
			level.getHeight()/2*50f, 
			level.getWidth()/2*50f+50f, 
			level.getHeight()/2*50f+50f
			};
		
		matrix.mapPoints(corners);
		int size = (int)(corners[2]-corners[0]);
		// A size of zero would collapse every cell and divide by zero when mapping touches.
		if(size == 0) size = 1;
		int startx = (int)corners[0]-level.getWidth()/2*size;
		int starty = (int)corners[1]-level.getHeight()/2*size;
		//for each x and y
		for(int y=0;y<levelh;y++) {
			for(int x=0;x<levelw;x++) {
				//determine what to draw (value)
				Drawable backgrounditem = null;
				Drawable frontitem = null;
				int value = level.get(x,y);

				int wallGroups;
				// Cell codes are single flags: 1 floor, 2 goal, 4 box, 8 box on goal, 16 player,
				// 32 player on goal, 64 wall.
				switch(value) {
					case 1:
						backgrounditem = floorDrawable;
						break;
					case 2:
						backgrounditem = goalDrawable;
						break;
					case 4:
						backgrounditem = floorDrawable;
						frontitem = boxDrawable;
						break;
					case 8:
						backgrounditem = goalDrawable;
						frontitem = boxOnGoalDrawable!=null?boxOnGoalDrawable:boxDrawable;
						break;
					case 16:
						backgrounditem = floorDrawable;
						frontitem = playerDrawable;
						break;
					case 32:
						backgrounditem = goalDrawable;
						frontitem = playerOnGoalDrawable!=null?playerOnGoalDrawable:playerDrawable;
						break;
					case 64:
						//determine its autotile nr
						wallGroups = 0;
						// Builds a 4-bit mask of wall neighbours (up 1, down 2, left 4, right 8)
						// to pick one of 16 wall tiles; e.g. walls above and to the right give 9.
						if(y>0 && level.get(x,y-1)==64) wallGroups|=0x01;
						if(y<levelh-1 && level.get(x,y+1)==64) wallGroups|=0x02;
						if(x>0 && level.get(x-1,y)==64) wallGroups|=0x04;
						if(x<levelw-1 && level.get(x+1,y)==64) wallGroups|=0x08;
						backgrounditem = wallDrawables[wallGroups];
	        			break;
					default: 
						backgrounditem = null;
						break;
				}
				int left = x*size+startx;
				int top = y*size+starty;
				int right = x*size+startx+size;
				int bottom = y*size+starty+size;
				
				//draw background at x,y
				if(backgrounditem != null) {
					backgrounditem.setBounds(left, top, right, bottom);
					backgrounditem.draw(canvas);
				}
				
				//draw front at x,y
				if(frontitem != null) {
					//if animating, dont draw if animating from/to here
					if(animating && ((animFrom!=null && animFrom.x==x && animFrom.y==y) || (animTo!=null && animTo.x==x && animTo.y==y))) {
						//do nothing
					} else {
						frontitem.setBounds(left, top, right, bottom);
						frontitem.draw(canvas);
					}
				}
				
				//draw free places in selection as transparant square
				if(selected && showPossibleMoves && reachable[y][x] && (level.get(x,y)&0xc)==0) {
					boxDrawable.setBounds(left, top, right, bottom);
					boxDrawable.setAlpha(0x80);
					boxDrawable.draw(canvas);
					boxDrawable.setAlpha(0xFF);
				}
				
				if(selected && (selectedPos.x==x && selectedPos.y==y)) {
					highlightDrawable.setBounds(left, top, right, bottom);
					highlightDrawable.draw(canvas);
				}
				
			}
		}
		if(animating) {
			// The offset shrinks from one cell to zero over 50 ms; e.g. with size 60, 25 ms in it
			// is 30 px.
			int anim = (int)(size-(System.currentTimeMillis()-animStartTime)/50f*size);
			if(anim < 0) {
				anim = 0;
				animating = false;
			}
			int animFromLeft = startx + animFrom.x*size; 
			int animFromTop = starty + animFrom.y*size;
			int animFromRight = startx + animFrom.x*size+size;
			int animFromBottom = starty + animFrom.y*size+size;
			
			//draw the player
			Drawable p = playerDrawable;
			// The goal variant is used only on the final frame, when the level already holds the
			// moved piece.
			if(!animating && playerOnGoalDrawable != null && (level.get(animFrom)&0x2a)!=0) p = playerOnGoalDrawable;
			if(animDirection==Direction.UP) {
				p.setBounds(
						animFromLeft, 
						animFromTop + anim, 
						animFromRight, 
						animFromBottom + anim);
			} else if(animDirection==Direction.DOWN) {
				p.setBounds(
						animFromLeft, 
						animFromTop - anim, 
						animFromRight, 
						animFromBottom - anim);
			} else if(animDirection==Direction.LEFT) {
				p.setBounds(
						animFromLeft + anim, 
						animFromTop, 
						animFromRight + anim, 
						animFromBottom);
			} else if(animDirection==Direction.RIGHT) {
				p.setBounds(
						animFromLeft - anim, 
						animFromTop, 
						animFromRight - anim, 
						animFromBottom);
			}
			
			
			p.draw(canvas);
			
			if(hasAnimTo) {
				int animToLeft = startx + animTo.x*size; 
				int animToTop = starty + animTo.y*size;
				int animToRight = startx + animTo.x*size+size;
				int animToBottom = starty + animTo.y*size+size;
				//draw the box
				Drawable b = boxDrawable;
				if(!animating && boxOnGoalDrawable != null && (level.get(animTo)&0x2a)!=0) b = boxOnGoalDrawable;
				if(animDirection==Direction.UP) {
					b.setBounds(
							animToLeft, 
							animToTop + anim, 
							animToRight, 
							animToBottom + anim);
				} else if(animDirection==Direction.DOWN) {
					b.setBounds(
							animToLeft, 
							animToTop - anim, 
							animToRight, 
							animToBottom - anim);
				} else if(animDirection==Direction.LEFT) {
					b.setBounds(
							animToLeft + anim, 
							animToTop, 
							animToRight + anim, 
							animToBottom);
				} else if(animDirection==Direction.RIGHT) {
					b.setBounds(
							animToLeft - anim, 
							animToTop, 
							animToRight - anim, 
							animToBottom);
				}
				
				b.draw(canvas);
			}
			
			// Runs once on the frame the animation ends, after the final positions are drawn.
			if(!animating && animEndAction != null) {
				animEndAction.run();
			}
			
			// Keeps requesting frames until the animation ends.
			if(animating) {
				postInvalidate();
			}
			
		}
		
		
	}

	/* (non-javadoc).
	 * @see android.view.View#onFinishInflate()
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		Skin skin = new Skin(getContext());
		skin.fallBackToDefault();
		floorDrawable = new BitmapDrawable(skin.getGroundBitmap());
		goalDrawable = new BitmapDrawable(skin.getStoreBitmap());
		boxDrawable = new BitmapDrawable(skin.getObjectBitmap());
		playerDrawable = new BitmapDrawable(skin.getMoverBitmap());
		Bitmap bitmap = skin.getObjectStoreBitmap();
		boxOnGoalDrawable = bitmap != null?new BitmapDrawable(bitmap):null;
		bitmap = skin.getMoverStoreBitmap();
		playerOnGoalDrawable = bitmap != null?new BitmapDrawable(bitmap):null;
		Bitmap[] wallBitmaps = skin.getWallBitmaps();
		// Exactly 16 wall tiles are expected, one for each neighbour mask.
		wallDrawables = new Drawable[16];
		for(int i=0;i<16;i++) 
			wallDrawables[i] = new BitmapDrawable(wallBitmaps[i]);
		skinBackgroundColor = skin.getBackgroundColor();
		backgroundDrawable = new ColorDrawable(skinBackgroundColor);
		
		highlightDrawable = new BitmapDrawable(skin.getSelectionBitmap());
	}

	
	/* (non-javadoc).
	 * @see android.view.KeyEvent.Callback#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		if(keycode==KeyEvent.KEYCODE_DPAD_UP) {
    		SavedState s = game.move(Direction.UP);
			if(s.isMoved()) {
				this.startAnimation(s.direction, s.pushed,false, ((Play)getContext()).afterMoveAction);
			}
			invalidate();
			((Play)getContext()).onFieldChanged();
			return true;
		} else if(keycode==KeyEvent.KEYCODE_DPAD_DOWN) {
    		SavedState s = game.move(Direction.DOWN);
			if(s.isMoved()) {
				this.startAnimation(s.direction, s.pushed,false,((Play)getContext()).afterMoveAction);
			}
			invalidate();
			((Play)getContext()).onFieldChanged();
			return true;
		} else if(keycode==KeyEvent.KEYCODE_DPAD_LEFT) {
    		SavedState s = game.move(Direction.LEFT);
			if(s.isMoved()) {
				this.startAnimation(s.direction, s.pushed,false,((Play)getContext()).afterMoveAction);
			}
			invalidate();
			((Play)getContext()).onFieldChanged();
			return true;
		} else if(keycode==KeyEvent.KEYCODE_DPAD_RIGHT) {
    		SavedState s = game.move(Direction.RIGHT);
			if(s.isMoved()) {
				this.startAnimation(s.direction, s.pushed,false,((Play)getContext()).afterMoveAction);
			}
			invalidate();
			((Play)getContext()).onFieldChanged();
			return true;
		}
		return super.onKeyDown(keycode, event);
	}
	
	
	/* (non-javadoc).
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

        viewWidth = right - left;
        viewHeight = bottom - top;

        // The pending reset is cleared before running so a reset that defers again is not lost.
        Runnable r = pendingLayout;
        if (r != null) {
        	pendingLayout = null;
            r.run();
        }

        if (level == null) {
    		return;
    	}
		computeFitMatrix(baseMatrix);
	}

	
	/* (non-javadoc).
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The zoom limits computed by the reset use the new size; onLayout only runs after this.
		viewWidth = w;
		viewHeight = h;
		resetLayout(w, h);
	}

	/* (non-javadoc).
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        gestureHandler.onScaleTouchEvent(event);

        boolean clickHandled = false;
        if (!gestureHandler.isScaleInProgress()) {
            clickHandled = gestureHandler.onGestureTouchEvent(event);
        }

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {

        	case MotionEvent.ACTION_UP:
				float scale = getScale();
				if (scale < 1.0f) {
					// Letting go while zoomed out below 1 springs back to the unzoomed scale over
					// 50 ms.
					zoomToCenter(1.0f, 50.0f);
				}   
        }
        
		if (gestureHandler.isScaleInProgress()) {
			dragging = true;
		} else {
			if (clickHandled) {
				dragging = true;
			}
			// Without a selection a tap acts on press; with one it acts on release, so a drag or
			// pinch can cancel it.
			if (!dragging && ((!selected && action == MotionEvent.ACTION_DOWN) || (selected && action == MotionEvent.ACTION_UP))) {
				// The release of the touch that made the selection is swallowed so it does not
				// immediately act on the board.
				if(selected && !selectedMoved) {
					selectedMoved = true;
				} else {
					//convert to field coordinates
					Matrix matrix = getImageViewMatrix();
					Level2 level = this.level;
					float corners[] = {
						level.getWidth()/2*50f, 
						level.getHeight()/2*50f, 
						level.getWidth()/2*50f+50f, 
						level.getHeight()/2*50f+50f
						};
			
					matrix.mapPoints(corners);
					int size = (int)(corners[2]-corners[0]);
					if(size == 0) size = 1;
					int startx = (int)corners[0]-level.getWidth()/2*size;
					int starty = (int)corners[1]-level.getHeight()/2*size;
					// Maps the touch back to a cell with the same origin and size that onDraw
					// used; e.g. startx 20, size 60 and touch x 150 give column 2.
					int x = (int)Math.floor((event.getX()-startx)/size);
					int y = (int)Math.floor((event.getY()-starty)/size);
					tryMove(new Point(x, y));
				}
				
				
			}
			if(action == MotionEvent.ACTION_UP) {
				dragging = false;
			}
		}
        return true;
	}
	
    public void setImageBitmapReset(final boolean reset) {
        setImageRotateBitmapReset(reset);
    }

    public void setImageRotateBitmapReset(final boolean reset) {
        int viewWidth = getWidth();
        // Before the first layout the width is zero, so the reset is deferred until onLayout runs
        // it.
        if (viewWidth <= 0) {
            pendingLayout = new Runnable() {
               @Override
               public void run() {
                   setImageBitmapReset(reset);
               }
            };
            return;
        }

        if (level != null) {
            computeFitMatrix(baseMatrix);
        } else {
            baseMatrix.reset();
        }

        if (reset) {
        	zoomMatrix.reset();
        }
        
        maxZoom = computeMaxZoom();
        // minZoom is always one third of maxZoom.
        minZoom = getMaxZoom() / 3.0f;
    }
	
	public void setPlayer(Player p) {
		this.solver = p;
		// The layout has to be rebuilt because the rotation choice depends on the new board's
		// shape.
		resetLayout(getWidth(), getHeight());
	}

	
}
