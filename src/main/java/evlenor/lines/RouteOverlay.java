/*
 * Loads one relation by id through the data manager, then requests its node members and way
 * members and draws them. Ways with role "platform" and filtered nodes become markers, other ways
 * become connected line segments. Each request may return the element at once or later through one
 * of the four listeners; both paths go through the same add methods, which accept only ids still
 * held in the expected sets. Every accepted element also extends the node set from which the
 * bounding box is rebuilt, and the view is refitted when that box changes. Nothing is requested
 * until a data manager is set.
 */
package evlenor.lines;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import evlenor.bookmark.VBookmarkService;
import evlenor.depboard.R;
import evlenor.map.MapFragment.ElementFilter;
import evlenor.map.Node;
import evlenor.map.OsmElement;
import evlenor.map.Relation;
import evlenor.map.Relation.Member;
import evlenor.map.VHelper;
import evlenor.map.VHelper.SortedOsmElements;
import evlenor.map.VLoadingManager.LoadingInfo;
import evlenor.map.VMapView;
import evlenor.map.VMapView.BBox;
import evlenor.map.VOsmDataManager;
import evlenor.map.VOsmDataManager.LoadedElement;
import evlenor.map.VOsmDataManager.OnUpdateListener;
import evlenor.map.VOsmDataManager.OutMode;
import evlenor.map.VOverlay;
import evlenor.map.Way;

public class RouteOverlay implements VOverlay {

    private VOsmDataManager mOsmDataMan = null;
    private VBookmarkService mBookmarkService = null;

	private VMapView mMapView = null;
	private OnEventListener mListener = null;
	private Calendar mCalendarToRefresh = null;

	// RelationId => Relation => nodeIds(platform) => nodes
	// => wayIds => ways => nodeIds
	// => nodes

	private Relation mCurrentRelation = null;
	private long mCurrentRouteId = 0;
	/**
	 * Node member ids of the current relation not yet received; addNode removes an id on arrival,
	 * so a repeated or stale callback is ignored.
	 */
	private Set<Long> mExpectedNodeIds = new HashSet<>();

	private SortedOsmElements mCurrentPlatforms = new SortedOsmElements();
	/**
	 * Platform way ids still awaited, with the same accept-once rule as mExpectedNodeIds.
	 */
	private Set<Long> mExpectedPlatformWayIds = new HashSet<>();
	private Set<Long> mExpectedWayIds = new HashSet<>();
	/**
	 * Nodes of every received platform way by id, used to place way centers when drawing and
	 * tapping.
	 */
	private Map<Long, Node> mCurrentPlatformWayNodes = new HashMap<>();
	/**
	 * Flat lat, lon values of the route line, grouped so each four values describe one segment;
	 * mWayPointsSize counts used values, not points.
	 */
	private double[] mWayPoints = null;
	private int mWayPointsSize = 0;
	/**
	 * Every node received so far for the current relation; updateBBox builds the box from this set
	 * alone.
	 */
	private Set<Node> mEveryNodeForBBox = new HashSet<>();

	private Bitmap mBookmarkBitmap = null;
	private float mDisplayDensity = 1.0f;

	private boolean mUseBBox = true;
	private BBox mRelationBBox = new BBox();

	public interface OnEventListener {
		public void onIsInvoleInLoadingChanged();
    }

	public RouteOverlay(Context pContext) {
		Resources lResources = pContext.getResources();
		BitmapDrawable lBookmarkDrawable = (BitmapDrawable) lResources.getDrawable(R.drawable.bookmarks_16);
		mBookmarkBitmap = lBookmarkDrawable.getBitmap();

		mDisplayDensity = lResources.getDisplayMetrics().density;
	}
	
	@Override
	public void finalize() {
		mMapView = null;
		mOsmDataMan = null;
		mListener = null;
		
		mWayPointsSize = 0;
		mWayPoints = null;
	}

