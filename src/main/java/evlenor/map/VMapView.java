/*
 * Draws a tile map that pans and zooms through drag, pinch, double tap and zoom buttons, and
 * places child views at geographic points. The view keeps one geographic point,
 * mCurrentCentralLatLon, pinned at one pixel, mCurrentTargetToZoom. degToPix and pixToDeg convert
 * between lat/lon and pixels around that pair. Gestures change either the anchor pixel (panning)
 * or the zoom level, and TaskToMove animates both through a Handler. Drawing needs the tile
 * manager that arrives from binding VDataService in onAttachedToWindow; until it connects,
 * conversions return null and dispatchDraw draws nothing. dispatchDraw builds the tile grid with
 * getTileNumListToDraw and fetches bitmaps with getTiles. It composes them into one off-screen
 * bitmap of a swapped pair, patching missing tiles with a placeholder and the previous frame, then
 * draws overlays and children on top.
 */
package evlenor.map;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import evlenor.depboard.R;

/**
 * A ViewGroup whose children are positioned by lat/lon through VMapView.LayoutParams rather than
 * by ordinary layout rules, and whose own drawing is the tile map beneath them.
 */
public class VMapView extends ViewGroup
{
	/**
	 * Callbacks for a single registered listener. Loading counts are sent only when they change.
	 * Move notifications come from double tap, pinch start and drag, and zoom notifications come
	 * from the zoom buttons.
	 */
	public interface OnEventListener
	{
		public void onLoadingValueChanged(
			final int pCurrentValue,
			final int pMaxValue
		);
	
		public void onMapMoveByUser ();
		
		public void onMapZoomByUser (
			final boolean pZoomIn
		);
	}
		
    /**
     * Per-child placement: geoPoint is {lat, lon}, alignment picks which point of the child's box
     * sits on that geographic point, and the offsets shift the box by whole pixels after
     * alignment.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams
    {	
        /**
         * The nine alignment values follow a keypad grid, with rows top, center and bottom and
         * columns left, center and right, so 5 is the middle; a value outside 1 to 9 matches no
         * case in layout, leaving the child's top-left on the point.
         */
        public static final int CENTER        = 5;
        
        public static final int TOP_LEFT      = 1,   TOP_CENTER     =  2, TOP_RIGHT = 3;
        public static final int CENTER_LEFT   = 4,   CENTER_RIGHT   =  6;
        public static final int BOTTOM_LEFT   = 7,   BOTTOM_CENTER   =  8, BOTTOM_RIGHT = 9;

        public double[] geoPoint = new double[2];
        public int alignment;
        public int offsetX = 0;
        public int offsetY = 0;
       
        public LayoutParams (
        	final Context c, 
        	final AttributeSet attrs
    	)
        {
            super(c,attrs);
            geoPoint[0] = 0.0;
            geoPoint[1] = 0.0;
            // Children inflated from XML start at lat 0, lon 0 and hang above that point by their
            // bottom center until code sets geoPoint.
            alignment = BOTTOM_CENTER;
        }
       
        public LayoutParams (
        	final int width, 
        	final int height, 
        	final double[] geoPoint,
        	final int alignment, 
        	final int offsetX, 
        	final int offsetY
    	)
        {
            super (width, height);
            // The caller's array is stored by reference, so later writes to it move the child on
            // the next layout pass; a null array leaves the default {0, 0}.
            if (geoPoint != null)
            	this.geoPoint = geoPoint;
            else{
            	this.geoPoint[0] = 0;
            	this.geoPoint[1] = 0;
            }
            this.alignment = alignment;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        public LayoutParams (
        	final ViewGroup.LayoutParams source
    	)
        {
            // Conversion from generic params keeps only width and height: geoPoint stays {0, 0}
            // and alignment stays 0, which no layout case handles, so the child's top-left is put
            // on the point without padding.
            super(source);
        }
    }
    
    /**
     * Animates the center lat/lon and zoom level linearly from MoveParams' start to its target. A
     * Handler reposts a fresh runnable every mPeriod ms until mMaxStep steps have run. The Handler
     * is created with the thread that builds the view, so steps run on that thread's looper.
     */
    private class TaskToMove
    {
    	private class RunnableToMove implements Runnable
    	{
    		@Override
    		public void run() 
    		{
    			// The counter is raised before the test, so steps 1 to mMaxStep-1 add one
    			// increment and the last step snaps to the exact target, discarding rounding
    			// drift. With the defaults, mMaxStep is 4, and a zoom from 10 to 11 passes through
    			// 10.25, 10.5, 10.75 and then exactly 11.
    			mCurrentStepToMove++;
    			
    			if (mCurrentStepToMove < mMaxStep){
    				mLatLonZoom[0] += mStep[0];
    				mLatLonZoom[1] += mStep[1];
    				mLatLonZoom[2] += mZoomStep;
    			}
    			else{
    				mLatLonZoom[0] = mMoveParams.mLatLonTarget[0];
    				mLatLonZoom[1] = mMoveParams.mLatLonTarget[1];
    				mLatLonZoom[2] = mMoveParams.mZoomLevelTarget;
    			}
    			
    			// Values are copied into the existing center array. When the move target is that
    			// same array, as the zoom buttons arrange, the increments are zero and only the
    			// zoom changes.
    			mCurrentCentralLatLon[0] = mLatLonZoom[0];
    			mCurrentCentralLatLon[1] = mLatLonZoom[1];
    			// setZoomLevel clamps the value, re-pins the bounding box and triggers layout and
    			// redraw, so each animation step produces a new frame.
    			setZoomLevel(mLatLonZoom[2]);
    			
    			// This runnable has already run, so the reference is dropped; cancel() then has
    			// nothing stale to remove, and post() installs the next one.
    			mRunnable = null;

    			if (mCurrentStepToMove < mMaxStep){
    				post ();
    			}
    			else
    				mOnZoomListener.mCurrentFutureZoomLevel = -1;
    		}
    	}
    	
    	private int mCurrentStepToMove;
    	private int mMaxStep;
    	private double[] mLatLonZoom;
    	private double[] mStep;
    	private double mZoomStep;
    	private MoveParams mMoveParams;
    	private Handler mHandler = new Handler();
    	private RunnableToMove mRunnable = null;
    	
    	/**
    	 * A new runnable per step keeps mRunnable pointing at the one callback still queued, which
    	 * is what cancel() removes.
    	 */
    	private void post ()
    	{
    		mRunnable = new RunnableToMove();
    		mHandler.postDelayed(mRunnable, mMoveParams.mPeriod);
    	}
    	
    	/**
    	 * Stopping leaves the view wherever the last executed step put it; no snap to the target
    	 * happens.
    	 */
    	private void cancel ()
    	{
    		if (mRunnable != null){
				mHandler.removeCallbacks(mRunnable);
				mRunnable = null;
			}
    	}
    	
    	/**
    	 * Starts a move from the MoveParams values. The start point is copied into mLatLonZoom so
    	 * that later in-place writes to the center array do not change the interpolation base.
    	 */
    	private void execute (
    		final MoveParams pMoveParams
		)
    	{
    		mMoveParams = pMoveParams;
    		
    			// Holds the interpolated {lat, lon, zoom} between steps.
    			mLatLonZoom = new double[3];
    			// Init position
    		mLatLonZoom[0] = mMoveParams.mLatLonInit[0];
    		mLatLonZoom[1] = mMoveParams.mLatLonInit[1];
    		mLatLonZoom[2] = mMoveParams.mZoomLevelInit;
    		
    		// Integer division of the long fields: 200 / 50 gives 4 steps. If mDuration were below
    		// mPeriod this gives 0, the step sizes become infinite or NaN, but they are never
    		// added because the first run goes straight to the snap branch.
    		mMaxStep = (int) Math.floor(mMoveParams.mDuration/mMoveParams.mPeriod);
    		mCurrentStepToMove = 0;
    		
    		mStep = new double[2];
    		
    		// Each lat/lon increment is the total offset divided by the step count; for example,
    		// 0.04 degrees over 4 steps gives 0.01 degrees per step.
    		mStep[0] = mMoveParams.mLatLonTarget[0]-mMoveParams.mLatLonInit[0];
    		mStep[1] = mMoveParams.mLatLonTarget[1]-mMoveParams.mLatLonInit[1];
    		
    		mStep[0] /= mMaxStep;
    		mStep[1] /= mMaxStep;
    		
    		// Compute step to zoom
    		mZoomStep = (mMoveParams.mZoomLevelTarget-mMoveParams.mZoomLevelInit)/mMaxStep;
    		
			// Any animation already queued is removed before the new one is posted, so two moves
			// never interleave their steps.
			cancel();
			
    		post();
    	}
    }
       
    /**
     * One animation request. The init array is the live center array at request time and is not
     * copied here; TaskToMove.execute copies its values.
     */
    private static class MoveParams
    {
    	private double[] mLatLonInit;			// Initial center position
    	private double[] mLatLonTarget;		  	// Target center position
    	private double   mZoomLevelInit;		// Initial zoom level
    	private double   mZoomLevelTarget;	 	// Target zoom level
    	private long mDuration = 200;		  	// Duration of the translation (in ms)
    	private long mPeriod = 50;			   	// period between each step (in ms)
    }
    
    /**
     * Geographic bounds in degrees. The no-argument form covers the whole world: longitude -180 to
     * 180 and latitude -90 to 90.
     */
    public static class BBox
    {
    	double mLeftLon;
    	double mBottomLat;
    	double mRightLon;
    	double mTopLat;
    	
    	public BBox ()
    	{
    		reset ();
    	}
    	
    	public BBox (
    		double pLeftLon, 
    		double pBottomLat, 
    		double pRightLon,
    		double pTopLat
		)
    	{
    		mLeftLon = pLeftLon;
    		mBottomLat = pBottomLat;
    		mRightLon = pRightLon;
    		mTopLat = pTopLat;
    	}
    	
    	public double[] getCenterLatLon ()
    	{
    		// Arithmetic midpoint of the degree values, returned as {lat, lon}; for example,
    		// latitudes -10 and 30 give 10. It is not the midpoint in projected tile space.
    		double[] lLatLon = {(mBottomLat + mTopLat)/2.0, 
    							(mLeftLon + mRightLon)/2.0};
    		return lLatLon;
    	}
    	
		public void reset ()
    	{
    		mLeftLon = -180.0;
    		mBottomLat = -90.0;
    		mRightLon = 180.0;
    		mTopLat = 90.0;
    	}
		
		/**
		 * Exact double comparison of all four edges with no tolerance; any non-BBox argument,
		 * including null, yields false.
		 */
		public boolean equals (
			final Object pObject
		)
		{
			boolean lIsEqual = false;
			
			if (pObject instanceof BBox){
				final BBox lBBox = (BBox) pObject;
				if (mLeftLon == lBBox.mLeftLon &&
					mBottomLat == lBBox.mBottomLat &&
					mRightLon == lBBox.mRightLon &&
					mTopLat == lBBox.mTopLat)
				{
					lIsEqual = true;
				}
			}
			
			return lIsEqual;
		}
    }
    
