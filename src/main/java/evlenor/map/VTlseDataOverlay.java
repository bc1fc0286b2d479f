/*
 * Draws the map overlay for the tiles in view: OSM nodes and ways that match a filter, plus
 * bookmarked elements. It also resolves a tap to the nearest such element. draw fetches tile data
 * through getOsmDataList at a fixed data zoom level and paints a translucent box on each tile
 * whose data has not arrived. It also batches node coordinates per filter and reports the loaded
 * and shown tile counts. A tap on a node starts a relation lookup; the results arrive through the
 * listener fields and are pushed to the LineView. Only draw sets mMapView, so refresh and the map
 * invalidations do nothing until draw has run once, and after finalize draw and onTap return
 * early.
 */
package evlenor.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import evlenor.bookmark.VBookmarkService;
import evlenor.depboard.R;

public class VTlseDataOverlay implements VOverlay{
	private Bitmap mBookmarkBitmap = null;
	private float mDisplayDensity = 1f;
	/**
	 * Placeholder until the constructor reads the waiting-tile colour resource; that colour is
	 * painted at alpha 150 over tiles whose data is missing.
	 */
	private int mWaitingTileColor = 0xFF0000;
	/**
	 * Last tile counts sent to the listener, kept so that setLoadingValue notifies only on a
	 * change.
	 */
	private int mMaxLoadingValue = 0;
	private int mCurrentLoadingValue = 0;
	private boolean mShowStopPosition = true;
	//
	private VOsmDataManager mOsmDataManager = null;
	private View mZoomLevelTooLow = null;
	private LineView mLineView = null;
	private OnEventListener mOnEventListener = null;
	/**
	 * Zoom level at which data tiles are requested, separate from the display zoom; draw, onTap
	 * and refresh all use it.
	 */
	private int mDataZoomLevel = 17;
	/**
	 * Below this display zoom no data is fetched or tapped, and the too-low view is shown.
	 */
	private double mMinLevelToShowNode = 15d;
	private List<MapFragment.ElementFilter> mElementFilters = new ArrayList<MapFragment.ElementFilter>();
	/**
	 * Node whose relations are listed; showRelations compares it by id, so tapping the same node
	 * again does not reload.
	 */
	private Node mCurrentNodeToShowRelations = null;
	/**
	 * Read only by drawRelations, and cleared whenever a different node is tapped.
	 */
	private Map<Long, VOsmDataManager.LoadedElement> mRelIdToNodesAndWays = new HashMap<Long, VOsmDataManager.LoadedElement>();
	/**
	 * Relations collected for the current node and handed to the LineView.
	 */
	private Vector<Relation> mRelations = new Vector<Relation>();
	private VMapView mMapView = null;
	private VBookmarkService mBookmarkService = null;
	/**
	 * Per-filter coordinate buffers reused across frames, with latitudes and longitudes
	 * interleaved; the used length of each is in mFilterToPointsSize.
	 */
	private Map<MapFragment.ElementFilter, double[]> mFilterToPoints = new HashMap<MapFragment.ElementFilter, double[]>();
	private Map<MapFragment.ElementFilter, Integer> mFilterToPointsSize = new HashMap<MapFragment.ElementFilter, Integer>();

	public static class DataLoadingInfo{
		public File mFile;
		public String mUrlPath;
		public String mTileNum;
		public String mMapName;

		@Override
		public String toString(){
			// Strips underscores and spaces from the map name and appends the tile number, so map
			// "my map_a" with tile "42" gives "mymapa_42"; mMapName must be non-null.
			String lString = mMapName.replace("_", "").replace(" ", "");
			lString += "_" + mTileNum;
			return lString;
		}
	}

	public interface OnEventListener{
		public void onZoomLevelTooLow();
		/**
		 * Receives the nearest element and every node of the loaded tiles, and returns whether it
		 * handled the tap; onTap passes that value back.
		 */
		public boolean onTap(final OsmElement pNearestElem, Map<Long, Node> pNodes);
		public void onLoadingValueChanged(int pCurrentValue, int pMaxValue);
	}