	/**
	 * Bookmarked elements are collected first and drawn after the rest, so their bitmap markers
	 * are painted on top of the plain markers.
	 */
	@Override
	public void draw(Canvas pCanvas, VMapView pMapView) {
		// A new map view is adopted here; with the bounding box mode on, it is refitted to the
		// route at once.
		if (mMapView != pMapView) {
			mMapView = pMapView;
			if (mUseBBox) {
				moveToViewAll();
			}
		}

		if ((mMapView == null) || (mOsmDataMan == null)) {
			return;
		}
		if (mCurrentRouteId==0) { return; }
		if (mCurrentRelation == null) { return; }

		Paint lWayPaint = new Paint();
		lWayPaint.setStrokeJoin(Paint.Join.ROUND);           // set the join to round
		lWayPaint.setStrokeCap(Paint.Cap.ROUND);             // set the paint cap to round too
		lWayPaint.setStrokeWidth(5 * mDisplayDensity);              // set the width
		int lColor = VHelper.GetColor(mCurrentRelation, mMapView.getContext());
		lWayPaint.setColor(lColor);
		VHelper.ColorHsvFactor(lColor, 1f, 0.5f, 1f);

		// The size is passed as a count of values, so a way of three nodes A, B, C, stored as A,
		// B, B, C (eight values), gives the segments A-B and B-C.
		float[] lPixPos = pMapView.degToPix(mWayPoints, mWayPointsSize);
		if (lPixPos != null) {
			pCanvas.drawLines(lPixPos, 0, mWayPointsSize, lWayPaint);
		}

		// Accumulate bookmark nodes and ways
		Set<Node> lBookmarkNodeList = new HashSet<>();
		for(Node lNode : mCurrentPlatforms.nodes.values()) {
            if ((mBookmarkService != null) && (mBookmarkService.containsNode(lNode.id))) {
                lBookmarkNodeList.add(lNode);
            } else {
                ElementFilter lElementFilter = VHelper.GetAElementFilter(lNode);
                if (lElementFilter != null) {
                    VHelper.DrawNode(pCanvas, pMapView, lNode, null, lElementFilter.getInColor(), lElementFilter.getOutColor(), mDisplayDensity);
                }
            }
		}

		Set<Way> lBookmarkWayList = new HashSet<>();
		for(Way lWay : mCurrentPlatforms.ways.values()) {
            if ((mBookmarkService != null) && (mBookmarkService.containsWay(lWay.id))) {
                lBookmarkWayList.add(lWay);
            } else {
                ElementFilter lElementFilter = VHelper.GetAElementFilter(lWay);
                if (lElementFilter != null) {
                    VHelper.DrawWayCenter(pCanvas, mMapView, lWay, mCurrentPlatformWayNodes, null, lElementFilter.getInColor(), lElementFilter.getOutColor(), mDisplayDensity);
                }
            }
		}

		// Draw bookmark nodes and ways
		for(Node lNode : lBookmarkNodeList) {
			ElementFilter lElementFilter = VHelper.GetAElementFilter(lNode);
			if (lElementFilter != null) {
				VHelper.DrawNode(pCanvas, pMapView, lNode, mBookmarkBitmap, lElementFilter.getInColor(), lElementFilter.getOutColor(), mDisplayDensity);
			}
		}

		for(Way lWay : lBookmarkWayList) {
			ElementFilter lElementFilter = VHelper.GetAElementFilter(lWay);
			if (lElementFilter != null) {
				VHelper.DrawWayCenter(pCanvas, pMapView, lWay, mCurrentPlatformWayNodes, mBookmarkBitmap, lElementFilter.getInColor(), lElementFilter.getOutColor(), mDisplayDensity);
			}
		}
	}

    /**
     * Nodes use their own position and platform ways use a center computed from
     * mCurrentPlatformWayNodes; any other element type returns false before the balloon is
     * touched.
     */
    public boolean onTap(OsmElement pElem, VMapView pMapView) {
        if (pMapView == null) { return false; }
        if (mOsmDataMan == null) { return false; }
        if (mCurrentRouteId == 0) { return false; }

        double[] lLatLon;
        if (pElem instanceof Node) {
            lLatLon = new double[]{((Node) pElem).lat, ((Node) pElem).lon};
        }
        else if (pElem instanceof Way) {
            lLatLon = VHelper.GetWayCenter((Way)pElem, mCurrentPlatformWayNodes);
        }
        else {
            return false;
        }

        // Update balloon
        View lBalloon = pMapView.findViewById(R.id.balloon);
        VHelper.UpdateBalloon(lBalloon, pElem, lLatLon, pMapView);

        // The balloon is updated even when no center is found; the return only reports whether a
        // position existed.
        return (lLatLon != null);
    }