    /**
     * Handles taps for overlays and double taps for zooming; the drag and pinch paths are in
     * onTouchEvent and VOnScaleGestureListener.
     */
    private class VGestureListener
    extends GestureDetector.SimpleOnGestureListener
    {
        @Override
		public boolean onSingleTapConfirmed(
			final MotionEvent pEvent
		)
        {
        	boolean lIsTaken = false;
        	
        	final PointF lPosition = new PointF(
        		pEvent.getX(), 
        		pEvent.getY()
    		);
        	// Overlays are offered the tap in list order, and the first one that returns true
        	// stops the walk, so earlier overlays win over later ones.
        	final Iterator<VOverlay> lIt = mOverlays.iterator();
        	while (lIt.hasNext() && lIsTaken == false){
        		lIsTaken = lIt.next().onTap(
        			lPosition,
        			VMapView.this
    			);
        	}
        	
        	// A tap that no overlay takes shows the zoom buttons instead.
        	if (lIsTaken == false && mZoomButtonsControler != null)
        		mZoomButtonsControler.setVisible(true);
        	
            return lIsTaken;
        }
        
        @Override
		public boolean onDoubleTap(
			final MotionEvent pEvent
		)
        {
        	// The tapped pixel becomes both the zoom anchor and, through pixToDeg, the target
        	// lat/lon. The map therefore zooms around the finger without panning.
        	final double[] lFuturTarget = {pEvent.getX(),pEvent.getY()};
        	final double[] lFuturLatLon = pixToDeg(lFuturTarget);
        	// One whole level up, dropping the fraction: 12.4 becomes 13, and 12 becomes 13.
        	final double lFuturZoomLevel = Math.floor(getZoomLevel() + 1);
        	
        	// setTargetToZoom inside moveTo re-anchors at the tap pixel, which makes the current
        	// center equal lFuturLatLon, so the animation changes only the zoom.
        	moveTo (
				lFuturLatLon, 
				lFuturZoomLevel,
				lFuturTarget
			);

        	if (mZoomButtonsControler != null)
        		mZoomButtonsControler.setVisible(true);
        	
        	if (mListener != null)
        		mListener.onMapMoveByUser();
        	
            return true;
        }
    }
    
    /**
     * One grid cell: the tile to fetch and the screen pixel of its top-left corner.
     */
    public class TileNumAndPixPos
    {
    	VMTileManager.TileNumber tileNumber;
    	double[] pixPos;
    }
    
	/**
	 * Pinch handling: movement of the focal point pans the map, and the scale factor changes the
	 * zoom, anchored at the focal point so the spot between the fingers stays under them.
	 */
	private class VOnScaleGestureListener
	implements ScaleGestureDetector.OnScaleGestureListener
	{
		double[] mLastFocus = {-1,-1};
		
		@Override
		public boolean onScale(final ScaleGestureDetector pDetector) 
		{
			// Pan by how far the focal point moved since the previous event. onScaleBegin seeds
			// mLastFocus so the first delta starts from the gesture's own start.
			final double[] lDistance = {0, 0};
			lDistance[0] = pDetector.getFocusX()-mLastFocus[0];
			lDistance[1] = pDetector.getFocusY()-mLastFocus[1];   
			
			move(lDistance);
			mLastFocus[0] = pDetector.getFocusX();
			mLastFocus[1] = pDetector.getFocusY();
			
			/*
			 * - android.view.ScaleGestureDetector.getFocusX ()
  				- Return the X coordinate of the current gesture's focal point
  				
				- android.view.ScaleGestureDetector.getFocusY ()
  				- Return the Y coordinate of the current gesture's focal point

			 */
			final double[] lFuturTarget = {pDetector.getFocusX(),pDetector.getFocusY()};
    		
			// Re-anchoring here, after the pan and before the zoom change, makes the zoom scale
			// around the current focal pixel.
			setTargetToZoom(lFuturTarget);
			
			double lFuturZoomLevel = getZoomLevel();
			// A scale factor becomes zoom levels through log base 2: a factor of 2 adds 1 level,
			// and 0.5 removes 1.
			lFuturZoomLevel = lFuturZoomLevel + Math.log(pDetector.getScaleFactor())/sLog2;
    		
    		setZoomLevel (lFuturZoomLevel);
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector pDetector) 
		{
			mLastFocus[0] = pDetector.getFocusX();
			mLastFocus[1] = pDetector.getFocusY();
			
			if (mListener != null)
        		mListener.onMapMoveByUser();
			
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector pDetector) 
		{ 
			
		}
	}
	
    /**
     * Zoom button handling: each press animates to the next whole level around the view center.
     */
    private class VOnZoomListener
        implements ZoomButtonsController.OnZoomListener
    {
    	/**
    	 * -1 means no button zoom is in flight. Otherwise this holds the target of the running
    	 * animation, so quick repeated presses step from that target instead of from a
    	 * half-animated level.
    	 */
    	private double mCurrentFutureZoomLevel = -1;
    	
    	@Override
    	public void onVisibilityChanged(
    		final boolean pIsVisible
		)
		{
			
		}
    	
		@Override
    	public void onZoom(
    		final boolean pZoomIn
		)
		{
			// Read before stopMove(), which resets the field to -1.
			double lZoomLevel = mCurrentFutureZoomLevel != -1 ? mCurrentFutureZoomLevel : getZoomLevel();
    		
			stopMove();
    		
    		// The view center, computed in doubles so odd sizes keep the half pixel: a width of
    		// 481 gives 240.5.
    		final double[] lFuturTarget = {getWidth(),getHeight()};
    		lFuturTarget[0] /= 2;
    		lFuturTarget[1] /= 2;
    		
    		setTargetToZoom(lFuturTarget);
    		
    		// Zooming in floors after adding 1, and zooming out ceils before subtracting 1, so a
    		// fractional level snaps to the nearest whole level in the pressed direction. From
    		// 12.3, in gives 13 and out gives 12; from 12, out gives 11.
    		if(pZoomIn)
    			mCurrentFutureZoomLevel = Math.floor(lZoomLevel + 1);
    		else
    			mCurrentFutureZoomLevel = Math.ceil(lZoomLevel) - 1;
    		
    		// The target is the center array itself, so TaskToMove computes zero lat/lon steps and
    		// animates zoom only.
    		moveTo (
				mCurrentCentralLatLon,
    			mCurrentFutureZoomLevel
    		);
    		
    		if(mListener != null)
    			mListener.onMapZoomByUser(pZoomIn);
		}
    }
    
	/**
	 * Fractional zoom. The integer part picks the tile level used in the coordinate math, and the
	 * whole value goes into the map's scale.
	 */
	private double mCurrentZoomLevel = 18.0;
	/**
	 * {lat, lon} shown at pixel mCurrentTargetToZoom. It is the view center only when the anchor
	 * is at the center.
	 */
	private double[] mCurrentCentralLatLon = {43.6003617,1.4522982};
	/**
	 * Anchor pixel for mCurrentCentralLatLon. Panning shifts this pixel while the lat/lon stays
	 * fixed, and zooming scales around it.
	 */
	private double[] mCurrentTargetToZoom = {0,0};
    /**
     * Position of pointer 0 at the previous touch event, the base for drag deltas; the flag below
     * is cleared when pointer 0 lifts.
     */
    private float[] mLastPointerPos = {-1,-1};
    private boolean mLastPointerPosIsValid = false;
    /**
     * Lat/lon of pixel (0, 0) and the zoom level of the previous frame held in mBitmapBuffer, used
     * to place that picture under tiles not loaded yet; null before the first full frame.
     */
    private double[] mBufferLatLon = null;
    private double mBufferZoomLevel = 0;
    /**
     * Two view-sized bitmaps swapped after each frame: one receives the new frame, the other keeps
     * the previous one.
     */
    private Bitmap mBitmapBuffer = null;
    private Bitmap mBitmapLocalBuffer = null;
    /**
     * Placeholder bitmap sized to the current map's tiles, taken from mWaitingTiles, which caches
     * one scaled copy per tile-size key.
     */
    private Bitmap mCurrentWaitingTile = null;
    private final TaskToMove mTaskToMove = new TaskToMove();
    private final List<VOverlay> mOverlays = new Vector<VOverlay>();
    private final VOnZoomListener mOnZoomListener = new VOnZoomListener();
    private ZoomButtonsController mZoomButtonsControler = null;
    private final Map<String,Bitmap> mWaitingTiles = new HashMap<String,Bitmap>();
    private boolean mDebug = false;
    /**
     * Optional panning and zoom limit. The min zoom is the whole level at which the box covers the
     * view, recomputed whenever size, map, stretch source or box changes.
     */
    private boolean mBBoxIsUsed = false;
    private double mBBoxBottomLat = -90;
    private double mBBoxTopLat = 90;
    private double mBBoxLeftLon = -180;
    private double mBBoxRightLon = 180;
    private double mBBoxMinZoomLvl = 0;
    private String mCurrentMapName;
    private Paint mTilePaint = null;
    private ScaleGestureDetector mScaleDetector = null;
    private GestureDetector mGestureDetector = null;
    private VMTileManager mTileMan = null;
    /**
     * Last loading counts sent to the listener, kept so that unchanged values are not resent.
     */
    private int mCurrentLoadingValue = 0;
    private int mMaxLoadingValue = 0;
    /**
     * Extra display magnification applied through the map's scale; getMetresPerPixel divides by
     * it.
     */
    private double mStretch = 1;
    /**
     * Screen density, used only to size the debug text.
     */
    private double mDensity = 1;
    private long mDebugStartTime = 0;
    private OnEventListener mListener = null;
    
    public VMapView (
    	final Context pContext
	)
    {
    	super(pContext);
    	initView();
    }
        
    public VMapView (
    	final Context pContext, 
    	final AttributeSet pAttrs
	)
    {
        super (pContext, pAttrs);
        initView();
    }
    
    public VMapView (
    	final Context pContext, 
    	final AttributeSet pAttrs, 
    	final int pDefStyle
	)
    {
        super (pContext, pAttrs, pDefStyle);
        initView();
    }
    
    /**
     * Builds the zoom buttons, except in a layout editor, and both gesture detectors, then binds
     * VDataService. The tile manager arrives later in mConnection, so the map stays blank until
     * that callback runs.
     */
    @Override
	public void onAttachedToWindow ()
    {
    	if (this.isInEditMode() == false){
    		mZoomButtonsControler = new ZoomButtonsController(this);
            mZoomButtonsControler.setOnZoomListener(mOnZoomListener);
            // Sets the delay between repeated zoom callbacks while a zoom button is held.
            mZoomButtonsControler.setZoomSpeed(1000);
    	}
    	
    	mGestureDetector = new GestureDetector(
    		getContext(),
    		new VGestureListener ()
		);
    	
    	mScaleDetector = new ScaleGestureDetector(
    		getContext(),
    		new VOnScaleGestureListener ()
		);
		
		final Intent lIntent = new Intent(getContext(),VDataService.class);
		getContext().bindService(lIntent,mConnection,Context.BIND_AUTO_CREATE);
    	
		super.onAttachedToWindow();
    }
    
    /**
     * Touch events pass first through the tap detector, then the pinch detector, and only when
     * neither takes them through the one-finger drag code below.
     */
    @Override
	public boolean onTouchEvent(
		final MotionEvent pEvent
	)
    {
    	// ACTION_UP is excluded because a double tap's zoom animation starts on the second press,
    	// and cancelling on the lift that follows would stop it at once.
    	if (pEvent.getAction() != MotionEvent.ACTION_UP)
    		stopMove();
    	
    	final int lActionIndex = pEvent.getActionIndex(); 
    	boolean lIsTaken = mGestureDetector.onTouchEvent(pEvent);
    	
    	if (lIsTaken == false){
    		mScaleDetector.onTouchEvent(pEvent);
    		// A pinch in progress claims the event, so the drag code does not also pan on the same
    		// movement.
    		lIsTaken = mScaleDetector.isInProgress();
        	
        	if (lIsTaken == false){
        		switch (pEvent.getAction())
        		{
        		case MotionEvent.ACTION_DOWN:
        			lIsTaken = true;
        			break;
        		case MotionEvent.ACTION_MOVE:
        			if(mZoomButtonsControler != null)
        				mZoomButtonsControler.setVisible(true);
        			// A drag needs a recorded previous position. After pointer 0 lifts, the flag
        			// is false, and the first move only records a new base below without jumping.
        			if (mLastPointerPosIsValid || lActionIndex != 0)
        			{
	        			final double[] lDistance = {0, 0};
	        			lDistance[0] = pEvent.getX(lActionIndex)-mLastPointerPos[0];
	    				lDistance[1] = pEvent.getY(lActionIndex)-mLastPointerPos[1];           
	    				
	    				// Shifts the anchor pixel by the finger's movement, then re-pins the box
	    				// and relays out children.
	    				move (lDistance);
	    				lIsTaken = true;
	    				
	    				if (mListener != null)
	    	        		mListener.onMapMoveByUser();
        			}
        			break;
        		default:
        			;
        		}
        	}
    	}
    	
    	// getAction() keeps the pointer index bits, so ACTION_POINTER_UP matches only when index 0
    	// lifts, which this branch ensures. Any other index-0 event records pointer 0 as the next
    	// drag base.
    	if (lActionIndex == 0){
    		if (pEvent.getAction() == MotionEvent.ACTION_POINTER_UP)
    			mLastPointerPosIsValid = false;
    		else{
    			mLastPointerPos[0] = pEvent.getX(0);
            	mLastPointerPos[1] = pEvent.getY(0);
            	mLastPointerPosIsValid = true;
    		}
    	}
    	
        return lIsTaken;
    }

