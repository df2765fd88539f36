/*
 * Holds one square's state as public fields that GridBaseView3 writes directly. defineGrid sets
 * id, refreshGridPositions sets place and size, and the load methods set image ids. The animation
 * code sets shifts, rotation, scale and the animation range, and clearAllDraggingAndAnimation
 * resets them.
 */
package uk.co.zalnovik.fireballUI;

/**
 * One square of a GridBaseView3 board: its place and size in view pixels and the bitmaps drawn on
 * it. Image ids index the view's mBitmapArray; -1 is no image.
 */
public class GridSquareBase {
	public short id;

	public short posX;
	public short posY;
	public short sizeX;
	public short sizeY;

	public int baseImageID = -1;
	public int baseAlpha = 255;

	/** The piece on the square and what it is (a card id for a card game); -1 when empty. */
	public int floaterImageID = -1;
	public short floaterTypeID = -1;
	public int floaterAlpha = 255;
	/**
	 * Pixel offset from posX and posY at which the floater is drawn; 0 when the floater is at
	 * rest.
	 */
	public short floaterShiftX;
	public short floaterShiftY;
	public float floaterRotation;
	public float floaterRotation_Fixed;
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;

	/** A second image drawn over the floater, extraShiftX/Y in from its corner. */
	public int extraImageID = -1;
	public int extraAlpha = 255;
	public short extraSizeX;
	public short extraSizeY;
	public short extraShiftX;
	public short extraShiftY;

	public int highlightImageID = -1;

	public int overlayImageID = -1;
	public int overlayAlpha = 255;

	public boolean beingAnimated;
	public boolean forceRenderLast;
	/**
	 * Cleared on every important square by clearGridSquareTempData.
	 */
	public boolean needsRendering;

	/** The floater's shift at the start and at the end of the running animation. */
	public int animFromX;
	public int animFromY;
	public int animToX;
	public int animToY;

	public GridSquareBase(short id) {
		this.id = id;
	}
}