	@Override
	public boolean onTap(PointF pPosition, VMapView pMapView) {
		if (mOsmDataMan == null) { return false; }
		if (mCurrentRouteId == 0) { return false; }
		if (mCurrentRelation == null) { return false; }

		// Find nearest element in the relation
		OsmElement lNearestElement = VHelper.GetNearestElem(mCurrentPlatforms, mCurrentPlatformWayNodes, pPosition, mMapView);

        return onTap(lNearestElement, pMapView);
	}


	/**
	 * A route id set earlier could not be requested without a manager, so it is requested here
	 * once the relation is still missing.
	 */
	public void setOsmDataManager(VOsmDataManager pOsmDataMana) {
		mOsmDataMan = pOsmDataMana;

		// A route that could not be requested or received without a manager is requested now.
		if ((mOsmDataMan != null) && (mCurrentRouteId != 0) && (mCurrentRelation == null)) { requestRelation(); }
		updateBBox();
		if (mMapView != null) { mMapView.invalidate(); }
	}

	/**
	 * The relation is requested again with the new date, which repeats setRelation and reloads all
	 * members.
	 */
	public void setCalendarToRefresh(Calendar pCalendarToRefresh) {
		mCalendarToRefresh = pCalendarToRefresh;

		requestRelation();
		if (mMapView != null) { mMapView.invalidate(); }
	}

    public void setBookmarkService(VBookmarkService pBookmarkService) {
        mBookmarkService = pBookmarkService;

        if (mMapView != null) { mMapView.invalidate(); }
    }

	/**
	 * The old relation is dropped first so its members and line points are cleared before the new
	 * request, which may return the relation at once.
	 */
	public void setCurrentRouteId(long pRouteId) {
		mCurrentRouteId = pRouteId;

		setRelation(null);

		requestRelation();

		updateBBox();

		if (mMapView != null) { mMapView.invalidate(); }
	}

	public void setListener(OnEventListener pListener) {
		mListener = pListener;
	}
	/**
	 * True while the manager still reports pending loads for any of the four listeners this
	 * overlay registers.
	 */
	public boolean isInvoleInLoading() {

		if (mOsmDataMan == null) { return false; }

		Collection<OnUpdateListener> lListeners = new HashSet<>();
		lListeners.add(mRelationListener);
		lListeners.add(mNodeListener);
		lListeners.add(mWayListener);
		lListeners.add(mPlatformWayListener);

		return mOsmDataMan.listenerInvolveInLoading(lListeners);
	}

	public Collection<OnUpdateListener> getOnUpdateListeners() {
		Collection<OnUpdateListener> lListeners = new HashSet<>();
		lListeners.add(mRelationListener);
		lListeners.add(mNodeListener);
		lListeners.add(mWayListener);
		lListeners.add(mPlatformWayListener);
		return lListeners;
	}

	/**
	 * Fits the map to the current relation box, passing -0.2 as the second argument.
	 */
	public void moveToViewAll() {
		if (mMapView != null) {
			mMapView.moveTo(mRelationBBox, -0.2);
		}
	}

	/**
	 * Turning the mode on refits immediately; turning it off leaves the view where it is.
	 */
	public void setUseBBox(boolean pUseBBox) {
		mUseBBox = pUseBBox;
		if (mUseBBox) { moveToViewAll(); }
	}

	public boolean getUseBBox() {
		return mUseBBox;
	}

	// **********************************************
	// Private
	// **********************************************
	private void updateBBox() {
		// Used as a flag: becomes 1 only when the new box differs from the stored one.
		int lChanged = 0;

		// Do nothing
		if (mOsmDataMan == null) { return; }
		if (mCurrentRouteId == 0) { return; }
		if (mCurrentRelation == null) { return; }

		// Recompute the bounding box
		BBox lNewBBox = VHelper.GetBBoxFromNodeList(mEveryNodeForBBox, null);
		lChanged |= (!mRelationBBox.equals(lNewBBox)) ? 1  : 0;
		mRelationBBox = lNewBBox;

		//Move to all is new zone is discovered
		if (mUseBBox && (lChanged != 0)) { moveToViewAll(); }
	}