    /**
     * Empty before the service connects.
     */
    public Set<String> getAvailableMapNames()
    {
    	return mTileMan == null ? new HashSet<String>() : mTileMan.getAvailableMapNames();
    }
    
    /**
     * Turns the limit on for good, since no code path clears mBBoxIsUsed. The min-zoom
     * recomputation also reapplies setZoomLevel, which clamps the current zoom and re-pins the
     * view.
     */
    public void setBBox (
    	final double pLeftLon,
    	final double pBottomLat,
    	final double pRightLon,
    	final double pTopLat
	)
    {
    	mBBoxIsUsed = true;
    	mBBoxLeftLon = pLeftLon;
    	mBBoxBottomLat = pBottomLat;
    	mBBoxRightLon = pRightLon;
    	mBBoxTopLat = pTopLat;
    	
    	computeMinZoomLevelFromBBox ();
    }
    
    /**
     * Re-anchors at the view center first, so the returned lat/lon is the one under the center.
     * The internal array itself is returned, so writing into it moves the map.
     */
    public double[] getCurrentCentralLatLon ()
    {
    	final double[] lOldCenter = {getWidth()/2.0,getHeight()/2.0};
    	setTargetToZoom(lOldCenter);
        return mCurrentCentralLatLon;
    }
    
    /**
     * After re-anchoring at the center, the given array becomes the center by reference; later
     * writes to it, including animation steps, change the caller's array.
     */
    public void setCurrentCentralLatLon (
    	final double[] pCurrentCentralLatLon
	)
    {
    	final double[] lFuturTarget = {getWidth(),getHeight()};
		lFuturTarget[0] /= 2;
		lFuturTarget[1] /= 2;
		
		setTargetToZoom(lFuturTarget);
    	mCurrentCentralLatLon = pCurrentCentralLatLon;

    	checkViewIsInBBox();
    	
    	invalidateLayout();
    }
    
    /**
     * Animated move to a lat/lon at the current zoom, centered in the view.
     */
    public void moveTo (
    	final double[] pLatLon
	)
    {
    	moveTo(pLatLon,mCurrentZoomLevel);
    }
        
    public void moveTo (
    	final double[] pLatLon,
    	final double pZoomLevel
	)
    {
    	final double[] lFuturTarget = {getWidth(),getHeight()};
		lFuturTarget[0] /= 2;
		lFuturTarget[1] /= 2;
		
    	moveTo(
    		pLatLon,
    		pZoomLevel,
    		lFuturTarget
		);
    }
    
    /**
     * Common animation entry. Re-anchoring first makes the animation run around pTargetToZoom. The
     * start values are read after that, so they describe the point under the new anchor.
     */
    private void moveTo (
    	final double[] pLatLon,
    	final double pZoomLevel,
    	final double[] pTargetToZoom
    )
    {
    	setTargetToZoom(pTargetToZoom);
    	
    	final MoveParams lParams = new MoveParams();
    	lParams.mLatLonInit = mCurrentCentralLatLon;
    	lParams.mLatLonTarget = pLatLon;
    	lParams.mZoomLevelInit = mCurrentZoomLevel;
    	lParams.mZoomLevelTarget = pZoomLevel;
    	
    	// mTaskToMove is final and set at construction, so this test never fails.
    	if (mTaskToMove != null)
    		mTaskToMove.execute(lParams);
    }
    
    /**
     * Fits the box by taking the smaller of the width and height fit levels, so the whole box is
     * visible. pZoomOffset then adjusts that: -1 shows twice the area, for example.
     */
    public void moveTo (
    	BBox pBBox,
    	double pZoomOffset
	)
    {
    	double lZoomLevel = computeZoomLevelFromBBox(pBBox, false);
    	lZoomLevel += pZoomOffset;
    	
    	double[] lLatLon = pBBox.getCenterLatLon();
    	
    	moveTo(lLatLon,lZoomLevel);
    }
    
    public double getZoomLevel ()
    {
    	return mCurrentZoomLevel;
    }
    
    /**
     * The value is stored first, but clamping, button state, bounding box re-pinning and redraw
     * happen only when zoom buttons exist. In a layout editor, or before attach, this only records
     * the number.
     */
    public void setZoomLevel (
    	final double pCurrentZoomLevel
	)
    {
    	mCurrentZoomLevel = pCurrentZoomLevel;

    	if (mZoomButtonsControler != null)
    	{
	    	// The box's minimum wins over the floor of 0. Reaching either bound disables zoom out.
	    	if (mBBoxIsUsed && pCurrentZoomLevel <= mBBoxMinZoomLvl){
	    		mCurrentZoomLevel = mBBoxMinZoomLvl;
	    		mZoomButtonsControler.setZoomOutEnabled(false);
	    	}
	    	else if (pCurrentZoomLevel <= 0){
	    		mCurrentZoomLevel = 0;
	    		mZoomButtonsControler.setZoomOutEnabled(false);
	    	}
	    	else{
	    		mCurrentZoomLevel = pCurrentZoomLevel;
		    	mZoomButtonsControler.setZoomOutEnabled(true);
	    	}
	    	
	    	final VMTileManager.MapInfo lMapInfo = getMapInfoByMapName(mCurrentMapName);
	    	if (lMapInfo != null){
	    		// The upper bound lets the highest tile level be magnified by up to 0.9 more
	    		// levels, so with maxZoomLevel 18 the cap is 18.9. Without map info, zoom-in
	    		// enablement is left as it was.
	    		if (mCurrentZoomLevel >= lMapInfo.maxZoomLevel + .9){
		    		mCurrentZoomLevel = lMapInfo.maxZoomLevel + .9;
		    		mZoomButtonsControler.setZoomInEnabled(false);
		    	}
		    	else
		    		mZoomButtonsControler.setZoomInEnabled(true);
	    	}
	    	
	    	// Zoom changes the box's pixel size, so its edges are pinned again before children are
	    	// placed and the view redrawn.
	    	checkViewIsInBBox ();
	    	
	    	invalidateLayout();
    	}
    }
    
    public double getStretch ()
    {
    	return mStretch;
    }
    
    /**
     * Stretch changes the scale, so the box is re-pinned and children relaid out. The box min zoom
     * is not recomputed here.
     */
    public void setStretch (
    	final double pStretch
	)
    {
    	mStretch = pStretch;
    	
    	checkViewIsInBBox ();
    	
    	invalidateLayout();
    }
    
    public String getCurrentMapName ()
    {
    	return mCurrentMapName;
    }
    
    public String getAboutMap (
    	final String pMapName
	)
    {
    	final VMTileManager.MapInfo lMapInfo = getMapInfoByMapName(pMapName);
    	return lMapInfo != null ? lMapInfo.about : "";
    }
    
    /**
     * Runs only when the name changes; a null current name counts as a change. The waiting tile
     * and the min zoom depend on the new map's tile size, and setZoomLevel re-clamps against the
     * new map's maximum.
     */
    public void setCurrentMapByName (
    	String pMapName
	)
    {
    	if (mCurrentMapName == null || mCurrentMapName.equals(pMapName) == false)
    	{
    		mCurrentMapName = pMapName;

        	updateCurrentWaitingTile();
    		computeMinZoomLevelFromBBox ();
    		setZoomLevel(getZoomLevel());
    	}
    }
    
    /**
     * The live list: overlays are drawn in list order after the tiles, and offered taps in the
     * same order.
     */
    public List<VOverlay> getOverlays ()
    {
    	return mOverlays;
    }
    
    /**
     * Single point form of the batch conversion; null until the tile manager and current map info
     * are available.
     */
    public PointF degToPix (
    	final double[] pLatLon
    )
    {
    	final float[] lPixPoint = degToPix(pLatLon, 2);
    	return lPixPoint == null ? null : new PointF(lPixPoint[0],lPixPoint[1]);
    }
    
    /**
     * pLatLon holds packed {lat, lon} pairs and pSize counts doubles, so 2 per point, and the
     * result has the same packing. Each point's tile position at the integer zoom is offset from
     * the center's tile position, then scaled by the map scale and tile size and added to the
     * anchor pixel. For example, a point half a tile right of the center, at scale 1 with
     * 256-pixel tiles, lands 128 pixels right of the anchor.
     */
    public float[] degToPix (
    	final double[] pLatLon,
    	final int pSize
    )
    {
        final int lCurrentZoomLevel = (int) Math.floor(getZoomLevel());
        final double[] lCenterTilePosition = VMTileManager.GeoToTilePosition(lCurrentZoomLevel, mCurrentCentralLatLon);
        final VMTileManager.MapInfo lMapInfo = getMapInfoByMapName(mCurrentMapName);
    	
    	float[] lPixPoints = new float[pSize];

        if (lMapInfo == null)
        	lPixPoints = null;
        else
        {
        	// The scale covers what the integer tile level leaves out, the fractional zoom and
        	// mStretch, as computed by the map info.
        	final double lScale = lMapInfo.getAdjustedScale(getZoomLevel(),mStretch);
        	double lPixPosX;
        	double lPixPosY;
        	
        	final double[] lTilePositions = VMTileManager.GeoToTilePosition(
        		lCurrentZoomLevel, 
        		pLatLon,
        		pSize
    		);
        	
        	double[] lLatLon = new double[2];
        	double lCol;
        	double lRow;
        	
        	for (int lIndex = 0; lIndex < pSize; lIndex += 2){
        		lLatLon[0] = pLatLon[lIndex];
        		lLatLon[1] = pLatLon[lIndex + 1];
        		lCol = lTilePositions[lIndex];
        		lRow = lTilePositions[lIndex + 1];
            	lPixPosX = (lCol-lCenterTilePosition[0])*lScale*lMapInfo.tileSize[0]+mCurrentTargetToZoom[0];
            	lPixPosY = (lRow-lCenterTilePosition[1])*lScale*lMapInfo.tileSize[1]+mCurrentTargetToZoom[1];
            	
            	lPixPoints[lIndex] = (float) lPixPosX;
            	lPixPoints[lIndex + 1] = (float) lPixPosY;
        	}
        }
        
        return lPixPoints;
    }	

    public double[] pixToDeg (
    	final PointF pPixXY
	)
    {
    	final double[] lPixXY = {pPixXY.x,pPixXY.y};
    	return pixToDeg(lPixXY);
    }
    
