/*
 * Turns a table of square ids and estate shares into a touchable, animated board. The calls run in
 * a fixed order: InitGridBaseView sizes the bitmap cache, defineGrid builds the squares, and
 * refreshGridPositions turns shares into pixel rectangles on every usable size change. Only after
 * layout do the load methods attach cached bitmaps by square id, since they scale to the square's
 * size. Touches reach the game's press, drag and release hooks only while the view is initialised,
 * not animating and uncovered. Animations mark squares with start and end shifts and step them on
 * the main looper; at the last frame all squares go home, and the game either takes another step
 * or makes its move, which ends with message 0 to the activity handler.
 */
package uk.co.zalnovik.fireballUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A board view made of a grid of squares. The grid is given in estate units and laid out to the
 * view's size; squares carry bitmaps that are decoded once per image and size; touches go to the
 * game as pointer press, drag and release; animations move marked squares frame by frame on the
 * UI thread and then hand over to the game.
 */
public abstract class GridBaseView3 extends View {

	/**
	 * Indexed [row][col]. The column pass of refreshGridPositions takes its column count from row
	 * 0 and reads every row at each column, so the layout treats the grid as a rectangle.
	 */
	public GridSquareBase[][] gridDefinition = null;
	/** Every square whose id is not -1, row by row. */
	public GridSquareBase[] importantSquares = null;
	/**
	 * Width share of each cell, the same shape as the id table; a cell's width is its share over
	 * the sum of its row's shares.
	 */
	private short[][] mEstateX;
	/**
	 * Height share of each cell; a cell's height is its share over the sum of its column's shares.
	 */
	private short[][] mEstateY;

	/**
	 * Sized by getMaxBitmaps in InitGridBaseView. Only the first mBitmapCount entries are filled,
	 * and every square image id is an index into this array or -1.
	 */
	public Bitmap[] mBitmapArray = null;
	/** Resource, width, height and config of each entry of mBitmapArray. */
	private int[][] mBitmapKeys;
	/**
	 * Next free slot; mBitmapArray and mBitmapKeys are filled in step up to this count.
	 */
	private int mBitmapCount = 0;
	public Bitmap mBitmapBackground = null;
	public Bitmap mBitmapBackground2 = null;
	public Bitmap mBitmapForeground = null;
	public boolean mRotate90Degrees = false;

	public Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/** Input is taken only while this is 0 (nothing shown over the board). */
	public int viewAccessMode = 0;
	/**
	 * Receives message 0 when an animation ends with the move made; when null, that notice is not
	 * sent.
	 */
	public Handler mActivityHandler = null;

	public int mHighlightedID = -1;
	public boolean mPieceSelected = false;
	public boolean mHasFocus = false;
	public short m_selectionPctX;
	public short m_selectionPctY;

	public int mControlWidth = 0;
	public int mControlHeight = 0;
	public boolean mViewInitialised = false;
	public boolean mKeepSelectionAfterPointerPress = false;
	public boolean mTouchBooleanOnConsume = false;
	public boolean mTopLevelDealsWithEndAnimation = false;

	/**
	 * Runs animation frames on the main looper, so nextAnimationFrame never races touch handling
	 * or drawing.
	 */
	private final Handler mAnimationHandler = new Handler(Looper.getMainLooper());
	/**
	 * True from startAnimation until clearAllDraggingAndAnimation or handlerCleanUp; while set,
	 * onTouchEvent drops every touch.
	 */
	private boolean mAnimating = false;
	/**
	 * Set only by a press the view accepted. Moves and releases reach the game only while it is
	 * set, so a drag begun before an animation or overlay cannot finish afterwards.
	 */
	private boolean mPointerDown = false;
	private int mAnimationFrame;
	private int mAnimationFrames;
	private int mAnimationFrameTime;
	/** The square of a setupAnimation_Auto animation, or null for setupAnimation_Multi. */
	private GridSquareBase mAutoSquare;
	private float mAngleFrom;
	private float mAngleTo;