	private OnUpdateListener mRelationListener = new OnUpdateListener() {
		@Override
		public void onUpdate(LoadedElement pElement, int pSource) {
			// Its members cannot be requested without a manager; setOsmDataManager asks again.
			if (mOsmDataMan != null) { setRelation(pElement.getRelation()); }
		}
	};

	/**
	 * Does nothing without a manager; setOsmDataManager requests the route once one is set.
	 */
	private void requestRelation() {
		if (mOsmDataMan == null) { return; }
		// The returned element may hold no relation yet; setRelation then clears state and
		// mRelationListener applies the relation when it arrives.
		LoadedElement lElem = mOsmDataMan.requestRelation("OverpassQL", mCurrentRouteId, mRelationListener, mCalendarToRefresh, true);
		setRelation(lElem.getRelation());
	}



	/**
	 * Called with null to reset; both request methods clear their lists and return early, leaving
	 * only the empty box and a redraw.
	 */
	private void setRelation(Relation pRelation) {
		mCurrentRelation = pRelation;

		// Reset the nodes used for the bounding box
		mEveryNodeForBBox.clear();

		// Fill the way lists
		requestWays();
		// Fill with nodes
		requestNodes();

		updateBBox();
		if (mMapView != null) { mMapView.invalidate(); }
		if (mListener != null) { mListener.onIsInvoleInLoadingChanged();;}
	}


	private OnUpdateListener mNodeListener = new OnUpdateListener() {
		@Override
		public void onUpdate(LoadedElement pElement, int pSource) {
			
			// Nodes that arrive but fail the filter return false, so no box update or redraw
			// follows, though the listener is still told.
			boolean lAdded = addNode(pElement.getNode());
			if (lAdded) {
				updateBBox();
				if (mMapView != null) { mMapView.invalidate(); }
			}
			if (mListener != null) { mListener.onIsInvoleInLoadingChanged();;}
		}
	};


	private void requestNodes() {
		// Clearing happens before the null check so a null relation also empties the platform
		// nodes.
		mExpectedNodeIds.clear();
		mCurrentPlatforms.nodes.clear();
		if (mCurrentRelation == null) { return; }

		Vector<Long> lNodeIds = mCurrentRelation.getMemberIds(OsmElement.TYPE_NODE, null);
		mExpectedNodeIds.addAll(lNodeIds);
		for(int lIndex=lNodeIds.size()-1 ; lIndex>=0 ; lIndex--) {
			long lNodeId = lNodeIds.get(lIndex);
			// A node already available is added at once; otherwise addNode gets null here, returns
			// false, and mNodeListener delivers it later.
			LoadedElement lNodeElem = mOsmDataMan.requestNode("OverpassQL", lNodeId, mNodeListener, mCalendarToRefresh, true);
			addNode(lNodeElem.getNode());
		}
	}

	/**
	 * Returns true only for an awaited node that passes the element filter; an awaited node
	 * without a filter is still removed from the expected set.
	 */
	private boolean addNode(Node pNode) {
		//Add node in the set list
		if ((pNode == null) || !mExpectedNodeIds.contains(pNode.id)) { return false; }

		mExpectedNodeIds.remove(pNode.id);

        ElementFilter lElementFilter = VHelper.GetAElementFilter(pNode);
        if (lElementFilter != null) {
            mCurrentPlatforms.add(pNode);
            mEveryNodeForBBox.add(pNode);
			return true;
        }

		return false;
	}