	/**
	 * Inverse of degToPix. The pixel's distance from the anchor, divided by scale and tile size,
	 * is added in tile units to the center's tile position and converted back. The anchor pixel
	 * itself returns the current center, and null is returned without map info.
	 */
	public double[] pixToDeg (
		final double[] pPixXY
	)
	{
		final double[] lLatLon;
        final int lCurrentZoomLevel = (int) Math.floor(getZoomLevel());
        final double[] lCenterTilePosition = VMTileManager.GeoToTilePosition(lCurrentZoomLevel, mCurrentCentralLatLon);
        final VMTileManager.MapInfo lMapInfo = getMapInfoByMapName(mCurrentMapName);
        
        if (lMapInfo == null)
        	lLatLon = null;
        else
        {
        	final double lScale = lMapInfo.getAdjustedScale(getZoomLevel(),mStretch);
	        lCenterTilePosition[0] += (pPixXY[0]-mCurrentTargetToZoom[0])/lScale/lMapInfo.tileSize[0];
	        lCenterTilePosition[1] += (pPixXY[1]-mCurrentTargetToZoom[1])/lScale/lMapInfo.tileSize[1];
	        lLatLon = VMTileManager.TileToGeoPosition(lCurrentZoomLevel, lCenterTilePosition[0], lCenterTilePosition[1]);
        }
        
        return lLatLon;
    }

	/**
	 * Ground distance of one pixel at the given latitude. The Earth's circumference is divided by
	 * 256 times 2 to the power of the zoom, a world width that does not depend on the map's tile
	 * size, and shrunk by cos(latitude) and by mStretch. At zoom 0 on the equator this is about
	 * 156,400 m.
	 */
	public double getMetresPerPixel (
    	final double pLatitude
    )
    {
        final double lEarthRadius         = 6372798.2;
        final double lEquatorialLength    = 2*Math.PI*lEarthRadius;
        final double lLatitudeInRadian    = Math.toRadians(pLatitude);
        final double lMetresPerPixel      = Math.cos(lLatitudeInRadian)*lEquatorialLength/Math.pow(2.0, mCurrentZoomLevel+8.0);
        return lMetresPerPixel/mStretch;
    }
    
    /**
     * Distance in metres divided by metres per pixel at that latitude and the current zoom; at
     * latitude 90 the divisor is near 0 and the result grows without bound.
     */
    public double metresToPixels (
    	final double pMetres,
    	final double pLatitude
    )
    {
        final double lPixels = pMetres/getMetresPerPixel(pLatitude);
        return lPixels;
    }
    
    public double pixelsToMetres (
        final double pPixels,
        final double pLatitude
    )
    {
        final double lMetres = pPixels * getMetresPerPixel(pLatitude);
        return lMetres;
    }
    
    /**
     * Builds the grid of tiles at pZoomLevelOfTileToDraw that covers the view, each with the
     * screen pixel of its top-left corner, and writes the on-screen tile size into pScaledTileSize
     * as a second output. Priority comes from ComputePriority, which counts outward from the
     * center tile. Without map info, an empty list is returned and pScaledTileSize is left
     * untouched.
     */
    public Vector<TileNumAndPixPos> getTileNumListToDraw(
        final int pZoomLevelOfTileToDraw,
        final double[] pScaledTileSize
	)
    {
        final VHelper.SorterByInt<TileNumAndPixPos> lSorter = new VHelper.SorterByInt<TileNumAndPixPos>();

        final VMTileManager.MapInfo lMapInfo = getMapInfoByMapName(mCurrentMapName);

        if (lMapInfo == null)
        	return new Vector<TileNumAndPixPos>(lSorter.mMap.values());
        
		final double lCurrentZoomLevelFloor = Math.floor(getZoomLevel());
        // Requesting a coarser level than the displayed integer level enlarges its tiles by 2 per
        // level of difference, on top of the map scale.
        final double lZoomLevelScale = Math.pow(2,lCurrentZoomLevelFloor-pZoomLevelOfTileToDraw)*lMapInfo.getAdjustedScale(getZoomLevel(),mStretch);
        
        final Object[] lTileNumAndTilePix = VMTileManager.GeoToTileNumber(
        	mCurrentCentralLatLon,
        	pZoomLevelOfTileToDraw,
        	lMapInfo
        );
        
        final VMTileManager.TileNumber lCentralTileNum = (VMTileManager.TileNumber) lTileNumAndTilePix[0];
        // GeoToTileNumber returns {tile number, x pixel inside that tile, y pixel inside that
        // tile} for the center lat/lon.
        final int lTilePixX = (Integer) lTileNumAndTilePix[1];
        final int lTilePixY = (Integer) lTileNumAndTilePix[2];
        
        // Screen pixel of the central tile's top-left corner: the anchor minus the center's scaled
        // offset inside its tile.
        final int lCentralTilePixPosX = (int) Math.round(mCurrentTargetToZoom[0]-(lTilePixX*lZoomLevelScale));
        final int lCentralTilePixPosY = (int) Math.round(mCurrentTargetToZoom[1]-(lTilePixY*lZoomLevelScale));

        pScaledTileSize[0] = lMapInfo.tileSize[0]*lZoomLevelScale;
        pScaledTileSize[1] = lMapInfo.tileSize[1]*lZoomLevelScale;
        
        // Number of tiles needed to step back from the central tile to one whose left or top edge
        // is at or before pixel 0. For example, with the anchor at 240, an offset of 100 and tiles
        // of 256, the central tile starts at 140, one step back is needed, and the top-left tile
        // starts at -116.
        final int lDiffNumX = (int) Math.ceil(lCentralTilePixPosX/pScaledTileSize[0]);
        final int lDiffNumY = (int) Math.ceil(lCentralTilePixPosY/pScaledTileSize[1]);
       
        final int lLeftUpTileNumX = lCentralTileNum.mColumn-lDiffNumX;
        final int lLeftUpTileNumY = lCentralTileNum.mRow-lDiffNumY;
       
        final double lLeftUpPixPosX = lCentralTilePixPosX-(lDiffNumX*pScaledTileSize[0]);
        final double lLeftUpPixPosY = lCentralTilePixPosY-(lDiffNumY*pScaledTileSize[1]);
       
        // Position of the center inside its tile, in tile units
        final double lTilePosX = (double)lTilePixX/lMapInfo.tileSize[0];
        // Where the center sits inside its tile, from 0 to 1; ComputePriority uses which half each
        // coordinate is in.
        final double lTilePosY = (double)lTilePixY/lMapInfo.tileSize[1];
       
        // Tiles needed to reach the far edge: with a width of 480 and a start of -116, ceil(596 /
        // 256) gives 3 columns.
        final int lColCount = (int) Math.ceil((getWidth()-lLeftUpPixPosX)/pScaledTileSize[0]);
        final int lRowCount = (int) Math.ceil((getHeight()-lLeftUpPixPosY)/pScaledTileSize[1]);
       
        for (int lRowIt = 0; lRowIt < lRowCount ; lRowIt++){
            final double lCurrentPixPosY = lLeftUpPixPosY+lRowIt*pScaledTileSize[1];
            final int lCurrentTileNumY = lLeftUpTileNumY+lRowIt;
            for (int lColIt = 0; lColIt < lColCount; lColIt++){
                final double lCurrentPixPosX = lLeftUpPixPosX+lColIt*pScaledTileSize[0];
                final int lCurrentTileNumX = lLeftUpTileNumX+lColIt;
                final int lPriority = ComputePriority(
                	lCurrentTileNumX, lCurrentTileNumY,
                    lCentralTileNum.mColumn, lCentralTileNum.mRow,
                    lTilePosX,lTilePosY
    			);
                
                final VMapView.TileNumAndPixPos lPixPosTileNum = new VMapView.TileNumAndPixPos();
                lPixPosTileNum.pixPos = new double[]{lCurrentPixPosX, lCurrentPixPosY};
                lPixPosTileNum.tileNumber = new VMTileManager.TileNumber(pZoomLevelOfTileToDraw,lCurrentTileNumX,lCurrentTileNumY);
                // ComputePriority gives a distinct integer to each column and row offset from the
                // central tile, so no two cells of the grid share a priority.
                lSorter.add(lPixPosTileNum,lPriority);
            }
        }
       
        return new Vector<VMapView.TileNumAndPixPos>(lSorter.mMap.values());
    }

    
    /**
     * A single listener; a new one replaces the old one, and null removes it.
     */
    public void setOnEventListener (OnEventListener pListener)
    {
    	mListener = pListener;
    }
    
    /**
     * A new paint with antialiasing and bitmap filtering, so scaled tiles are smoothed rather than
     * pixelated.
     */
    public Paint getDefaultTilePaint()
	{
		final Paint lPaint = new Paint();
		lPaint.setAntiAlias(true);
		lPaint.setFilterBitmap(true);
		
		return lPaint;
	}
	
	public void setTilePaint(
		final Paint pPaint
	)
	{
		mTilePaint = pPaint;
	}
	
    public void setDebug(
		final boolean pDebug
	)
    {
        mDebug = pDebug;
    }

    /**
     * Requests the tiles for the current view from the tile manager with the current time, where
     * the draw path passes null. The returned tiles are discarded and nothing is invalidated here.
     */
    public void refresh ()
    {
    	final int lCurrentZoomLevelInt = (int) Math.floor(mCurrentZoomLevel);
    	final Vector<VMapView.TileNumAndPixPos>lTileNumAndPixPosList = getTileNumListToDraw(
    		lCurrentZoomLevelInt,
    		new double[]{0,0}
		);
    	
    	final Calendar lCalendar = Calendar.getInstance();
    	
    	getTiles (
    		lTileNumAndPixPosList,
    		lCalendar
		);
    }
    