	/**
	 * One Runnable is reused for every frame, so removeCallbacks with it drops whichever frame is
	 * queued.
	 */
	private final Runnable mAnimationStep = new Runnable() {
		public void run() {
			nextAnimationFrame();
		}
	};

	public GridBaseView3(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridBaseView3(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract int gameSpecificDragFunction(short x, short y);

	public abstract int gameSpecificFinishDrag(short x, short y);

	/** Queues the next step of a move's animation; false when there is none. */
	public abstract boolean gameSpecificGetNextAnimation();

	public abstract boolean gameSpecificIsLegalDragTarget(int squareID);

	public abstract boolean gameSpecificMakeMove(boolean smallMove);

	public abstract boolean getIgnoreSelectedPieceForHighlights();

	public abstract int getMaxBitmaps();

	public abstract boolean getRenderHighlights();

	public abstract boolean getRenderHighlightsAlways();

	public abstract boolean getRenderHighlightsLast();

	public abstract boolean getRenderHighlightsOnAnim();

	public abstract boolean isGameOver();

	public abstract void onSizeChangedSpecific(int width, int height);

	public abstract void postAnimationRefreshBoardState(boolean isHint);

	public abstract void postRefreshGridPositionsSpecific(int width, int height);

	public abstract void refreshBoardState(boolean allowAnimation);

	public abstract boolean selectPieceFromPointer(short x, short y);

	/** Moves every animated square's floater to the shift (x, y) with the given rotation. */
	public abstract void setDragShift(int x, int y, float rotation, boolean scaling);

	/** Moves one animated square's floater to the shift (x, y). */
	public abstract void setDragShift_Single(GridSquareBase square, int x, int y, boolean scaling);

	public abstract void cleanUpGridBaseView();

	/**
	 * Resets the count, so earlier cache entries are no longer found; this must run before any
	 * load method, because loadBitmap indexes both arrays.
	 */
	public void InitGridBaseView(Handler activityHandler) {
		mActivityHandler = activityHandler;
		mBitmapArray = new Bitmap[getMaxBitmaps()];
		mBitmapKeys = new int[getMaxBitmaps()][];
		mBitmapCount = 0;
	}

	/** Builds the grid: ids[row][col] names each square (-1 for none), estates give its share. */
	public void defineGrid(short[][] ids, short[][] estateX, short[][] estateY) {
		mEstateX = estateX;
		mEstateY = estateY;
		gridDefinition = new GridSquareBase[ids.length][];
		// The first pass counts the squares with an id, so importantSquares can be sized exactly
		// before the second pass fills it.
		int important = 0;
		for (int row = 0; row < ids.length; row++) {
			gridDefinition[row] = new GridSquareBase[ids[row].length];
			for (int col = 0; col < ids[row].length; col++) {
				gridDefinition[row][col] = new GridSquareBase(ids[row][col]);
				if (ids[row][col] != -1)
					important++;
			}
		}
		importantSquares = new GridSquareBase[important];
		important = 0;
		// Filled in row order; when an id is repeated, getSquare always finds the first such
		// square.
		for (GridSquareBase[] row : gridDefinition)
			for (GridSquareBase square : row)
				if (square.id != -1)
					importantSquares[important++] = square;
	}

	/**
	 * Linear search. It returns null for an unknown id or -1, and the load and animation methods
	 * use the result without a null check, so callers must pass ids that exist in the grid.
	 */
	public GridSquareBase getSquare(int id) {
		for (GridSquareBase square : importantSquares)
			if (square.id == id)
				return square;
		return null;
	}

	/** Lays the grid out over width x height pixels, each cell taking its estate's share. */
	public void refreshGridPositions(int width, int height) {
		mControlWidth = width;
		mControlHeight = height;
		// Each position is derived from the sum of the shares before the cell, not from added
		// rounded sizes, so rounding never accumulates. With shares 1, 2, 1 and width 100, posX is
		// 0, 25, 75 and sizeX is 25, 50, 25. With shares 1, 1, 1 and width 10, the cells are 3
		// wide at 0, 3 and 6, leaving the last pixel uncovered. A row whose shares sum to 0 would
		// divide by zero.
		for (int row = 0; row < gridDefinition.length; row++) {
			int total = 0;
			for (short estate : mEstateX[row])
				total += estate;
			int before = 0;
			for (int col = 0; col < gridDefinition[row].length; col++) {
				GridSquareBase square = gridDefinition[row][col];
				square.posX = (short) (before * width / total);
				square.sizeX = (short) (mEstateX[row][col] * width / total);
				before += mEstateX[row][col];
			}
		}
		// Same scheme down each column, using height and that column's sum of mEstateY.
		for (int col = 0; col < gridDefinition[0].length; col++) {
			int total = 0;
			for (short[] estates : mEstateY)
				total += estates[col];
			int before = 0;
			for (int row = 0; row < gridDefinition.length; row++) {
				GridSquareBase square = gridDefinition[row][col];
				square.posY = (short) (before * height / total);
				square.sizeY = (short) (mEstateY[row][col] * height / total);
				before += mEstateY[row][col];
			}
		}
		// The subclass hooks run only after every square has its new rectangle.
		postRefreshGridPositionsSpecific(width, height);
		onSizeChangedSpecific(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Layout happens only once mViewInitialised is set and never for a zero width or height,
		// which would give every square a zero size.
		if (mViewInitialised && w > 0 && h > 0)
			refreshGridPositions(w, h);
	}

	/** Clears what a square keeps only for one drawing pass. */
	public void clearGridSquareTempData() {
		if (importantSquares == null)
			return;
		for (GridSquareBase square : importantSquares)
			square.needsRendering = false;
	}

	/** Index in mBitmapArray of the resource scaled to width x height, decoded when first asked. */
	private int loadBitmap(int resID, int width, int height, Bitmap.Config config) {
		// Returns -1 for no image, for a square not laid out yet, and when the cache is full.
		// Callers store the result directly as an image id, where -1 means nothing is drawn.
		if (resID == -1 || width <= 0 || height <= 0)
			return -1;
		// A hit needs the same resource, width, height and config ordinal, so one image used at
		// two square sizes takes two slots.
		for (int i = 0; i < mBitmapCount; i++) {
			int[] key = mBitmapKeys[i];
			if (key[0] == resID && key[1] == width && key[2] == height && key[3] == config.ordinal())
				return i;
		}
		if (mBitmapCount == mBitmapArray.length)
			return -1;
		// The resource is decoded at its own size, then scaled with filtering to exactly the
		// square's size.
		Bitmap decoded = BitmapFactory.decodeResource(getResources(), resID);
		Bitmap bitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
		// When the scaled bitmap has a different config, a copy in the requested config replaces
		// it; if the copy comes back null, the scaled bitmap is kept as it is.
		if (bitmap.getConfig() != config) {
			Bitmap converted = bitmap.copy(config, false);
			if (converted != null)
				bitmap = converted;
		}
		mBitmapArray[mBitmapCount] = bitmap;
		mBitmapKeys[mBitmapCount] = new int[] {resID, width, height, config.ordinal()};
		// Returns the slot just filled, then advances the count.
		return mBitmapCount++;
	}

	/** Puts the piece typeID on the square with the image resID (-1: the square is emptied). */
	public void loadFloaterImage(int id, int resID, short typeID, Bitmap.Config config) {
		GridSquareBase square = getSquare(id);
		// The bitmap is scaled to the square's size as of the last layout.
		square.floaterImageID = loadBitmap(resID, square.sizeX, square.sizeY, config);
		square.floaterTypeID = typeID;
	}

	public void loadExtraImage(int id, int resID, Bitmap.Config config) {
		GridSquareBase square = getSquare(id);
		// This class never sets extraSizeX and extraSizeY. Until something else sets them they are
		// 0, and loadBitmap returns -1.
		square.extraImageID = loadBitmap(resID, square.extraSizeX, square.extraSizeY, config);
	}

	public void loadHighlightImage(int id, int resID) {
		GridSquareBase square = getSquare(id);
		// Highlights are always kept as ARGB_8888, whatever config the other images use.
		square.highlightImageID = loadBitmap(resID, square.sizeX, square.sizeY, Bitmap.Config.ARGB_8888);
	}

	public void clearAllBitmaps() {
		if (mBitmapArray != null) {
			// Every filled slot is recycled and its key dropped, so a later load decodes again.
			for (int i = 0; i < mBitmapCount; i++) {
				mBitmapArray[i].recycle();
				mBitmapArray[i] = null;
				mBitmapKeys[i] = null;
			}
		}
		mBitmapCount = 0;
		// Squares are reset to -1 so none keeps an index into a freed or reused slot.
		if (importantSquares != null) {
			for (GridSquareBase square : importantSquares) {
				square.baseImageID = -1;
				square.floaterImageID = -1;
				square.extraImageID = -1;
				square.highlightImageID = -1;
				square.overlayImageID = -1;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When the view is not initialised, is animating or is covered, the touch is swallowed and
		// any press in progress is forgotten.
		if (!mViewInitialised || gridDefinition == null || mAnimating || viewAccessMode != 0) {
			mPointerDown = false;
			return true;
		}
		// Coordinates are cut to whole pixels as short, the type the game hooks take.
		short x = (short) event.getX();
		short y = (short) event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mPointerDown = true;
			selectPieceFromPointer(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPointerDown)
				gameSpecificDragFunction(x, y);
			break;
		case MotionEvent.ACTION_UP:
			if (mPointerDown)
				gameSpecificFinishDrag(x, y);
			mPointerDown = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mPointerDown = false;
			break;
		}
		// Always claims the event, so the view keeps getting the rest of the gesture.
		return true;
	}

	/** The square will move from its place to the place of the square toID. */
	public void setBeingAnimated_FromTo(int fromID, int toID) {
		GridSquareBase to = getSquare(toID);
		// The target is the other square's top-left corner.
		setBeingAnimated_FromToXY(fromID, to.posX, to.posY);
	}

	/** The square will move from its place to (x, y). */
	public void setBeingAnimated_FromToXY(int id, int x, int y) {
		GridSquareBase square = getSquare(id);
		square.beingAnimated = true;
		square.animFromX = 0;
		square.animFromY = 0;
		// Shifts are relative to the square's own corner: a square at (40, 0) sent to (100, 0)
		// animates from shift 0 to 60.
		square.animToX = x - square.posX;
		square.animToY = y - square.posY;
	}

	/** The square will move from (x, y) to its place. */
	public void setBeingAnimated_FromToXY_Reverse(int id, int x, int y) {
		GridSquareBase square = getSquare(id);
		square.beingAnimated = true;
		square.animFromX = x - square.posX;
		square.animFromY = y - square.posY;
		square.animToX = 0;
		square.animToY = 0;
		// The floater is placed at the start point at once, so it is already there before the
		// first frame runs.
		square.floaterShiftX = (short) square.animFromX;
		square.floaterShiftY = (short) square.animFromY;
	}

	/** Moves every marked square along its path in the given number of frames. */
	public void setupAnimation_Multi(int frames, int msPerFrame) {
		// A null auto square makes nextAnimationFrame move each marked square separately.
		mAutoSquare = null;
		startAnimation(frames, msPerFrame);
	}

	/** Moves the square fromID to the place of toID, turning it from angleFrom to angleTo. */
	public void setupAnimation_Auto(int fromID, int toID, float angleFrom, float angleTo, int frames, int msPerFrame) {
		setBeingAnimated_FromTo(fromID, toID);
		mAutoSquare = getSquare(fromID);
		mAngleFrom = angleFrom;
		mAngleTo = angleTo;
		// The starting angle is set before the first frame so the piece does not jump.
		mAutoSquare.floaterRotation = angleFrom;
		startAnimation(frames, msPerFrame);
	}

	private void startAnimation(int frames, int msPerFrame) {
		mAnimationFrame = 0;
		// At least one frame, so the part fraction never divides by zero; 0 frames becomes a
		// single step straight to the end.
		mAnimationFrames = Math.max(1, frames);
		mAnimationFrameTime = msPerFrame;
		mAnimating = true;
		mPointerDown = false;
		// A restart cancels any queued frame, so two frame chains never run together.
		mAnimationHandler.removeCallbacks(mAnimationStep);
		// The first step comes one frame time later, since the starting pose is already set.
		mAnimationHandler.postDelayed(mAnimationStep, msPerFrame);
		invalidate();
	}

	private static int between(int from, int to, float part) {
		// Rounds to the nearest pixel: from 0 to 60 at part 0.25 gives 15.
		return from + Math.round((to - from) * part);
	}

	private void nextAnimationFrame() {
		mAnimationFrame++;
		// The part fraction runs 1/n to 1, so the last frame lands exactly on the target: with 4
		// frames, 0.25, 0.5, 0.75, 1.0.
		float part = (float) mAnimationFrame / mAnimationFrames;
		if (mAutoSquare != null) {
			// A single setDragShift call carries the shift and an angle changing linearly from
			// mAngleFrom to mAngleTo.
			setDragShift(between(mAutoSquare.animFromX, mAutoSquare.animToX, part),
					between(mAutoSquare.animFromY, mAutoSquare.animToY, part),
					mAngleFrom + (mAngleTo - mAngleFrom) * part, false);
		} else {
			for (GridSquareBase square : importantSquares)
				if (square.beingAnimated)
					setDragShift_Single(square, between(square.animFromX, square.animToX, part),
							between(square.animFromY, square.animToY, part), false);
		}
		// Frames keep re-posting themselves until the last one.
		if (mAnimationFrame < mAnimationFrames) {
			mAnimationHandler.postDelayed(mAnimationStep, mAnimationFrameTime);
			return;
		}

		// The squares go home; the game then queues its next step or makes the move.
		clearAllDraggingAndAnimation();
		// A true result ends this chain without making the move.
		if (gameSpecificGetNextAnimation())
			return;
		// Only when no step is left: the move is made, the board refreshed and redrawn, and the
		// activity told with message 0.
		gameSpecificMakeMove(false);
		postAnimationRefreshBoardState(false);
		invalidate();
		if (mActivityHandler != null)
			mActivityHandler.sendMessage(mActivityHandler.obtainMessage(0));
	}

	/** Stops any animation and puts every square back in its place. */
	public void clearAllDraggingAndAnimation() {
		// Dropping the queued frame stops an animation midway without making its move.
		mAnimationHandler.removeCallbacks(mAnimationStep);
		mAnimating = false;
		mAutoSquare = null;
		if (importantSquares == null)
			return;
		for (GridSquareBase square : importantSquares) {
			square.beingAnimated = false;
			square.forceRenderLast = false;
			square.floaterShiftX = 0;
			square.floaterShiftY = 0;
			square.floaterRotation = 0;
			square.scaleX = 1.0f;
			square.scaleY = 1.0f;
		}
		invalidate();
	}

	/** Drops the frames still queued on the UI thread's handler. */
	public void handlerCleanUp() {
		// Removes only what was posted through mAnimationHandler, not the main looper's other
		// work; unlike clearAllDraggingAndAnimation, it leaves the squares' shifts as they are.
		mAnimationHandler.removeCallbacksAndMessages(null);
		mAnimating = false;
	}
}