	/**
	 * Clears and nulls the collections and listeners, after which hasTheBareNecessities is false,
	 * so draw, onTap and the relation methods return early.
	 */
	public void finalize(){
		mOsmDataManager = null;
		mZoomLevelTooLow = null;
		mLineView = null;
		mOnEventListener = null;
		mCurrentNodeToShowRelations = null;
		mMapView = null;
		mBookmarkService = null;
		//
		if (mBookmarkBitmap != null){
			mBookmarkBitmap = null;
		}
		//
		if (mRelIdToNodesAndWays != null){
			mRelIdToNodesAndWays.clear();
			mRelIdToNodesAndWays = null;
		}
		if (mRelations != null){
			mRelations.clear();
			mRelations = null;
		}
		if (mElementFilters != null){
			mElementFilters.clear();
			mElementFilters = null;
		}
		//
		if (mOsmDataListener != null){
			mOsmDataListener = null;
		}
		if (mRelationListener != null){
			mRelationListener = null;
		}
		//
		if (mFilterToPoints != null){
			mFilterToPoints.clear();
			mFilterToPoints = null;
		}
		if (mFilterToPointsSize != null){
			mFilterToPointsSize.clear();
			mFilterToPointsSize = null;
		}
		//
		try {
			super.finalize();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	VTlseDataOverlay(Context pContext){
		Resources lResources = pContext.getResources();
		mBookmarkBitmap = null;
		// If the drawable is missing, mBookmarkBitmap stays null and hasTheBareNecessities turns
		// draw and onTap into no-ops.
		BitmapDrawable lBookmarkDrawable = (BitmapDrawable)lResources.getDrawable(R.drawable.bookmarks_16);
		if (lBookmarkDrawable != null){
			mBookmarkBitmap = lBookmarkDrawable.getBitmap();
		}
		mDisplayDensity = lResources.getDisplayMetrics().density;
		mWaitingTileColor = lResources.getColor(R.color.waiting_tile);
	}

	public void setOnEventListener(OnEventListener pOnEventListener){
		mOnEventListener = pOnEventListener;
	}
	public void setOsmDataManager(VOsmDataManager pOsmDataManager){
		mOsmDataManager = pOsmDataManager;
	}
	public VOsmDataManager getOsmDataManager(){
		return mOsmDataManager;
	}
	public void setZoomLevelTooLowView(View pZoomLevelTooLow){
		mZoomLevelTooLow = pZoomLevelTooLow;
	}
	public void setLineView(LineView pLineView) {
		mLineView = pLineView;
	}
	void setShowStopPosition(boolean pShowStopPosition){
		mShowStopPosition = pShowStopPosition;
	}
	public void setDataZoomLevel(int pDataZoomLevel) { mDataZoomLevel = pDataZoomLevel; }
	public void setMinLevelToShowNode(double pMinLevelToShowNode){
		mMinLevelToShowNode = pMinLevelToShowNode;
	}
	public void addNodeFilter(MapFragment.ElementFilter pElementFilter){
		mElementFilters.add(pElementFilter);
	}
	public void setBookmarkService(VBookmarkService pBookmarkService){
		mBookmarkService = pBookmarkService;
	}

	public void draw(Canvas pCanvas, VMapView pMapView){
		if (!hasTheBareNecessities()) return;
		// Kept for refresh, showRelations and the data listener, which need the map view outside
		// of draw.
		mMapView = pMapView;
		int lShownTileCount = 0;
		int lLoadedTileCount = 0;

		if (mZoomLevelTooLow != null){
			// The view is shown only when stops are enabled and the zoom is too low; with stops
			// disabled it is hidden, yet onZoomLevelTooLow below still fires.
			if (mShowStopPosition && (pMapView.getZoomLevel() < mMinLevelToShowNode)){
				mZoomLevelTooLow.setVisibility(View.VISIBLE);
			} else{
				mZoomLevelTooLow.setVisibility(View.GONE);
			}
		}

		if (!mShowStopPosition || pMapView.getZoomLevel() < mMinLevelToShowNode){
			if (mOnEventListener != null) mOnEventListener.onZoomLevelTooLow();
		} else{
			//
			// Dans le cas ou les donnees sont chargees par fichier.
			//
			if (mOsmDataManager != null){
				double[] lScaledTileSize = new double[2]; lScaledTileSize[0] = 0; lScaledTileSize[1] = 0;
				// lScaledTileSize is read back after this call as the on-screen width and height
				// of one data tile.
				Vector<VMapView.TileNumAndPixPos> lTileNumAndPixPosList = pMapView.getTileNumListToDraw(mDataZoomLevel, lScaledTileSize);
				lShownTileCount = lTileNumAndPixPosList.size();
				Vector<VOsmDataManager.LoadedElement> lElemList = getOsmDataList(lTileNumAndPixPosList, null);
				if (lElemList != null){
					// Resets each filter's used length but keeps its array, so buffers grow once
					// and are then reused; a filter with no node this frame is drawn with size 0.
					for (MapFragment.ElementFilter lFilter : mFilterToPointsSize.keySet()){ mFilterToPointsSize.put(lFilter, 0); }
					Iterator<VOsmDataManager.LoadedElement> lElemIt = lElemList.iterator();
					// Walks the tile list in step with the element list, so getOsmDataList must
					// return one entry per tile in the same order.
					Iterator<VMapView.TileNumAndPixPos> lTPIt2 = lTileNumAndPixPosList.iterator();
					//
					while (lElemIt.hasNext()) {
						VOsmDataManager.LoadedElement lOsmData = lElemIt.next();
						double[] lTilePixPos = lTPIt2.next().pixPos;
						// A null entry, or one without parsed data, is a tile still loading; a box
						// of the tile's size in the waiting colour at alpha 150 of 255 marks it.
						if ((lOsmData == null) || (lOsmData.getOsm() == null)){
							Paint lPaint = new Paint();
							lPaint.setColor(mWaitingTileColor);
							lPaint.setAlpha(150);
							RectF lRect = new RectF();
							lRect.left = (float)lTilePixPos[0];
							lRect.top = (float)lTilePixPos[1];
							// The tile size is truncated to whole pixels before it is added.
							lRect.right = lRect.left + (int)lScaledTileSize[0];
							lRect.bottom = lRect.top + (int)lScaledTileSize[1];
							pCanvas.drawRect(lRect, lPaint);
						} else{
							lLoadedTileCount++;
							for (Node lNode : lOsmData.getOsm().nodes.values()) {
								MapFragment.ElementFilter lFilter = VHelper.GetAElementFilter(lNode);
								if (lFilter != null){
									// Bookmarked elements are skipped here because the bookmark
									// pass below draws them with the bookmark bitmap.
									if ((mBookmarkService == null) || (!mBookmarkService.containsNode(lNode.id))) {
										double[] lPoints = null; int lPointsSize = 0;
										if (mFilterToPoints.containsKey(lFilter)){
											lPoints = mFilterToPoints.get(lFilter);
											lPointsSize = mFilterToPointsSize.get(lFilter);
										}
										// The returned array takes the two values written next;
										// two matching nodes leave it as lat1, lon1, lat2, lon2
										// with a size of 4.
										lPoints = VHelper.checkSizeAndIncreaseIfNeed(lPoints, lPointsSize, 2, 200);
										lPoints[lPointsSize] = lNode.lat;
										lPoints[lPointsSize + 1] = lNode.lon;
										lPointsSize += 2;
										// Stored back because the buffer may be new: it starts as
										// null for a filter not seen before.
										mFilterToPoints.put(lFilter, lPoints);
										mFilterToPointsSize.put(lFilter, lPointsSize);
									}
								}
							}
							for (Way lWay : lOsmData.getOsm().ways.values()) {
								MapFragment.ElementFilter lElementFilter = VHelper.GetAElementFilter(lWay);
								if (lElementFilter != null){
									if ((mBookmarkService == null) || (!mBookmarkService.containsWay(lWay.id))){
										VHelper.DrawWayCenter(pCanvas, pMapView, lWay, lOsmData.getOsm().nodes, null, lElementFilter.getInColor(), lElementFilter.getOutColor(), mDisplayDensity);
									}
								}
							}
						}
					}
					// Each filter's nodes are drawn in one call after every tile has been
					// processed, so all points of a filter share one batch.
					for (MapFragment.ElementFilter lFilter : mFilterToPoints.keySet()){
						double[] lPoints = mFilterToPoints.get(lFilter);
						int lPointsSize = mFilterToPointsSize.get(lFilter);
						VHelper.DrawNodes(pCanvas, pMapView, lPoints, lPointsSize, null, lFilter.getInColor(), lFilter.getOutColor(), mDisplayDensity);
					}
				}
				//
				// Show bookmarks
				//
				if (mBookmarkService != null){
					// Bookmarks are drawn over the tile data with the bookmark bitmap; a way's
					// geometry comes from the nodes the service stores for it.
					for (Node lNode : mBookmarkService.getNodes()) {
						MapFragment.ElementFilter lElementFilter = VHelper.GetAElementFilter(lNode);
						if (lElementFilter != null){
							VHelper.DrawNode(pCanvas, pMapView, lNode, mBookmarkBitmap, lElementFilter.getInColor(), lElementFilter.getOutColor(), mDisplayDensity);
						}
					}
					//
					for (Way lWay : mBookmarkService.getWays()) {
						MapFragment.ElementFilter lElementFilter = VHelper.GetAElementFilter(lWay);
						Map<Long, Node> lNodes = mBookmarkService.getWayNodes(lWay.id);
						if (lElementFilter != null){
							VHelper.DrawWayCenter(pCanvas, pMapView, lWay, lNodes, mBookmarkBitmap, lElementFilter.getInColor(), lElementFilter.getOutColor(), mDisplayDensity);

						}
					}
				}
			}
			// end if (mOsmDataManager != null)
		}
		// When the zoom is too low or no data manager is set, both counts stay 0, and 0 of 0 is
		// reported once.
		setLoadingValue(lLoadedTileCount, lShownTileCount);
	}

	/**
	 * Retourne vrai si cette class a gere lui meme l'evenement.
	 */
	public boolean onTap(PointF pPosition, VMapView pMapView) {
		if (!hasTheBareNecessities()){ return false; }
		//
		Set<OsmElement> lElements = new HashSet<OsmElement>();
		//
		HashMap<Long, Node> lAllNodes = new HashMap<Long, Node>();
		// Same conditions as in draw; otherwise nothing is collected and the nearest-element
		// search gets an empty set.
		if (mShowStopPosition && (mOsmDataManager != null) && (pMapView.getZoomLevel() >= mMinLevelToShowNode)){
			Vector<VMapView.TileNumAndPixPos> lTileNumAndPixPosList = pMapView.getTileNumListToDraw(mDataZoomLevel, new double[]{0d, 0d});
			Vector<VOsmDataManager.LoadedElement> lElemList = getOsmDataList(lTileNumAndPixPosList, null);
			if (lElemList != null){
				for (VOsmDataManager.LoadedElement lOsmData : lElemList){
					// As in draw, a null entry is a tile not loaded yet.
					if ((lOsmData != null) && (lOsmData.getOsm() != null)){
						// Every node of the loaded tiles is kept, not only matching ones, and
						// passed to both the nearest-element search and the listener.
						lAllNodes.putAll(lOsmData.getOsm().nodes);
						//
						for (Node lNode : lOsmData.getOsm().nodes.values()) {
							MapFragment.ElementFilter lElementFilter = VHelper.GetAElementFilter(lNode);
							if (lElementFilter != null){
								lElements.add(lNode);
							}
						}
						//
						for (Way lWay : lOsmData.getOsm().ways.values()) {
							MapFragment.ElementFilter lElementFilter = VHelper.GetAElementFilter(lWay);
							if (lElementFilter != null){
								lElements.add(lWay);
							}
						}
					}
				}
			}
			//
			// Bookmarks
			//
			if (mBookmarkService != null) {
				// Bookmarks are added without filtering, unlike tile elements.
				for (Node lNode : mBookmarkService.getNodes()) {
					lElements.add(lNode);
				}
				//
				for (Way lWay : mBookmarkService.getWays()) {
					lElements.add(lWay);
				}
			}
		}
		//
		OsmElement lNearestElem = VHelper.GetNearestElem(lElements, lAllNodes, pPosition, pMapView);
		// The map's LineView lists the lines of the tapped stop node.
		if (lNearestElem instanceof Node){ showRelations((Node)lNearestElem); }
		//
		if (mOnEventListener == null){
			return false;
		}
		return mOnEventListener.onTap(lNearestElem, lAllNodes);
	}

	/**
	 * Does nothing until draw has set mMapView; re-requests the visible tiles, passing the current
	 * time where draw and onTap pass null.
	 */
	public void refresh(){
		if (mMapView == null){ return; }
		Vector<VMapView.TileNumAndPixPos> lTileNumAndPixPosList = mMapView.getTileNumListToDraw(mDataZoomLevel, new double[]{0d, 0d});
		Calendar lCalendar = Calendar.getInstance();
		getOsmDataList(lTileNumAndPixPosList, lCalendar);

	}

	/**
	 * Each field checked here is nulled only by finalize or, for the bitmap, by a missing
	 * drawable.
	 */
	private boolean hasTheBareNecessities(){
		boolean lHas = true;
		if (mBookmarkBitmap == null){lHas = false;}
		if (mRelIdToNodesAndWays == null){lHas = false;}
		if (mRelations == null){lHas = false;}
		if (mOsmDataListener == null){lHas = false;}
		if (mRelationListener == null){lHas = false;}
		if (mElementFilters == null){lHas = false;}
		//
		if (!lHas){
			Log.w("vvv", "VTlseDataOverlay::hasTheBareNecessities() will return false.");
		}
		return lHas;
	}

	private void showRelations(Node pNode){
		if (!hasTheBareNecessities()){ return; }
		if (pNode == null){ return; }
		//
		Node lPreviousNode = mCurrentNodeToShowRelations;
		mCurrentNodeToShowRelations = pNode;
		// Only a different node id resets the lists and starts a new lookup; tapping the same node
		// again changes nothing.
		if ((lPreviousNode == null) || (mCurrentNodeToShowRelations.id != lPreviousNode.id)){
			mRelIdToNodesAndWays.clear();
			mRelations.clear();
			updateRelationIdList();
			if (mMapView != null){ mMapView.invalidate(); }
		}
	}
	//
	private void updateRelationIdList(){
		if (!hasTheBareNecessities()){ return; }
		Vector<Long> lNodeIds = new Vector<Long>();
		// Expects mCurrentNodeToShowRelations to be set, which showRelations does before calling.
		lNodeIds.add(mCurrentNodeToShowRelations.id);
		// Results come back through the return value and later through mRelationIdsListener.
		Vector<VOsmDataManager.LoadedElement> lElemList = mOsmDataManager.requestRelationsOfNodes("OverpassQL", lNodeIds, mRelationIdsListener, null);
		//
		updateLineView();
		//
		if (lElemList != null){
			Vector<Relation> lRelations = new Vector<Relation>();
			for (VOsmDataManager.LoadedElement lOsmData : lElemList){
				if (lOsmData.getOsm() != null){
					lRelations.addAll(lOsmData.getOsm().relations.values());
				}
			}
			//
			for (Relation lRelation : lRelations){
				long lRelationId = lRelation.id;
				// Each relation found is requested in full; data already available is added now,
				// and later data arrives through mRelationListener.
				VOsmDataManager.LoadedElement lElem = mOsmDataManager.requestRelation("OverpassQL", lRelationId, mRelationListener, null);
				updateNodesAndWays(lElem);
			}
		}

	}

	/**
	 * Fires for tile data: invalidates the map and, for data from the web, replaces bookmarked
	 * nodes and ways with the fresh copies.
	 */
	private VOsmDataManager.OnUpdateListener mOsmDataListener = new VOsmDataManager.OnUpdateListener() {
		@Override
		public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource) {
			if (mMapView != null){mMapView.invalidate();}
			//
			// Refresh bookmarks with the data received from the web.
			//
			if ((pSource == VLoadingManager.LoadedElement.FROM_WEB) && (mBookmarkService != null) && (pElement != null) && (pElement.getOsm() != null)){
				for (Node lNode : mBookmarkService.getNodes()){
					if (pElement.getOsm().nodes.containsKey(lNode.id)){
						mBookmarkService.add(pElement.getOsm().nodes.get(lNode.id), null);
					}
				}
				//
				for (Way lWay : mBookmarkService.getWays()){
					if (pElement.getOsm().ways.containsKey(lWay.id)){
						Way lWayFromWeb = pElement.getOsm().ways.get(lWay.id);
						// Ways are passed with the tile's node map, so the service gets the nodes
						// the way refers to.
						mBookmarkService.add(lWayFromWeb, pElement.getOsm().nodes);
					}
				}

			}
		}
	};
	//
	private VOsmDataManager.OnUpdateListener mRelationIdsListener = new VOsmDataManager.OnUpdateListener() {
		@Override
		public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource) {
			updateRelationIdList();
		}
	};
	//
	private VOsmDataManager.OnUpdateListener mRelationListener = new VOsmDataManager.OnUpdateListener() {
		@Override
		public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource) {
			updateNodesAndWays(pElement);
		}
	};
	//
	private void updateNodesAndWays(VOsmDataManager.LoadedElement pElem){
		if (!hasTheBareNecessities()){ return; }
		if (pElem == null){ return; }
		//
		if (pElem.getOsm() != null){
			// Relations are appended without clearing; showRelations is what resets the list.
			mRelations.addAll(pElem.getOsm().relations.values());
		}
		updateLineView();
	}
	//
	private void updateLineView(){
		if (!hasTheBareNecessities()){ return; }
		Vector<VOsmDataManager.OnUpdateListener> lListeners = new Vector<VOsmDataManager.OnUpdateListener>();
		lListeners.add(mRelationIdsListener); lListeners.add(mRelationListener);
		// True while either relation listener still waits for data, letting the LineView show a
		// loading state.
		boolean lIsLoading = mOsmDataManager.listenerInvolveInLoading(lListeners);
		//
		if (mLineView != null){ mLineView.setLines(mRelations, lIsLoading); }
	}

	//
	// Private
	//
	private Vector<VOsmDataManager.LoadedElement> getOsmDataList(Vector<VMapView.TileNumAndPixPos> pTileNumAndPixPosList, Calendar pCalendar){
		Vector<VMTileManager.TileNumber> lTileNumList = new Vector<VMTileManager.TileNumber>();
		for (VMapView.TileNumAndPixPos lTP : pTileNumAndPixPosList){
			lTileNumList.add(new VMTileManager.TileNumber(lTP.tileNumber));
		}
		// Callers handle both a null result and null entries, which they treat as tiles not loaded
		// yet.
		Vector<VOsmDataManager.LoadedElement> lElemList = VHelper.requestNodesAndWays(mOsmDataManager, mElementFilters, mOsmDataListener, lTileNumList, pCalendar, true);
		return lElemList;
	}

	//
	private Vector<Long> drawRelations(Canvas pCanvas, VMapView pMapView){
		Vector<Long> lDrawnNodeIds = new Vector<Long>();
		//
		if (!hasTheBareNecessities()){ return lDrawnNodeIds; }
		if (mRelIdToNodesAndWays.isEmpty()){ return lDrawnNodeIds; }
		//
		Paint lPaint = new Paint();
		lPaint.setStrokeWidth(10);
		//
		for (VOsmDataManager.LoadedElement lLoadedElement : mRelIdToNodesAndWays.values()){
			VOsmResponseParser.Osm lOsm = lLoadedElement.getOsm();
			// Only the first relation of each loaded element is drawn.
			if (lOsm.relations.size() > 0){
				Relation lRelation = lOsm.relations.values().iterator().next();
				if (!LineView.RelationIsValid(lRelation)){ continue; }
				//
				lPaint.setColor(Color.BLACK);
				if (lRelation.keyToValue.containsKey("colour")){
					String lColorString = lRelation.keyToValue.get("colour");
					// The tag is hex without alpha, so "#FF0000" parses to 0xFF0000 with alpha 0
					// and the alpha is then forced to 0xFF; an unparsable value leaves black.
					lColorString = lColorString.replace("#", "");
					try{
						final int lColor = Integer.parseInt(lColorString, 16);
						lPaint.setColor(lColor);
						lPaint.setAlpha(0xFF);
					} catch (NumberFormatException e) {}
				}

				//
				// Only the routes operated by Tisséo are drawn.
				//
				if (!lRelation.keyToValue.containsKey("operator") || !lRelation.keyToValue.get("operator").equals("Tisséo")){ continue; }
				//
				for (Way lWay : lOsm.ways.values()){
					PointF lPixPos1 = null, lPixPos2 = null;
					// Consecutive nodes are joined; a node missing from the data leaves lPixPos2
					// null, which breaks the line at that gap.
					for (Long lNodeId : lWay.nodeIds){
						lPixPos1 = lPixPos2; lPixPos2 = null;
						if (lOsm.nodes.containsKey(lNodeId)){
							Node lNode = lOsm.nodes.get(lNodeId);
							lPixPos2 = pMapView.degToPix(new double[]{lNode.lat, lNode.lon});
							// A dot of half the stroke width at each node rounds the joints.
							pCanvas.drawCircle(lPixPos2.x, lPixPos2.y, lPaint.getStrokeWidth()/2f, lPaint);
						}
						if ((lPixPos1 != null) && (lPixPos2 != null)){
							pCanvas.drawLine(lPixPos1.x, lPixPos1.y, lPixPos2.x, lPixPos2.y, lPaint);
						}
					}
				}
			}
		}
		//
		if (mShowStopPosition){
			for (VOsmDataManager.LoadedElement lLoadedElement : mRelIdToNodesAndWays.values()){
				VOsmResponseParser.Osm lOsm = lLoadedElement.getOsm();
				for (Node lNode : lOsm.nodes.values()) {
					if ((lNode.keyToValue.containsKey("operator")) &&
							(lNode.keyToValue.get("operator").equals("Tisséo")) &&
							(!lDrawnNodeIds.contains(lNode.id)) ) {
						MapFragment.ElementFilter lElementFilter = VHelper.GetAElementFilter(lNode);
						if (lElementFilter != null){
							VHelper.DrawNode(pCanvas, pMapView, lNode, null, lElementFilter.getInColor(), lElementFilter.getOutColor(), mDisplayDensity);
							lDrawnNodeIds.add(lNode.id);
						}
					}
				}
			}
		}
		//
		return lDrawnNodeIds;
	}

	private void setLoadingValue(int pCurrentValue, int pMaxValue){
		// Notifies only on a change: 3 of 6 tiles followed by 3 of 6 again gives one callback.
		if ((mMaxLoadingValue != pMaxValue) || (mCurrentLoadingValue != pCurrentValue)){
			mMaxLoadingValue = pMaxValue;
			mCurrentLoadingValue = pCurrentValue;
			if (mOnEventListener != null) mOnEventListener.onLoadingValueChanged(mCurrentLoadingValue, mMaxLoadingValue);
		}
	}
}