    /**
     * Nothing, not even the children, is drawn until map info and a tile list exist. Tiles go into
     * the back buffer, missing ones get the placeholder on the screen canvas, and the matching
     * piece of the previous frame is copied into the back buffer over the placeholder. The back
     * buffer is then composited, recorded and swapped, and overlays, debug marks and children are
     * drawn on top.
     */
    @Override
	protected void dispatchDraw(Canvas pCanvas) 
    {
    	if (mDebug == true)
    		mDebugStartTime = System.currentTimeMillis();
    	
    	final VMTileManager.MapInfo lMapInfo = getMapInfoByMapName(mCurrentMapName);
    	
    	if (lMapInfo != null)
    	{
    		final double lZoomLevelScale = lMapInfo.getAdjustedScale(getZoomLevel(),mStretch);
    		final int lCurrentZoomLevelInt = (int) Math.floor(mCurrentZoomLevel);
        	int lLoadedTileCount = 0;
    		int lShownTileCount;
    		
        	final double[] lScaledTileSize = new double[2];
        	
        	lScaledTileSize[0] = 0;
			lScaledTileSize[1] = 0;
			
			// Compute tile list
    		final Vector<VMapView.TileNumAndPixPos> lTileNumAndPixPosList = getTileNumListToDraw(
    			lCurrentZoomLevelInt,
    			lScaledTileSize
			);
    		
    		// Grid size is the denominator of the loading progress.
    		lShownTileCount = lTileNumAndPixPosList.size();
    		// Load tiles
        	Vector<VMTileManager.Tile> lTileList = getTiles(
        		lTileNumAndPixPosList,
        		null
    		);
			
        	// A null list means no tile manager, so only the progress is reported and the frame is
        	// left empty.
        	if (lTileList == null)
        		setLoadingValue(
        			lLoadedTileCount,
            		lShownTileCount
        		);
        	else{
        		Matrix lDrawMatrix = new Matrix();
				Matrix lBufferMatrix = new Matrix();
				Matrix lInvertedBufferMatrix = new Matrix();
				
				Paint lPaint = new Paint();
				lPaint.setAntiAlias(true);
				lPaint.setFilterBitmap(true);
			
				final Canvas lLocalCanvas = new Canvas(mBitmapLocalBuffer);
				
				// The back buffer still holds the frame before last, so it is fully cleared to
				// transparent.
				lLocalCanvas.drawColor(
					Color.TRANSPARENT,
					PorterDuff.Mode.CLEAR
				);
				
				// Places the previous frame on the current screen: it is scaled by the ratio of
				// the zoom levels and translated so its recorded top-left lat/lon lands where that
				// point is now. For example, going from buffer level 12 to integer level 13
				// doubles its size before the map scale. The inverse matrix maps screen rectangles
				// back into that old bitmap.
				if (mBufferLatLon != null)
				{
					final PointF lPixPos = degToPix (mBufferLatLon);
					final double lBufferScale = Math.pow(2,lCurrentZoomLevelInt-mBufferZoomLevel)/mStretch;
					
					lBufferMatrix.setScale(
						(float) (lZoomLevelScale*lBufferScale), 
						(float) (lZoomLevelScale*lBufferScale)
					);
					
					lBufferMatrix.postTranslate(
						lPixPos.x, 
						lPixPos.y
					);
					
					lBufferMatrix.invert(lInvertedBufferMatrix);
				}
				
				for (int lIt = 0; lIt < lTileList.size() && lIt < lTileNumAndPixPosList.size(); lIt++)
	            {
					final float[] lPixPos = new float[2];
					// Tile corners are floored to whole pixels before scaling and translation.
					lPixPos[0] = (int) Math.floor(lTileNumAndPixPosList.get(lIt).pixPos[0]);
					lPixPos[1] = (int) Math.floor(lTileNumAndPixPosList.get(lIt).pixPos[1]);
					
					lDrawMatrix.setScale(
						(float) lZoomLevelScale,
						(float) lZoomLevelScale
					);
					
					lDrawMatrix.postTranslate(
						lPixPos[0],
						lPixPos[1]
					);
				
	            	final VMTileManager.Tile lTile = lTileList.get(lIt);
	            	
	            	if (lTile == null || lTile.getBitmap() == null)
	            	{
	            		// Without a placeholder bitmap the frame ends here: the remaining tiles,
	            		// the composite, overlays and children are not drawn.
	            		if (mCurrentWaitingTile == null)
	            			return;
	            		
	            		// The placeholder goes straight onto the screen canvas, beneath the back
	            		// buffer that is composited later.
	            		pCanvas.drawBitmap(
	            			mCurrentWaitingTile,
	            			lDrawMatrix,
	            			lPaint
	        			);

						// The same screen area is then filled from the previous frame into the
						// back buffer, so old content covers the placeholder wherever it exists.
						if (mBufferLatLon != null)
						{
	            			float[] lRightBottom = new float[2];
	            			float[] lTileSize = new float[2];

	            			lTileSize[0] = mCurrentWaitingTile.getWidth();
	            			lTileSize[1] = mCurrentWaitingTile.getHeight();
	            			
	            			// Mapping the tile's width and height through the scale-then-translate
	            			// matrix gives the screen position of its bottom-right corner. The
	            			// placeholder has the map's tile size, so this is the cell's full
	            			// extent.
	            			lDrawMatrix.mapPoints(
	            				lRightBottom, 
	            				lTileSize
	        				);
	            			
	            			final RectF lCanvasRect = new RectF();
			            	lCanvasRect.set(
			            			lPixPos[0],
			            			lPixPos[1],
			            			lRightBottom[0], 
			            			lRightBottom[1]
		            		);
							
							final RectF lBufferRectF = new RectF();
							
							// Screen rectangle to old-buffer coordinates, rounded outward to whole
							// source pixels as drawBitmap's source Rect needs.
							lInvertedBufferMatrix.mapRect(
								lBufferRectF,
								lCanvasRect
							);
							
							final Rect lBufferRect = new Rect();
							lBufferRectF.roundOut(lBufferRect);
							lBufferRectF.set(lBufferRect);
							
							// The rounded source is mapped forward again, so the destination
							// matches it exactly and the copied piece is not stretched by the
							// rounding.
							lBufferMatrix.mapRect(
								lCanvasRect,
								lBufferRectF
							);
							
							
							lLocalCanvas.drawBitmap(
								mBitmapBuffer,
								lBufferRect,
								lCanvasRect,
								lPaint
	        				);
						}
	    			}
	            	else{
	            		// Only real bitmaps count as loaded for the progress value.
	            		lLoadedTileCount += 1;
	            		// Draw the loaded tile into the local buffer
	            		lLocalCanvas.drawBitmap(
	            			lTile.getBitmap(),
	            			lDrawMatrix,
	            			lPaint
	        			);
	            	}
	            }
				
				// Progress is reported before compositing; the back buffer is then drawn at the
				// origin with mTilePaint over the placeholders on the screen canvas.
				setLoadingValue(
        			lLoadedTileCount,
            		lShownTileCount
        		);
				
				// Draw buffer
				pCanvas.drawBitmap(
					mBitmapLocalBuffer,
					0,
					0,
					mTilePaint
				);
				
				// Debug outlines and a source label on each loaded tile, drawn directly on the
				// screen over the composite.
				if (mDebug)
	            {
					for (int lIt = 0; lIt < lTileList.size() && lIt < lTileNumAndPixPosList.size(); lIt++)
		            {
						final float[] lPixPos = new float[2];
						lPixPos[0] = (int) Math.floor(lTileNumAndPixPosList.get(lIt).pixPos[0]);
						lPixPos[1] = (int) Math.floor(lTileNumAndPixPosList.get(lIt).pixPos[1]);
						final VMTileManager.Tile lTile = lTileList.get(lIt);
		            	if (lTile != null && lTile.getBitmap() != null)
		            	{
		            		final int lPixPosX = (int)lPixPos[0];
		            		final int lPixPosY = (int)lPixPos[1];
		            		
		            		Paint lBorderPaint = new Paint();
		            		lBorderPaint.setStyle(Paint.Style.STROKE);

		            		final int lRight = lPixPosX + (int) Math.floor(lTile.getBitmap().getWidth()*lZoomLevelScale);
		            		final int lBottom = lPixPosY + (int) Math.floor(lTile.getBitmap().getHeight()*lZoomLevelScale);
		            		pCanvas.drawRect(lPixPosX,lPixPosY,lRight,lBottom,lBorderPaint);
		            		
		            		//Draw tile info
		            		String lText = "";
		            		Paint lBackgroundTextPaint = new Paint();
		            		
		            		// FILE and WEB get different translucent label backgrounds; any other
		            		// source gets no prefix and a default paint background.
		            		if (lTile.getSource() == VLoadingManager.LoadedElement.FROM_FILE){
		            			lText = "FILE ";
		            			lBackgroundTextPaint.setColor(0xb0FF8C00);
		            		}
		            		else if (lTile.getSource() == VLoadingManager.LoadedElement.FROM_WEB){
		            			lText = "WEB  ";
		            			lBackgroundTextPaint.setColor(0xb000FFFF);
		            		}
		            		
		            		lText += lTile.getStringId();

		            		Paint lTextPaint = new Paint();
		            		lTextPaint.setTextSize(6*(float) mDensity);
		            		
		            		pCanvas.drawRect(
		            			lPixPosX,
								lPixPosY,
								lPixPosX + lTextPaint.measureText(lText),
								lPixPosY + lTextPaint.getTextSize(),
								lBackgroundTextPaint
							);
		            		
		            		pCanvas.drawText(
								lText,
								lPixPosX,
								lPixPosY + lTextPaint.getTextSize(),
								lTextPaint
							);
		            	}
		            }
				}
				
				// Records which lat/lon sits at pixel (0, 0) of this frame, and at what level, so
				// the next frame can place this picture under tiles it lacks.
				mBufferLatLon = pixToDeg(new double[]{0,0});
				mBufferZoomLevel = lMapInfo.getAdjustedZoomLevel(mCurrentZoomLevel);
				
				// After the swap, mBitmapBuffer is the frame just drawn and mBitmapLocalBuffer is
				// the scratch for the next one.
				final Bitmap lBuffer = mBitmapLocalBuffer;
				mBitmapLocalBuffer = mBitmapBuffer;
				mBitmapBuffer = lBuffer;
				
				// Overlays are drawn above the tiles and below the child views, which
				// super.dispatchDraw draws last.
				for (final VOverlay lOverlay : mOverlays)
					lOverlay.draw(
						pCanvas,
						this	
					);
				
				if (mDebug)
	            {
					final long lEndTime = System.currentTimeMillis();
					final String lText2 = "Drawing time: "+(lEndTime-mDebugStartTime)+"ms";
					final String lText1 = "Stretch     : "+Double.toString(mStretch);
					final String lText0 = "Zoom level  : "+Double.toString(mCurrentZoomLevel);
					// The tile paint is reused as the translucent white background of the debug
					// text.
					lPaint.setColor(0xb0FFFFFF);
					
					Paint lTextPaint = new Paint();
					lTextPaint.setTextSize(8*(float) mDensity);
					lTextPaint.setTypeface(Typeface.MONOSPACE);
					
					// Width of the zoom line, used for all three backgrounds so they line up.
					final float lTextWidth = lTextPaint.measureText(lText0);
					
					drawTextWithBackground(
						pCanvas,
						2,
						lText2,
						lTextPaint,
						lPaint,
						lTextWidth
					);
					
					drawTextWithBackground(
						pCanvas,
						1,
						lText1,
						lTextPaint,
						lPaint,
						lTextWidth
					);
					
					drawTextWithBackground(
						pCanvas,
						0,
						lText0,
						lTextPaint,
						lPaint,
						lTextWidth
					);
					
					final Paint lPaintForTarget = new Paint();
					final float lRadius = 13;
					lPaintForTarget.setColor(Color.RED);
					lPaintForTarget.setStrokeWidth(2);
					lPaintForTarget.setStyle(Paint.Style.STROKE);
					
					// Red ring on the anchor pixel, the point that zooming keeps fixed.
					pCanvas.drawCircle(
						(float)mCurrentTargetToZoom[0], 
						(float)mCurrentTargetToZoom[1], 
						lRadius, 
						lPaintForTarget
					);
					
					if (mBBoxIsUsed){
						// The box's top-left is {top lat, left lon} and its bottom-right is
						// {bottom lat, right lon}, matching the order degToPix expects.
						double[] lBBoxLeftTop = {mBBoxTopLat,mBBoxLeftLon};
						final PointF lLeftTop = degToPix (lBBoxLeftTop);
						
						double[] lBBoxRightBottom = {mBBoxBottomLat,mBBoxRightLon};
						final PointF lRightBottom = degToPix (lBBoxRightBottom);
						
						final RectF lBBoxRect = new RectF(
							lLeftTop.x,
							lLeftTop.y,
							lRightBottom.x,
							lRightBottom.y
						);
						
						lPaintForTarget.setStrokeWidth(1);
						
						pCanvas.drawRect(
							lBBoxRect, 
							lPaintForTarget
						);
					}
				}
				
				super.dispatchDraw(pCanvas);
			}
    	}
    }