	/**
	 * Resets the route line and platform ways, then requests each way member; ways with role
	 * "platform" are requested in BODY mode and kept as platform markers, all others in SKEL mode
	 * and turned into line points.
	 */
	private void requestWays() {
		mExpectedPlatformWayIds.clear();
		mExpectedWayIds.clear();
		mWayPoints=null; mWayPointsSize=0;
		mCurrentPlatforms.ways.clear();
		if (mCurrentRelation == null) { return; }

		for (Member lMember : mCurrentRelation.members) {
			if (lMember.type != OsmElement.TYPE_WAY) { continue; }
			long lWayId = lMember.ref;

			if (lMember.role.equals("platform")) {
				mExpectedPlatformWayIds.add(lWayId);
				LoadedElement lNodeElem = mOsmDataMan.requestWayAndTheirNodes("OverpassQL", lWayId, mPlatformWayListener, mCalendarToRefresh, true, LoadingInfo.SavingMode.SAVE_AFTER_DOWNLOADING, VOsmDataManager.OutMode.BODY);
				addPlatformWay(lNodeElem);
			}
			else {
				mExpectedWayIds.add(lWayId);
				LoadedElement lNodeElem = mOsmDataMan.requestWayAndTheirNodes("OverpassQL", lWayId, mWayListener, mCalendarToRefresh, true, LoadingInfo.SavingMode.SAVE_AFTER_DOWNLOADING, OutMode.SKEL);
				addWay(lNodeElem);
			}
		}

	}

	/**
	 * Accepted platform ways extend the box and trigger a redraw; the listener is notified in
	 * every case so loading state stays current.
	 */
	private OnUpdateListener mPlatformWayListener = new OnUpdateListener() {
		@Override
		public void onUpdate(LoadedElement pElement, int pSource) {
			boolean lAdded = addPlatformWay(pElement);
			if (lAdded) {
				updateBBox();
				if (mMapView != null) { mMapView.invalidate(); }
			}
			if (mListener != null) { mListener.onIsInvoleInLoadingChanged();;}
		}
	};

	/**
	 * The way's nodes are merged into mCurrentPlatformWayNodes so draw and onTap can compute its
	 * center.
	 */
	private boolean addPlatformWay(LoadedElement pElem) {
		Way lWay = pElem.getWay();
		if ((lWay == null) || !mExpectedPlatformWayIds.contains(lWay.id)) { return false; }

		mExpectedPlatformWayIds.remove(lWay.id);
		mCurrentPlatforms.add(lWay);
        mCurrentPlatformWayNodes.putAll(pElem.getOsm().nodes);
        mEveryNodeForBBox.addAll(pElem.getOsm().nodes.values());

		return true;
	}

	/**
	 * Same pattern as the platform listener, but each accepted way appends segments to the route
	 * line.
	 */
	private OnUpdateListener mWayListener = new OnUpdateListener() {
		@Override
		public void onUpdate(LoadedElement pElement, int pSource) {
			boolean lAdded = addWay(pElement);
			if (lAdded) {
				updateBBox();
				if (mMapView != null) { mMapView.invalidate(); }
			}

			if (mListener != null) { mListener.onIsInvoleInLoadingChanged();;}
		}
	};

	/**
	 * Appends the way's nodes to mWayPoints in order; the first and last node once and every inner
	 * node twice, so each pair of points forms one independent segment for drawLines.
	 */
	private boolean addWay(LoadedElement pElem) {
		Way lWay = pElem.getWay();
		if ((lWay == null) || !mExpectedWayIds.contains(lWay.id)) {
			return false;
        }

		mExpectedWayIds.remove(lWay.id);

		for(int lIndex=0 ; lIndex<lWay.nodeIds.size() ; lIndex++) {
			//Add the mandatory waypoint (begin and end)
            mWayPoints = VHelper.checkSizeAndIncreaseIfNeed(mWayPoints, mWayPointsSize, 4, 500);

			Long lNodeId = lWay.nodeIds.get(lIndex);
			Node lNode = pElem.getOsm().nodes.get(lNodeId);
			mWayPoints[mWayPointsSize] = lNode.lat;
			mWayPoints[mWayPointsSize+1] = lNode.lon;
			mWayPointsSize+=2;

			if ((lIndex>0) && (lIndex<lWay.nodeIds.size()-1)) {
				// Inner waypoints are added twice: each line segment needs its own start and end point
                mWayPoints[mWayPointsSize] = lNode.lat;
                mWayPoints[mWayPointsSize+1] = lNode.lon;
                mWayPointsSize+=2;
            }
        }
        // All nodes of the way, not only those on the line, are added to the bounding box set.
        mEveryNodeForBBox.addAll(pElem.getOsm().nodes.values());
        return true;
	}
}