	/**
	 * Like dispatchDraw, but when the map scale exceeds 1 the back buffer holds tiles at native
	 * size, with positions divided by the scale, and the whole buffer is magnified once at the
	 * end. The full previous frame is drawn first as the background instead of per-tile patches.
	 * Its buffers match the reduced sizes that onSizeChanged2 creates.
	 */
	protected void dispatchDraw2(Canvas pCanvas) 
    {
    	if (mDebug == true)
    		mDebugStartTime = System.currentTimeMillis();
    	
    	final VMTileManager.MapInfo lMapInfo = getMapInfoByMapName(mCurrentMapName);
    	
    	if (lMapInfo != null)
    	{
    		final double lZoomLevelScale = lMapInfo.getAdjustedScale(getZoomLevel(),mStretch);
    		final int lCurrentZoomLevelInt = (int) Math.floor(mCurrentZoomLevel);
        	int lLoadedTileCount = 0;
    		int lShownTileCount;
    		
        	final double[] lScaledTileSize = new double[2];
        	
        	lScaledTileSize[0] = 0;
			lScaledTileSize[1] = 0;
			
			// Compute tile list
    		final Vector<VMapView.TileNumAndPixPos> lTileNumAndPixPosList = getTileNumListToDraw(
    			lCurrentZoomLevelInt,
    			lScaledTileSize
			);
    		
    		lShownTileCount = lTileNumAndPixPosList.size();
    		// Load tiles
        	Vector<VMTileManager.Tile> lTileList = getTiles(
        		lTileNumAndPixPosList,
        		null
    		);
			
        	if (lTileList == null)
        		setLoadingValue(
        			lLoadedTileCount,
            		lShownTileCount
        		);
        	else{
        		Matrix lDrawMatrix = new Matrix();
				
				Paint lPaint = new Paint();
				lPaint.setAntiAlias(true);
				lPaint.setFilterBitmap(true);
			
				final Canvas lLocalCanvas = new Canvas(mBitmapLocalBuffer);
				
				lLocalCanvas.drawColor(
					Color.TRANSPARENT,
					PorterDuff.Mode.CLEAR
				);
				
				if (mBufferLatLon != null)
				{
					final PointF lPixPos = degToPix (mBufferLatLon);
					
					final double lBufferScale = Math.pow(2,lCurrentZoomLevelInt-mBufferZoomLevel)/mStretch;
					
					// When magnifying, the previous frame is placed in unmagnified buffer
					// coordinates, so its translation is divided by the scale; otherwise it is
					// placed as in dispatchDraw.
					if (lZoomLevelScale > 1.0){
						lDrawMatrix.setScale(
							(float)lBufferScale, 
							(float)lBufferScale
						);
						lDrawMatrix.postTranslate(
							lPixPos.x/(float)lZoomLevelScale, 
							lPixPos.y/(float)lZoomLevelScale
						);
					}
					else{
						lDrawMatrix.setScale(
							(float) (lZoomLevelScale*lBufferScale), 
							(float) (lZoomLevelScale*lBufferScale)
						);
						lDrawMatrix.postTranslate(
							lPixPos.x, 
							lPixPos.y
						);
					}
					
					// The whole previous frame becomes the background, and new tiles are drawn
					// over it.
					lLocalCanvas.drawBitmap(
						mBitmapBuffer,
						lDrawMatrix,
						lPaint
    				);

				}
				
				for (int lIt = 0; lIt < lTileList.size() && lIt < lTileNumAndPixPosList.size(); lIt++)
	            {
					int lPixPosX = (int) Math.floor(lTileNumAndPixPosList.get(lIt).pixPos[0]);
					int lPixPosY = (int) Math.floor(lTileNumAndPixPosList.get(lIt).pixPos[1]);
					
					lDrawMatrix.setScale(
						(float) lZoomLevelScale,
						(float) lZoomLevelScale
					);
					
					lDrawMatrix.postTranslate(
						lPixPosX,
						lPixPosY
					);
				
	            	final VMTileManager.Tile lTile = lTileList.get(lIt);
	            	
	            	if (lTile == null || lTile.getBitmap() == null)
	            	{
	            		if (mCurrentWaitingTile == null)
	            			return;
	            		
	            		// Placeholders are drawn on the screen canvas at screen scale, below the
	            		// composite drawn later.
	            		pCanvas.drawBitmap(
	            			mCurrentWaitingTile,
	            			lDrawMatrix,
	            			lPaint
	        			);
	    			}
	            	else{
	            		lLoadedTileCount += 1;
	            		// Draw the loaded tile into the local buffer
	        			if (lZoomLevelScale > 1){
							// When magnifying, a tile is drawn at 1:1 at its position divided by
							// the scale, since the buffer is enlarged as a whole afterwards.
							lDrawMatrix.setScale(
								1,
								1
							);
							
							lDrawMatrix.postTranslate(
								(float)lPixPosX/(float)lZoomLevelScale,
								(float)lPixPosY/(float)lZoomLevelScale
							);
						}
	        				
	            		lLocalCanvas.drawBitmap(
	            			lTile.getBitmap(),
	            			lDrawMatrix,
	            			mTilePaint
	        			);

	            		// Labels here go into the back buffer and so are magnified with it.
	            		if (mDebug)
		            	{
		            		Paint lBorderPaint = new Paint();
		            		lBorderPaint.setStyle(Paint.Style.STROKE);

		            		final int lRight = lPixPosX + (int) Math.floor(lTile.getBitmap().getWidth()*lZoomLevelScale);
		            		final int lBottom = lPixPosY + (int) Math.floor(lTile.getBitmap().getHeight()*lZoomLevelScale);
		            		lLocalCanvas.drawRect(lPixPosX,lPixPosY,lRight,lBottom,lBorderPaint);
		            		
		            		//Draw tile info
		            		String lText = "";
		            		Paint lBackgroundTextPaint = new Paint();
		            		
		            		if (lTile.getSource() == VLoadingManager.LoadedElement.FROM_FILE){
		            			lText = "FILE ";
		            			lBackgroundTextPaint.setColor(0xb0FF8C00);
		            		}
		            		else if (lTile.getSource() == VLoadingManager.LoadedElement.FROM_WEB){
		            			lText = "WEB  ";
		            			lBackgroundTextPaint.setColor(0xb000FFFF);
		            		}
		            		
		            		lText += lTile.getStringId();

		            		Paint lTextPaint = new Paint();
		            		lTextPaint.setTextSize(6*(float) mDensity);
		            		
		            		lLocalCanvas.drawRect(
		            			lPixPosX,
								lPixPosY,
								lPixPosX + lTextPaint.measureText(lText),
								lPixPosY + lTextPaint.getTextSize(),
								lBackgroundTextPaint
							);
		            		
		            		lLocalCanvas.drawText(
								lText,
								lPixPosX,
								lPixPosY + lTextPaint.getTextSize(),
								lTextPaint
							);
		            	}
	            	}
	            }
				
				setLoadingValue(
        			lLoadedTileCount,
            		lShownTileCount
        		);
				
				// Draw buffer
				if (lZoomLevelScale > 1){
					// The back buffer is scaled up by the map scale only when it was filled at
					// native size.
					lDrawMatrix.setScale(
						(float) lZoomLevelScale,
						(float) lZoomLevelScale
					);
				}
				else{
					lDrawMatrix.setScale(
						1,
						1
					);
				}
				
				lDrawMatrix.postTranslate(
					0,
					0
				);
				
				pCanvas.drawBitmap(
					mBitmapLocalBuffer,
					lDrawMatrix,
					mTilePaint
				);
				
				mBufferLatLon = pixToDeg(new double[]{0,0});
				
				if (lZoomLevelScale > 1)
				{
					mBufferZoomLevel = lMapInfo.getAdjustedZoomLevel(mCurrentZoomLevel);
					// The recorded level is lowered by log2 of the scale because the buffer holds
					// content at lower resolution; a scale of 2 lowers it by 1.
					mBufferZoomLevel -= Math.log(lZoomLevelScale) / sLog2;
				}
				else{
					mBufferZoomLevel = lMapInfo.getAdjustedZoomLevel(mCurrentZoomLevel);
				}
				
				final Bitmap lBuffer = mBitmapLocalBuffer;
				mBitmapLocalBuffer = mBitmapBuffer;
				mBitmapBuffer = lBuffer;
				
				for (final VOverlay lOverlay : mOverlays)
					lOverlay.draw(
						pCanvas,
						this	
					);
				
				if (mDebug)
	            {
					final long lEndTime = System.currentTimeMillis();
					final String lText2 = "Drawing time: "+(lEndTime-mDebugStartTime)+"ms";
					final String lText1 = "Stretch     : "+Double.toString(mStretch);
					final String lText0 = "Zoom level  : "+Double.toString(mCurrentZoomLevel);
					lPaint.setColor(0xb0FFFFFF);
					
					Paint lTextPaint = new Paint();
					lTextPaint.setTextSize(8*(float) mDensity);
					lTextPaint.setTypeface(Typeface.MONOSPACE);
					
					final float lTextWidth = lTextPaint.measureText(lText0);
					
					drawTextWithBackground(
						pCanvas,
						2,
						lText2,
						lTextPaint,
						lPaint,
						lTextWidth
					);
					
					drawTextWithBackground(
						pCanvas,
						1,
						lText1,
						lTextPaint,
						lPaint,
						lTextWidth
					);
					
					drawTextWithBackground(
						pCanvas,
						0,
						lText0,
						lTextPaint,
						lPaint,
						lTextWidth
					);
					
					final Paint lPaintForTarget = new Paint();
					final float lRadius = 13;
					lPaintForTarget.setColor(Color.RED);
					lPaintForTarget.setStrokeWidth(2);
					lPaintForTarget.setStyle(Paint.Style.STROKE);
					
					pCanvas.drawCircle(
						(float)mCurrentTargetToZoom[0], 
						(float)mCurrentTargetToZoom[1], 
						lRadius, 
						lPaintForTarget
					);
					
					if (mBBoxIsUsed){
						double[] lBBoxLeftTop = {mBBoxTopLat,mBBoxLeftLon};
						final PointF lLeftTop = degToPix (lBBoxLeftTop);
						
						double[] lBBoxRightBottom = {mBBoxBottomLat,mBBoxRightLon};
						final PointF lRightBottom = degToPix (lBBoxRightBottom);
						
						final RectF lBBoxRect = new RectF(
							lLeftTop.x,
							lLeftTop.y,
							lRightBottom.x,
							lRightBottom.y
						);
						
						lPaintForTarget.setStrokeWidth(1);
						
						pCanvas.drawRect(
							lBBoxRect, 
							lPaintForTarget
						);
					}
				}
				
				super.dispatchDraw(pCanvas);
			}
    	}
    }
    
    /**
     * WRAP_CONTENT at lat/lon {0, 0}, hanging by its bottom center.
     */
    @Override
	protected VMapView.LayoutParams generateDefaultLayoutParams()
    {
       	return new VMapView.LayoutParams(
       		VMapView.LayoutParams.WRAP_CONTENT,
       		VMapView.LayoutParams.WRAP_CONTENT,
       		null,
       		VMapView.LayoutParams.BOTTOM_CENTER,
       		0,
       		0
   		);
    }

    @Override
	public VMapView.LayoutParams generateLayoutParams(
		final AttributeSet pAttributeSet
	)
    {
    	return new VMapView.LayoutParams(
    		getContext(),
    		pAttributeSet
		);
    }
    
    /**
     * Params of any other class fail this check, and ViewGroup then converts them through
     * generateLayoutParams(ViewGroup.LayoutParams).
     */
    @Override
	protected boolean checkLayoutParams (
    	final ViewGroup.LayoutParams pLayoutParams
	)
    {
        return pLayoutParams instanceof VMapView.LayoutParams;
    }
    
    @Override
	protected VMapView.LayoutParams generateLayoutParams (
    	final ViewGroup.LayoutParams pLayoutParams
	)
    {
        return new VMapView.LayoutParams(pLayoutParams);
    }
    
    /**
     * The wanted size is the farthest right and bottom edge of any visible child placed on the
     * map, plus padding, raised to the suggested minimum and resolved against the parent's specs.
     * Children measure first because their sizes decide those edges.
     */
    @Override
	protected void onMeasure (
    	final int widthMeasureSpec,
    	final int heightMeasureSpec
	)
    {
		int maxHeight = 0;
        int maxWidth = 0;
        final int count = getChildCount();
        
        measureChildren(
        	widthMeasureSpec,
        	heightMeasureSpec
		);
        
        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);
            
            if (child.getVisibility() != GONE)
            {
                final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                final int childHeight = child.getMeasuredHeight();
                final int childWidth = child.getMeasuredWidth();
                // Before map info exists, degToPix returns null and the child adds nothing to the
                // size.
                final PointF lPoint = degToPix (lp.geoPoint);
				if (lPoint != null){
					final int x = (int)lPoint.x;
					final int y = (int)lPoint.y;
					int childRight = x;
					int childBottom = y;
					
					switch (lp.alignment)
	                {
		                case LayoutParams.TOP_LEFT:
		                    childRight = x + childWidth;
		                    childBottom = y+childHeight;
		                    break;
		                case LayoutParams.TOP_CENTER:
		                    childRight = x+childWidth/2;
		                    childBottom = y+childHeight;
		                    break;
		                case LayoutParams.TOP_RIGHT:
		                    childRight = x;
		                    childBottom = y+childHeight;
		                    break;
		                case LayoutParams.CENTER_LEFT:
		                    childRight = x+childWidth;
		                    childBottom = y+childHeight/2;
		                    break;
		                case LayoutParams.CENTER:
		                    childRight = x+childWidth/2;
		                    childBottom = y+childHeight/2;
		                    break;
		                case LayoutParams.CENTER_RIGHT:
		                    childRight = x;
		                    childBottom = y+childHeight/2;
		                    break;
		                case LayoutParams.BOTTOM_LEFT:
		                    childRight = x+childWidth;
		                    childBottom = y;
		                    break;
		                case LayoutParams.BOTTOM_CENTER:
		                    childRight = x+childWidth/2;
		                    childBottom = y;
		                    break;
		                case LayoutParams.BOTTOM_RIGHT:
		                    childRight = x;
		                    childBottom = y;
		                    break;
	                }
					
					// Offsets move the edge just as they move the child in layout.
					childRight += lp.offsetX;
	                childBottom += lp.offsetY;
	
	                maxWidth = Math.max(maxWidth, childRight);
	                maxHeight = Math.max(maxHeight, childBottom);
				}
            }
        }

        // Account for padding, then check against minimum height and width
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        setMeasuredDimension(
    		resolveSize(maxWidth, widthMeasureSpec),
    		resolveSize(maxHeight, heightMeasureSpec)
		);
    }

    /**
     * The given bounds are ignored; children are placed only from their geographic points.
     */
    @Override
	protected void onLayout (
    	final boolean changed, 
    	final int l, 
    	final int t, 
    	final int r, 
    	final int b
	)
    {
        	updateChildLayout();
    }

    /**
     * Keeps the same geographic point at the view center across a resize. The view re-anchors at
     * the old center, then moves the anchor pixel to the new center without recomputing the
     * lat/lon. On the first call the old size is 0 by 0, the anchor is already {0, 0}, so no
     * re-anchoring happens and the initial lat/lon ends up centered.
     */
    @Override
    protected void onSizeChanged (
    	final int pWidth, 
    	final int pHeight, 
    	final int pOldWidth, 
    	final int pOldHeight
	)
    {
    	final double[] lOldCenter = {pOldWidth/2.0,pOldHeight/2.0};
    	setTargetToZoom(lOldCenter);
    	
    	mCurrentTargetToZoom[0] = pWidth/2.0;
		mCurrentTargetToZoom[1] = pHeight/2.0;
		
    	// Buffers are rebuilt at full view size and blank; a zero dimension keeps the old ones.
    	if (pWidth > 0 && pHeight > 0){
    		mBitmapBuffer = Bitmap.createBitmap(
    			pWidth,
    			pHeight,
    			Bitmap.Config.ARGB_8888
			);
    		
        	mBitmapLocalBuffer = Bitmap.createBitmap(
    			pWidth,
    			pHeight,
    			Bitmap.Config.ARGB_8888
			);
    	}
    	
    	// The fit level depends on the view size, so the min zoom is recomputed.
    	computeMinZoomLevelFromBBox ();
    }
    
    /**
     * Same as onSizeChanged, but with buffers shrunk by the stretch factor for dispatchDraw2's
     * native-size buffer.
     */
    protected void onSizeChanged2 (
    	final int pWidth, 
    	final int pHeight, 
    	final int pOldWidth, 
    	final int pOldHeight
	)
    {
    	final double[] lOldCenter = {pOldWidth/2.0,pOldHeight/2.0};
    	setTargetToZoom(lOldCenter);
    	
    	mCurrentTargetToZoom[0] = pWidth/2.0;
		mCurrentTargetToZoom[1] = pHeight/2.0;
		
    	if (pWidth > 0 && pHeight > 0){
    		int lWidth = pWidth;
    		int lHeight = pHeight;
    		
    		// Buffers are reduced when the map is stretched
    		if (mStretch > 1.0){
    			// For example, 800 pixels at stretch 2 gives a 400-pixel buffer; a stretch of 1 or
    			// below keeps full size.
    			lWidth = (int) (lWidth/mStretch);
    			lHeight = (int) (lHeight/mStretch);
    		}
    		
    		mBitmapBuffer = Bitmap.createBitmap(
    			lWidth,
    			lHeight,
    			Bitmap.Config.ARGB_8888
			);
    		
        	mBitmapLocalBuffer = Bitmap.createBitmap(
    			lWidth,
    			lHeight,
    			Bitmap.Config.ARGB_8888
			);
    	}
    	
    	computeMinZoomLevelFromBBox ();
    }
    
    /**
     * Hiding this view, or an ancestor, also hides the zoom buttons.
     */
    @Override
	protected void onVisibilityChanged (
    	final View pChangedView, 
    	final int pVisibility
	)
    {
    	if (pVisibility != View.VISIBLE && mZoomButtonsControler != null)
    		mZoomButtonsControler.setVisible(false);
    	
    	super.onWindowVisibilityChanged (pVisibility);
    }
    
    @Override
    protected Parcelable onSaveInstanceState()
    {
    	Log.d("vvv","VMapView.onSaveInstanceState()");
    	return super.onSaveInstanceState();
    }
    
    /**
     * Undoes onAttachedToWindow: unregisters from the tile manager, unbinds the service, hides and
     * drops the zoom buttons, and drops both detectors. A later attach rebuilds them all.
     */
    @Override
	protected void onDetachedFromWindow()
    {
    	Log.d("vvv","VMapView.onDetachedFromWindow()");
    	if (mTileMan != null){
    		mTileMan.removeView(this);
    		mTileMan = null;
    	}
    	
    	getContext().unbindService(mConnection);
    	
        if (mZoomButtonsControler != null){
        	mZoomButtonsControler.setVisible(false);
            mZoomButtonsControler = null;
        }
        
        mGestureDetector = null;
        mScaleDetector = null;
        
        super.onDetachedFromWindow();
    }
    
    /**
     * Receives the tile manager from VDataService's binder and registers this view with it. The
     * placeholder, min zoom and zoom clamp all depend on map info, so they are recomputed once it
     * is available.
     */
    private final ServiceConnection mConnection = new ServiceConnection()
	{  
        public void onServiceConnected (
    		final ComponentName pClassName, 
    		final IBinder pService
		)
        {
  		  	final VDataService.VDataBinder lBinder = (VDataService.VDataBinder)pService;
            mTileMan = lBinder.getTileMan();
            
            mTileMan.addView(VMapView.this);

            updateCurrentWaitingTile();
            computeMinZoomLevelFromBBox ();
    		setZoomLevel(getZoomLevel());
        }  
  
        public void onServiceDisconnected (
    		final ComponentName pComponentName
		)
        {
        	mTileMan = null;
        }
    };
    
    /**
     * Shared by all constructors: screen density for debug text and the default smoothing tile
     * paint.
     */
    private void initView ()
    {
    	mDensity = getResources().getDisplayMetrics().density;
    	setTilePaint(getDefaultTilePaint());
    }
    
    private void setTargetToZoom (
    	final double[] pFuturTarget
	)
	{
		// mCurrentCentralLatLon is the geographic point drawn at pixel mCurrentTargetToZoom.
		// Moving the anchor pixel recomputes the point under it first, so the picture does not
		// jump. Re-anchoring happens when either coordinate differs. The passed array is kept
		// as the new anchor, not copied.
		if (pFuturTarget[0] != mCurrentTargetToZoom[0] || pFuturTarget[1] != mCurrentTargetToZoom[1]){
			// For example, with the anchor at (240, 400), re-anchoring at (0, 0) stores the
			// lat/lon found at (0, 0); degToPix then still returns the same pixel for every point.
			mCurrentCentralLatLon = pixToDeg (pFuturTarget);
			mCurrentTargetToZoom = pFuturTarget;
		}
	}
    
    /**
     * Also clears the zoom buttons' pending target, so the next press starts from the level
     * actually shown.
     */
    private void stopMove ()
    {
    	if (mTaskToMove != null)
    		mTaskToMove.cancel();

    	mOnZoomListener.mCurrentFutureZoomLevel = -1;
    }
    
    /**
     * Panning changes only the anchor pixel, which shifts every converted point by the same delta.
     */
    private void move (final double[] pPixDistance)
    {
    	mCurrentTargetToZoom[0] += pPixDistance[0];
    	mCurrentTargetToZoom[1] += pPixDistance[1];
    	checkViewIsInBBox ();
    	invalidateLayout();
    }
    
    /**
     * If the box's left or top edge has moved inside the view, the anchor is shifted back by that
     * amount so the edge sits at 0. For example, a left edge at x = 30 shifts the anchor 30 pixels
     * left. The right or bottom edge is then pulled out to the view's width or height. When the
     * box is smaller than the view, both corrections fire and the later one leaves the right and
     * bottom edges on the view's border.
     */
    private void checkViewIsInBBox ()
    {
    	if (mBBoxIsUsed)
    	{
	    	double[] lBBoxLeftTop = {mBBoxTopLat,mBBoxLeftLon};
			final PointF lLeftTopPix = degToPix (lBBoxLeftTop);

			if (lLeftTopPix != null)
			{
				if (lLeftTopPix.x > 0)
					mCurrentTargetToZoom[0] -= lLeftTopPix.x;
				
				if (lLeftTopPix.y > 0)
					mCurrentTargetToZoom[1] -= lLeftTopPix.y;
				
				double[] lBBoxRightBottom = {mBBoxBottomLat,mBBoxRightLon};
				final PointF lRightBottomPix = degToPix (lBBoxRightBottom);
				
				if (lRightBottomPix != null)
				{
					if (lRightBottomPix.x < getWidth())
						mCurrentTargetToZoom[0] -= lRightBottomPix.x-getWidth();
					
					if (lRightBottomPix.y < getHeight())
						mCurrentTargetToZoom[1] -= lRightBottomPix.y-getHeight();
				}
			}
    	}
    }

    /**
     * Takes the waiting_tile drawable, scales it to the current map's tile size if needed, and
     * caches it per tile-size key so maps with equal tile sizes share one bitmap. If the map is
     * not available, the previous placeholder stays in place.
     */
    private void updateCurrentWaitingTile ()
    {
    	if (mTileMan != null &&
    		mTileMan.getAvailableMapNames().contains(mCurrentMapName))
    	{
    		final VMTileManager.MapInfo lMapInfo = getMapInfoByMapName(mCurrentMapName);
    		if (lMapInfo != null)
    		{
    			if (mWaitingTiles.containsKey(lMapInfo.tileSizeToString()) == false)
    			{
    				final BitmapDrawable lDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.waiting_tile);
    				if (lDrawable == null){
    					Log.e("vvv","VMapView.updateCurrentWaitingTile: No R.drawable.waiting_tile.");
    					return;
    				}
    				Bitmap lWaitingBitmap = lDrawable.getBitmap();
    				
    				if (lWaitingBitmap.getWidth() != lMapInfo.tileSize[0] ||
						lWaitingBitmap.getHeight() != lMapInfo.tileSize[1])
		    		{
		    			lWaitingBitmap = Bitmap.createScaledBitmap(
		    				lWaitingBitmap, 
		    				lMapInfo.tileSize[0], 
		    				lMapInfo.tileSize[1], 
		    				true
		    			);
		    		}
    				
    				mWaitingTiles.put(
    					lMapInfo.tileSizeToString(), 
    					lWaitingBitmap
					);
    			}
    			
    			mCurrentWaitingTile = mWaitingTiles.get(lMapInfo.tileSizeToString());
    		}
    	}
    }
    
    /**
     * Uses the larger fit level, so the box covers the view in both directions, then rounds up to
     * a whole level. setZoomLevel then raises the current zoom if it is now below the minimum.
     */
    private void computeMinZoomLevelFromBBox ()
    {
    	if (mBBoxIsUsed)
    	{
	    	BBox lBBox = new BBox(
	    		mBBoxLeftLon,
				mBBoxBottomLat,
				mBBoxRightLon,
				mBBoxTopLat
	    	);
			
			mBBoxMinZoomLvl = computeZoomLevelFromBBox(lBBox, true);
			mBBoxMinZoomLvl = Math.ceil(mBBoxMinZoomLvl);

	    	setZoomLevel(mCurrentZoomLevel);
    	}
    }
    
    /**
     * Both corners are converted to tile units at level 0. The level z at which tileSize times the
     * extent times 2 to the power z times mStretch equals the view size is z = log2(view /
     * (tileSize * extent) / stretch). For example, 512 pixels, 256-pixel tiles and an extent of
     * 0.5 give 2. pMax picks the larger level, where the box covers the view, and otherwise the
     * smaller, where it fits. Without map info the result is 0.
     */
    private double computeZoomLevelFromBBox(
    	BBox pBBox,
    	boolean pMax
    )
    {
    	double lZoomLevel;
    	final VMTileManager.MapInfo lMapInfo = getMapInfoByMapName(mCurrentMapName);

        if (lMapInfo == null)
        	lZoomLevel = 0;
        else{
    		// Convert lon lat to tile position
        	double[] lBottomLeftLatLon = {pBBox.mBottomLat,pBBox.mLeftLon};
        	// Height is the bottom-left row minus the top-right row, positive when rows grow
        	// downward as pixel y does in degToPix.
        	double[] lTopRightLatLon = {pBBox.mTopLat,pBBox.mRightLon};
	    	double[] lBottomLeftTilePos = VMTileManager.GeoToTilePosition(0, lBottomLeftLatLon);
	    	double[] lTopRightTilePos = VMTileManager.GeoToTilePosition(0, lTopRightLatLon);
	    	double lBBoxWidth = lTopRightTilePos[0]-lBottomLeftTilePos[0];
	    	double lBBoxHeight = lBottomLeftTilePos[1]-lTopRightTilePos[1];
	    	
	    	// Compute the zoom level at which the BBox fills the view
	    	double lMinZoomLevelOfWidth = Math.log(getWidth()/(lMapInfo.tileSize[0]*lBBoxWidth)/mStretch)/sLog2;
	    	double lMinZoomLevelOfHeight = Math.log(getHeight()/(lMapInfo.tileSize[1]*lBBoxHeight)/mStretch)/sLog2;
	    	lZoomLevel = pMax ? Math.max(lMinZoomLevelOfHeight, lMinZoomLevelOfWidth) : Math.min(lMinZoomLevelOfHeight, lMinZoomLevelOfWidth);
        }
    	return lZoomLevel;
    }
    
    /**
     * Null until the service has connected.
     */
    private VMTileManager.MapInfo getMapInfoByMapName (
    	final String pMapName
	)
    {
    	return mTileMan == null ? null : mTileMan.getMapInfoByMapName(pMapName);
    }
    
    /**
     * Natural log of 2, dividing natural logs to turn them into base-2 zoom steps.
     */
    private final static double sLog2 = Math.log(2);
    
    /**
     * Numbers the grid cells in square rings around the target tile: the target gets 0, ring 1
     * gets 1 to 8, ring 2 gets 9 to 24, and so on. Every offset receives a distinct value. The
     * walk around each ring starts at a point that depends on which quarter of its tile the center
     * occupies.
     */
    private static int ComputePriority(
		final int pTileCol, 
		final int pTileRow,
		final int pTargetCol, 
		final int pTargetRow,
		final double pTilePosX,
		final double pTilePosY
	)
	{
		final int lDeltaCol = pTileCol-pTargetCol;
		final int lDeltaRow = pTileRow-pTargetRow;
		final int lDeltaColAbs = Math.abs(lDeltaCol);
		final int lDeltaRowAbs = Math.abs(lDeltaRow);
		final int lDeltaMax;
		final int lStart;
		int lPriorityLevel;
		
		if (lDeltaColAbs > lDeltaRowAbs)
			lDeltaMax = lDeltaColAbs;
		else
			lDeltaMax = lDeltaRowAbs;
		
		if (lDeltaMax == 0)
			lPriorityLevel = 0;
		else
		{
			// Ring k starts after the (2k-1) squared cells inside it: 1 for ring 1 and 9 for ring
			// 2.
			lStart = (int) Math.pow(((lDeltaMax-1)*2)+1,2);
			lPriorityLevel = lStart;
			
			// Perimeter index, running down the right side from its top, leftward along the
			// bottom, up the left side, then rightward along the top. With the center in its
			// tile's lower-right quarter, ring 1 puts 1 right of the target, 2 below-right, 3
			// below, and the above-right cell wraps to 8.
			if (lDeltaCol == lDeltaMax)
				lPriorityLevel += lDeltaRow;
			else if (lDeltaRow == lDeltaMax)
				lPriorityLevel += ((lDeltaMax*2)-lDeltaCol);
			else if (-lDeltaCol == lDeltaMax)
				lPriorityLevel += ((lDeltaMax*4)-lDeltaRow);
			else			
				lPriorityLevel += ((lDeltaMax*6)+lDeltaCol);
			
			// Rotates the walk's start by 2k, 4k or 6k cells according to the center's quarter.
			// The lower-right quarter needs no rotation.
			if (pTilePosX > 0.5){
				if (pTilePosY <= 0.5)
					lPriorityLevel -= (lDeltaMax*6);
			}
			else if (pTilePosY <= 0.5)
				lPriorityLevel -= (lDeltaMax*4);
			else
				lPriorityLevel -= (lDeltaMax*2);
			
			// A ring of radius k has 8k cells, and the loops below wrap the value back into the
			// range from start to start plus 8k.
			final int lPerimeter = (lDeltaMax*2)*4;
			final int lEnd = lStart+lPerimeter; 
			
			while (lPriorityLevel < lStart)
				lPriorityLevel += lPerimeter;
			
			while (lPriorityLevel >= lEnd)
				lPriorityLevel -= lPerimeter;
		}
		return lPriorityLevel;
	}

    /**
     * Children follow the map immediately, instead of waiting for a layout pass, and the map is
     * redrawn.
     */
    private void invalidateLayout ()
    {
	    updateChildLayout ();
       	invalidate();
    }
    
    /**
     * Places each visible child so its aligned point, plus padding and offsets, lands on degToPix
     * of its geoPoint, keeping its measured size. The first null conversion, which happens before
     * map info, returns and skips all remaining children.
     */
    private void updateChildLayout ()
    {
        final int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE)
            {
                final VMapView.LayoutParams lp = (LayoutParams) child.getLayoutParams();
                final int childHeight = child.getMeasuredHeight();
                final int childWidth = child.getMeasuredWidth();
                final PointF lPoint = degToPix (lp.geoPoint);
                if  (lPoint == null)
                	return;
                
                final int x = (int)lPoint.x;
                final int y = (int)lPoint.y;
                
                int childLeft = x;
                int childTop = y;

                switch (lp.alignment)
                {
	                case LayoutParams.TOP_LEFT:
	                    childLeft = getPaddingLeft() + x;
	                    childTop = getPaddingTop() + y;
	                    break;
	                case LayoutParams.TOP_CENTER:
	                    childLeft = getPaddingLeft() + x - childWidth/2;
	                    childTop = getPaddingTop() + y;
	                    break;
	                case LayoutParams.TOP_RIGHT:
	                    childLeft = getPaddingLeft() + x - childWidth;
	                    childTop = getPaddingTop() + y;
	                    break;
	                case LayoutParams.CENTER_LEFT:
	                    childLeft = getPaddingLeft() + x;
	                    childTop = getPaddingTop() + y - childHeight/2;
	                    break;
	                case LayoutParams.CENTER:
	                    childLeft = getPaddingLeft() + x - childWidth/2;
	                    childTop = getPaddingTop() + y - childHeight/2;
	                    break;
	                case LayoutParams.CENTER_RIGHT:
	                    childLeft = getPaddingLeft() + x - childWidth;
	                    childTop = getPaddingTop() + y - childHeight/2;
	                    break;
	                case LayoutParams.BOTTOM_LEFT:
	                    childLeft = getPaddingLeft() + x;
	                    childTop = getPaddingTop() + y - childHeight;
	                    break;
	                case LayoutParams.BOTTOM_CENTER:
	                    childLeft = getPaddingLeft() + x - childWidth/2;
	                    childTop = getPaddingTop() + y - childHeight;
	                    break;
	                case LayoutParams.BOTTOM_RIGHT:
	                    childLeft = getPaddingLeft() + x - childWidth;
	                    childTop = getPaddingTop() + y - childHeight;
	                    break;
                }

                
                childLeft += lp.offsetX;
                childTop += lp.offsetY;

            	child.layout (
        			childLeft,
        			childTop,
        			childLeft + childWidth,
        			childTop + childHeight
    			);
            }
        }
    }
    
    /**
     * Collects the tile numbers in grid order and asks the tile manager for them; dispatchDraw
     * pairs the returned tiles with the grid by index. The result is null before the service
     * connects.
     */
    private Vector<VMTileManager.Tile> getTiles(
    	final Vector<VMapView.TileNumAndPixPos> pTileNumAndPixPosList,
    	final Calendar pCalendar
	)
    {
    	Vector<VMTileManager.Tile> lTileList = null;
    	final Vector<VMTileManager.TileNumber> lTileNumList = new Vector<VMTileManager.TileNumber>();
		
		for (VMapView.TileNumAndPixPos lTileNumAndPixPos : pTileNumAndPixPosList)
			lTileNumList.add(lTileNumAndPixPos.tileNumber);
		
    	if (mTileMan != null)
    		lTileList = mTileMan.getTiles(
        		mCurrentMapName, 
        		lTileNumList, 
            	pCalendar
        	);
    	
		return lTileList;
    }

    /**
     * The listener is called only when one of the two counts differs from what was last sent, not
     * on every frame.
     */
    private void setLoadingValue (
    	final int pCurrentValue,
		final int pMaxValue
	)
    {
    	if (mMaxLoadingValue != pMaxValue || mCurrentLoadingValue != pCurrentValue){
    		mMaxLoadingValue = pMaxValue;
    		mCurrentLoadingValue = pCurrentValue;
    		
    		if (mListener != null)
    			mListener.onLoadingValueChanged(
    				mCurrentLoadingValue,
        			mMaxLoadingValue
    			);
    	}
    }
    
    /**
     * Draws one debug line in the bottom-left corner with a fixed-width background. Row 0 is
     * lowest and each row sits one text height higher, with a 5-pixel margin from the left and
     * bottom edges.
     */
    private void drawTextWithBackground (
    	final Canvas pCanvas,
    	final int pRow,
		final String pText, 
		final Paint pTextPaint, 
		final Paint pBackgroundPaint,
		final float pWidth
	)
    {
    	final float lTextSize = pTextPaint.getTextSize();
		final float lPixPosX = 5;
		final float lPixPosY = (getHeight()-pRow*lTextSize)-5;
		
		pCanvas.drawRect(
			lPixPosX,
			lPixPosY-lTextSize,
			lPixPosX+pWidth,
			lPixPosY,
			pBackgroundPaint
		);
		
		pCanvas.drawText(
			pText,
			lPixPosX,
			lPixPosY,
			pTextPaint
		);
    }
}
