/*
 * Builds OpenStreetMap queries and hands them to a VLoadingManager that is set up with a file
 * directory, a cache size and a life span. The queries cover single nodes and relations, the
 * relations of an object, a way with its nodes, per-tile filters and custom Overpass QL. Every
 * request method becomes a private LoadingInfo and goes through getLoadedElement, where the
 * LoadingInfo's string id is both the cache file name and the key under which caller listeners
 * wait. When the loading manager reports an element, one shared listener removes that id's waiting
 * set and calls each listener in it. A second map, from listener to requested ids, backs the
 * progress counts and cancellation. Once finalize nulls the fields, hasTheBareNecessities fails
 * and every method returns empty placeholder elements instead.
 */
package evlenor.map;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

import evlenor.map.VLoadingManager.LoadingInfo.SavingMode;
import evlenor.map.VMTileManager.TileNumber;

public class VOsmDataManager {

	// Types
	public interface OnUpdateListener {
		/**
		 * Gets the element together with the source code the loading manager attached to it; each
		 * registration is called at most once, because the waiting set is removed before it is
		 * iterated.
		 */
		void onUpdate(LoadedElement pElem, int pSource);
	}
	
	/**
	 * getOutModeString turns each constant into an Overpass QL out statement; only
	 * requestWayAndTheirNodes takes one.
	 */
	public enum OutMode {
		NONE,   //out
		BODY,   //out body
		SKEL,   //out skel
		IDS,    //out ids
	}

	
	// Members
	private Map<String, OsmMapInfo> mMapInfoList = new LinkedHashMap<String, OsmMapInfo>();
	private VLoadingManager mLoadingManager = null;
	/**
	 * Maps a string id to the listeners waiting for it; an entry exists only while that element is
	 * in loading, and it goes when the update arrives or its last listener cancels.
	 */
	private Map<String, Set<OnUpdateListener>> mStringIdToListeners;
	/**
	 * Maps a listener to every id it requested with pCount true; entries outlive completion, so
	 * counts persist until resetCount or CancelAllElementRequestOf.
	 */
	private Map<OnUpdateListener, Set<String>> mListenerToStringId;
	/**
	 * The one loading-manager listener shared by every request of this instance; it is also the
	 * handle used to cancel them.
	 */
	private VLoadingManager.UpdateListener mListener;
	
	
	// Constructor / Destructor
	public VOsmDataManager(File pFileDir, int pMaxFileCacheSize, int pLifeSpanInDays, String pObsoleteDate)
	{
		mStringIdToListeners = new HashMap<String, Set<OnUpdateListener>>();
		mListenerToStringId = new HashMap<OnUpdateListener, Set<String>>();
		mLoadingManager = new VLoadingManager(pFileDir, "OsmData", 
											pMaxFileCacheSize, 
											pLifeSpanInDays, 
											pObsoleteDate);
		// Removing the set rather than reading it means a listener that re-requests the same id
		// from inside its callback gets a fresh set, and the set being iterated is not changed.
		mListener = new VLoadingManager.UpdateListener() {
			@Override
			public void onUpdate(VLoadingManager.LoadedElement pElem)
			{
				if(hasTheBareNecessities())
				{
					// The cast holds for elements built by
					// LoadingInfo.onCreateElementInBackground, which creates this class's
					// LoadedElement.
					LoadedElement lElem = (LoadedElement) pElem;
					String lStringId = pElem.getStringId();
					Set<OnUpdateListener> lListeners = mStringIdToListeners.remove(lStringId);
					if(lListeners != null)
					{
						for(OnUpdateListener lListener : lListeners)
						{
							lListener.onUpdate(lElem, pElem.getSource());
						}
					}
				}
			}
		};
		// Must run after all fields are assigned, since initMapInfo checks hasTheBareNecessities;
		// otherwise no map infos are registered and every mMapInfoList.get returns null.
		initMapInfo();
	}
	
	/**
	 * Pending requests are cancelled first so the loading manager stops reporting to mListener
	 * before the tables are cleared; the fields are then nulled so later calls see
	 * hasTheBareNecessities as false.
	 */
	public void finalize()
	{
		//If the request are alive you have to cancel them.
		if(mLoadingManager != null && mListener != null)
		{
			VLoadingManager.CancelAllElementRequestOf(mListener);
		}
		//if the request are cancelled you can finalize the table without worry
		if(mLoadingManager != null)
		{
			mLoadingManager.finalize();
			mLoadingManager = null;
		}
		if(mMapInfoList != null)
		{
			mMapInfoList.clear();
			mMapInfoList = null;
		}
		if(mStringIdToListeners != null)
		{
			mStringIdToListeners.clear();
			mStringIdToListeners = null;
		}
		if(mListenerToStringId != null)
		{
			mListenerToStringId.clear();
			mListenerToStringId = null;
		}
		mListener = null;
	}
	
	/**
	 * Each of these forwards to the loading manager only while the instance is not finalized, and
	 * silently does nothing after that.
	 */
	public void setMaxFileCacheSize(int pMaxFileCacheSize) { if(hasTheBareNecessities()) mLoadingManager.setMaxFileCacheSize(pMaxFileCacheSize); }
	public void setLifeSpanInDays(int pLifeSpanInDays)		{ if(hasTheBareNecessities()) mLoadingManager.setLifeSpanInDays(pLifeSpanInDays); }
	public void emptyCache()								{ if(hasTheBareNecessities()) mLoadingManager.emptyCache(); }
	public void saveCache()									{ if(hasTheBareNecessities()) mLoadingManager.saveCache(); }

	
	// Request
	final public Vector<LoadedElement> requestNodeLists(String pMapName, String pFilter, OnUpdateListener pListener, Vector<VMTileManager.TileNumber> pTileNumberList, Calendar pCalendar) // for download node (filter on keys)
	{
		Vector<LoadedElement> lElem = null;
		// A disposed manager still returns one placeholder per tile, so the result size always
		// equals pTileNumberList size.
		if(!hasTheBareNecessities())
		{
			lElem = GetNotLoadedElementList(pTileNumberList.size());
		}
		else
		{
			Vector<VLoadingManager.LoadingInfo> lLoadingInfos = new Vector<VLoadingManager.LoadingInfo>();
			for(int lIt = 0; lIt < pTileNumberList.size(); lIt++)
			{
				VMTileManager.TileNumber lTileNumber = pTileNumberList.elementAt(lIt);
				// The tile-and-filter constructor builds its URL from the map info's #filter and
				// #bbox placeholders rather than from Overpass QL; pCount is false, so these never
				// count toward requestCount.
				VOsmDataManager.LoadingInfo lInfo = new VOsmDataManager.LoadingInfo(mMapInfoList.get(pMapName), lTileNumber, pFilter);
				lLoadingInfos.add(lInfo);
			}
			lElem = getLoadedElements(lLoadingInfos, pListener, pCalendar, false);
		}
		return lElem;
	}
	
	final public LoadedElement requestNode(String pMapName, Long pNodeId, OnUpdateListener pListener) // for download a single node
	{
		// The null calendar is forwarded through the long overload, which boxes the id again to
		// reach the full overload.
		return requestNode(pMapName, pNodeId.longValue(), pListener, null);
	}
	final public LoadedElement requestNode(String pMapName, long pNodeId, OnUpdateListener pListener, Calendar pCalendar) // for download a single node
	{
		// Defaults: counting off and SAVE_AFTER_DOWNLOADING.
		return requestNode(pMapName, Long.valueOf(pNodeId), pListener, pCalendar, false, SavingMode.SAVE_AFTER_DOWNLOADING);
	}
	final public LoadedElement requestNode(String pMapName, long pNodeId, OnUpdateListener pListener, Calendar pCalendar, boolean pCount) // for download a single node
	{
		return requestNode(pMapName, Long.valueOf(pNodeId), pListener, pCalendar, pCount, SavingMode.SAVE_AFTER_DOWNLOADING);
	}
	final public LoadedElement requestNode(String pMapName, Long pNodeId, OnUpdateListener pListener, Calendar pCalendar, boolean pCount, SavingMode pSavingMode) // for download a single node
	{
		LoadedElement lElem = null;
		if(!hasTheBareNecessities())
		{
			lElem = new LoadedElement();
		}
		else
		{
			// For id 42 this gives "node(42);out;"; the query text also ends up in the string id
			// and the cache file name.
			final String lQuery = "node(#id);out;";
			VOsmDataManager.LoadingInfo lInfo = new VOsmDataManager.LoadingInfo(mMapInfoList.get(pMapName), VOsmDataManager.LoadingInfo.XML, lQuery.replace("#id", String.valueOf(pNodeId))
					, pNodeId.longValue(), pSavingMode);
			lElem = getLoadedElement(lInfo, pListener, pCalendar, pCount);
		}
		return lElem;
	}
	
	final public LoadedElement requestRelation(String pMapName, Long pRelationId, OnUpdateListener pListener) // for download a single relation
	{
		return requestRelation(pMapName, pRelationId, pListener, null, false, SavingMode.SAVE_AFTER_DOWNLOADING);
	}
	final public LoadedElement requestRelation(String pMapName, Long pRelationId, OnUpdateListener pListener, Calendar pCalendar) // for download a single relation
	{
		return requestRelation(pMapName, pRelationId, pListener, pCalendar, false, SavingMode.SAVE_AFTER_DOWNLOADING);
	}
	final public LoadedElement requestRelation(String pMapName, Long pRelationId, OnUpdateListener pListener, Calendar pCalendar, boolean pCount) // for download a single relation
	{
		return requestRelation(pMapName, pRelationId, pListener, pCalendar, pCount, SavingMode.SAVE_AFTER_DOWNLOADING);
	}
	final public LoadedElement requestRelation(String pMapName, Long pRelationId, OnUpdateListener pListener, Calendar pCalendar, boolean pCount, SavingMode pSavingMode) // for download a single relation
	{
		LoadedElement lElem = null;
		if(!hasTheBareNecessities())
		{
			lElem = new LoadedElement();
		}
		else
		{
			// For id 42 this gives "rel(42);out;", fetched as XML.
			final String lQuery = "rel(#id);out;";
			VOsmDataManager.LoadingInfo lInfo = new VOsmDataManager.LoadingInfo(mMapInfoList.get(pMapName), VOsmDataManager.LoadingInfo.XML, lQuery.replace("#id", String.valueOf(pRelationId)), pRelationId.longValue(), pSavingMode);
			lElem = getLoadedElement(lInfo, pListener, pCalendar, pCount);
		}
		return lElem;
	}
	
	/**
	 * Issues one separate, uncounted request per node id, and keeps the results in the same order
	 * as pNodeIds.
	 */
	final public Vector<LoadedElement> requestRelationsOfNodes(String pMapName, Vector<Long> pNodeIds, OnUpdateListener pListener, Calendar pCalendar) // for download relations of nodes
	{
		Vector<LoadedElement> lElemList;
		if(!hasTheBareNecessities())
		{
			lElemList = GetNotLoadedElementList(pNodeIds.size());
		}
		else
		{
			lElemList = new Vector<LoadedElement>();
			for(Long lNodeId : pNodeIds)
			{
				lElemList.add(requestRelationsOfNode(pMapName, lNodeId.longValue(), pListener, pCalendar));
			}
		}
		return lElemList;
	}
	final public LoadedElement requestRelationsOfNode(String pMapName, long pNodeId, OnUpdateListener pListener, Calendar pCalendar) // for download relations of a single node
	{
		LoadedElement lElem = null;
		if(!hasTheBareNecessities())
		{
			lElem = new LoadedElement();
		}
		else
		{
			// For node 7 this gives "node(7);rel(bn);out ids;", which asks for the relations that
			// have node 7 as a member and returns only their ids.
			final String lQueryFormat = "node(#id);rel(bn);out ids;";
			String lRelationsQuery = lQueryFormat.replace("#id", String.valueOf(pNodeId));
			VOsmDataManager.LoadingInfo lInfo = new VOsmDataManager.LoadingInfo(mMapInfoList.get(pMapName), VOsmDataManager.LoadingInfo.XML, lRelationsQuery, pNodeId, SavingMode.SAVE_AFTER_DOWNLOADING);
			lElem = getLoadedElement(lInfo, pListener, pCalendar, false);
		}
		return lElem;
	}
	final public LoadedElement requestRelationsOfWay(String pMapName, long pWayId, OnUpdateListener pListener, Calendar pCalendar) // for download relations of a single way
	{
		LoadedElement lElem = null;
		if(!hasTheBareNecessities())
		{
			lElem = new LoadedElement();
		}
		else
		{
			// For way 9 this gives "way(9);rel(bw);out ids;", which asks for the relations that
			// have the way as a member.
			final String lQueryFormat = "way(#id);rel(bw);out ids;";
			String lRelationsQuery = lQueryFormat.replace("#id", String.valueOf(pWayId));
			VOsmDataManager.LoadingInfo lInfo = new VOsmDataManager.LoadingInfo(mMapInfoList.get(pMapName), VOsmDataManager.LoadingInfo.XML, lRelationsQuery, pWayId, SavingMode.SAVE_AFTER_DOWNLOADING);
			lElem = getLoadedElement(lInfo, pListener, pCalendar, false);
		}
		return lElem;
	}
	final public LoadedElement requestRelationsOfRelation(String pMapName, long pRelationId, OnUpdateListener pListener, Calendar pCalendar, boolean pCount) // for download relations of a single relation
	{
		LoadedElement lElem = null;
		if(!hasTheBareNecessities())
		{
			lElem = new LoadedElement();
		}
		else
		{
			// Uses the REST-style constructor, so the URL's #parameters becomes
			// "relation/5/relations" for id 5; only the "openstreetmap.org/api/0.6" entry's URL
			// carries that placeholder. The output format stays XML.
			VOsmDataManager.LoadingInfo lInfo = new VOsmDataManager.LoadingInfo(mMapInfoList.get(pMapName), "relation", pRelationId, "relations");
			lElem = getLoadedElement(lInfo, pListener, pCalendar, pCount);
		}
		return lElem;
	}
	
	final public LoadedElement requestWayAndTheirNodes(String pMapName, long pWayId, OnUpdateListener pListener, Calendar pCalendar) // for download a single way, and their nodes
	{
		return requestWayAndTheirNodes(pMapName, pWayId, pListener, pCalendar, false, SavingMode.SAVE_AFTER_DOWNLOADING, OutMode.SKEL);
	}
	final public LoadedElement requestWayAndTheirNodes(String pMapName, long pWayId, OnUpdateListener pListener, Calendar pCalendar, boolean pCount) // for download a single way, and their nodes
	{
		return requestWayAndTheirNodes(pMapName, pWayId, pListener, pCalendar, pCount, SavingMode.SAVE_AFTER_DOWNLOADING, OutMode.SKEL);
	}
	final public LoadedElement requestWayAndTheirNodes(String pMapName, long pWayId, OnUpdateListener pListener, Calendar pCalendar, boolean pCount, SavingMode pSavingMode, OutMode pOutMode) // for download a single way, and their nodes
	{
		LoadedElement lElem = null;
		if(!hasTheBareNecessities())
		{
			lElem = new LoadedElement();
		}
		else
		{
			// Selects the way, then the union of the way itself (._) and its nodes, then the out
			// statement; for way 9 with SKEL this gives "way(9);(._;node(w););out skel;".
			final String lQuery = "way(#id);(._;node(w););#OUTMODE;";
			String lNewQuery = lQuery.replace("#OUTMODE", getOutModeString(pOutMode));
			lNewQuery = lNewQuery.replace("#id", String.valueOf(pWayId));
			VOsmDataManager.LoadingInfo lInfo = new VOsmDataManager.LoadingInfo(mMapInfoList.get(pMapName), VOsmDataManager.LoadingInfo.XML, lNewQuery, pWayId, pSavingMode);
			lElem = getLoadedElement(lInfo, pListener, pCalendar, pCount);
		}
		return lElem;
	}
	/**
	 * All four constants have a case, so the default branch is reached only by a constant added
	 * later without a case.
	 */
	private String getOutModeString(OutMode pOutMode) {
		String lString = null;
		switch (pOutMode){
		case NONE:
			lString = "out";
			break;
		case BODY:
			lString = "out body";
			break;
		case SKEL:
			lString = "out skel";
			break;
		case IDS:
			lString = "out ids";
			break;
		default:
			lString = "ERROR_OutMode_unknown";
			break;
		}
		return lString;
	}
	
	/**
	 * The osm id is 0, so getNode, getWay and getRelation on the result return null; read the data
	 * through getOsm.
	 */
	final public LoadedElement requestCustomQuery(String pMapName, String pQuery, OnUpdateListener pListener, Calendar pCalendar, boolean pCount, SavingMode pSavingMode) // for download the result of a custom query
	{
		LoadedElement lElem = null;
		if(!hasTheBareNecessities())
		{
			lElem = new LoadedElement();
		}
		else
		{
			VOsmDataManager.LoadingInfo lInfo = new VOsmDataManager.LoadingInfo(mMapInfoList.get(pMapName), VOsmDataManager.LoadingInfo.XML, pQuery, 0, pSavingMode);
			lElem = getLoadedElement(lInfo, pListener, pCalendar, pCount);
		}
		return lElem;
	}
	
	/**
	 * Each tile gets the same query text, but its string id includes the tile, so each tile is
	 * cached apart. Because mIsTile is set, a "#bbox" written inside the query is replaced with
	 * the tile's box and a "#filter" with an empty string.
	 */
	final public Vector<LoadedElement> requestCustomQuery(String pMapName, String pQuery, OnUpdateListener pListener, Vector<VMTileManager.TileNumber> pTileNumberList, Calendar pCalendar, boolean pCount, SavingMode pSavingMode) // for download the result of a custom query, for all selected tiles
	{
		Vector<LoadedElement> lElem = null;
		if(!hasTheBareNecessities())
		{
			lElem = GetNotLoadedElementList(pTileNumberList.size());
		}
		else
		{
			Vector<VLoadingManager.LoadingInfo> lLoadingInfos = new Vector<VLoadingManager.LoadingInfo>();
			for(int lIt = 0; lIt < pTileNumberList.size(); lIt++)
			{
				VMTileManager.TileNumber lTileNumber = pTileNumberList.elementAt(lIt);
				VOsmDataManager.LoadingInfo lInfo = new VOsmDataManager.LoadingInfo(mMapInfoList.get(pMapName), VOsmDataManager.LoadingInfo.XML, pQuery, lTileNumber, pSavingMode);
				lLoadingInfos.add(lInfo);
			}
			lElem = getLoadedElements(lLoadingInfos, pListener, pCalendar, pCount);
		}
		return lElem;
	}
	
	/**
	 * Scans every pending waiting set for each given listener and stops at the first match, so the
	 * cost grows with listeners times pending ids.
	 */
	public boolean listenerInvolveInLoading(Collection<OnUpdateListener> pListeners)
	{
		boolean lResult = false;
		if(hasTheBareNecessities())
		{
			Iterator<OnUpdateListener> lListenerIt = pListeners.iterator();
			while(lListenerIt.hasNext() && lResult == false)
			{
				OnUpdateListener lListener = lListenerIt.next();
				Iterator<Set<OnUpdateListener>> lIt = mStringIdToListeners.values().iterator();
				while(lIt.hasNext() && lResult == false)
				{
					if(lIt.next().contains(lListener)) lResult = true;
				}
			}
		}
		return lResult;
	}
	
	/**
	 * Counts the ids that these listeners requested with pCount and that are still pending; with
	 * requestCount this gives progress, for example 10 requested and 3 pending means 7 done.
	 */
	public int inLoadingCount(Collection<OnUpdateListener> pListeners)
	{
		int lCount = 0;
		if(!hasTheBareNecessities())
		{
			//do nothing
		}
		else
		{
			Set<String> lStringIdSet = getRequestedStringId(pListeners);
			Iterator<String> lIt = lStringIdSet.iterator();
			while(lIt.hasNext())
			{
				String lStringId = lIt.next();
				if(mStringIdToListeners.containsKey(lStringId))
				{
					lCount++;
				}
			}
		}
		return lCount;
	}
	
	/**
	 * Ids shared by several listeners are counted once, because the union is a set; on a disposed
	 * manager the helper returns an empty set, so the result is 0.
	 */
	public int requestCount(Collection<OnUpdateListener> pListeners)
	{	
		Set<String> lStringSet = getRequestedStringId(pListeners);
		return lStringSet.size();
	}
	
	/**
	 * Clears only the counting records; the listeners' pending notifications are still delivered.
	 */
	public void resetCount(Collection<OnUpdateListener> pListeners)
	{
		if(hasTheBareNecessities())
		{
			Iterator<OnUpdateListener> lIt = pListeners.iterator();
			while(lIt.hasNext())
			{
				OnUpdateListener lListener = lIt.next();
				mListenerToStringId.remove(lListener);
			}
		}
	}
	
	/**
	 * The loading manager is told to cancel an id only when no other listener is waiting on it, so
	 * a download shared with other listeners keeps running for them.
	 */
	public void CancelAllElementRequestOf(Collection<OnUpdateListener> pListeners) 
	{
		if(hasTheBareNecessities())
		{
			Set<String> lStringIdsToCancel = new HashSet<String>();
			for(OnUpdateListener lListener : pListeners) //for each requester, we remove their listeners.
			{
				// Iterates over a copy of the key set, because matching entries are removed from
				// the map inside the loop.
				Set<String> lStringIdList = new HashSet<String>(mStringIdToListeners.keySet());
				for(String lStringId : lStringIdList)
				{
					Set<OnUpdateListener> lListeners = mStringIdToListeners.get(lStringId);
					if(lListeners.contains(lListener))
					{
						if(lListeners.size() == 1) //if this listener is the only one linked with this stringId.
						{
							lStringIdsToCancel.add(lStringId); //we will cancel VLoadingManager element
							mStringIdToListeners.remove(lStringId); //we will remove the reference of the map.
						}
						else
						{
							lListeners.remove(lListener);
						}
					}
				}
				mListenerToStringId.remove(lListener); //now they are no stringId linked with this listener
			}
			
			// All orphaned ids are cancelled in one call made through the shared listener, after
			// the bookkeeping is already consistent.
			VLoadingManager.CancelAllElementRequestOf(mListener, lStringIdsToCancel); //we remove all loading stringId from VLoadingManager.
		}
	}
	
	//Private
	private boolean hasTheBareNecessities()
	{
		// Every field is checked; any null means finalize has run, and a warning is logged on each
		// such call.
		boolean lHas = true;
		if(mStringIdToListeners == null) 	lHas = false;
		if(mListenerToStringId == null) 	lHas = false;
		if(mLoadingManager == null) 		lHas = false;
		if(mMapInfoList == null) 			lHas = false;
		if(mListener == null) 				lHas = false;
		if(lHas == false)
		{
			Log.w("vvv", "VOsmDataManager::hasTheBareNecessities() will return false.");
		}
		return lHas;
	}
	
	private void initMapInfo()
	{
		if(hasTheBareNecessities())
		{
			{ //http://openstreetmap.org/api/0.6/#parameters
				// REST API entry: its URL has only #parameters, and the empty bboxFormat means
				// makeBbox yields an empty string for it.
				OsmMapInfo lMapInfo = new OsmMapInfo();
				lMapInfo.name = "openstreetmap.org/api/0.6";
				lMapInfo.maxZoomLevel = 18;
				lMapInfo.bboxFormat = "";
				lMapInfo.urlList = new Vector<String>();
				lMapInfo.urlList.add("http://openstreetmap.org/api/0.6/#parameters");
				lMapInfo.tileSize = new int[] {256, 256};
				mMapInfoList.put(lMapInfo.name, lMapInfo);
			}
			{
				// Filter-based entry: the URL takes #filter and #bbox, with the box written in
				// west, south, east, north order.
				OsmMapInfo lMapInfo = new OsmMapInfo();
				lMapInfo.name = "overpass-api.de/api/xapi";
				lMapInfo.maxZoomLevel = 18;
				lMapInfo.bboxFormat = "[bbox=#west,#south,#east,#north]";
				lMapInfo.urlList = new Vector<String>();
				lMapInfo.urlList.add("http://overpass-api.de/api/xapi?node#filter#bbox");
				lMapInfo.tileSize = new int[] {256, 256};
				mMapInfoList.put(lMapInfo.name, lMapInfo);
			}
			{
				// Overpass QL entry with three mirror URLs; getNewUrlInBackground picks one from
				// the try count, so each failure moves to the next.
				OsmMapInfo lMapInfo = new OsmMapInfo();
				lMapInfo.name = "OverpassQL";
				lMapInfo.maxZoomLevel = 18;
				// This entry puts the box in south, west, north, east order, unlike the
				// filter-based entry.
				lMapInfo.bboxFormat = "#south,#west,#north,#east";
				lMapInfo.urlList = new Vector<String>();
				lMapInfo.urlList.add("http://api.openstreetmap.fr/oapi/interpreter?data=[out:#outputformat];#query");
				lMapInfo.urlList.add("http://overpass-api.de/api/interpreter?data=[out:#outputformat];#query");
				lMapInfo.urlList.add("http://overpass.osm.rambler.ru/cgi/interpreter?data=[out:#outputformat];#query");
				lMapInfo.tileSize = new int[] {256, 256};
				mMapInfoList.put(lMapInfo.name, lMapInfo);
			}
		}
	}
	
	/**
	 * Returns one element per LoadingInfo, in the same order, each handled as a separate
	 * getLoadedElement call.
	 */
	private final Vector<LoadedElement> getLoadedElements(Vector<VLoadingManager.LoadingInfo> pLoadingInfos, OnUpdateListener pListener, Calendar pCalendar, boolean pCount) {
		Vector<LoadedElement> lElemList = null;
		if(!hasTheBareNecessities())
		{
			lElemList = GetNotLoadedElementList(pLoadingInfos.size());
		}
		else
		{
			lElemList = new Vector<LoadedElement>();
			for(VLoadingManager.LoadingInfo lLoadingInfo : pLoadingInfos)
			{
				LoadedElement lElem = getLoadedElement(lLoadingInfo, pListener, pCalendar, pCount);
				lElemList.add(lElem);
			}
		}
		return lElemList;
	}
	
	private final LoadedElement getLoadedElement(VLoadingManager.LoadingInfo pLoadingInfo, OnUpdateListener pListener, Calendar pCalendar, boolean pCount) {
		LoadedElement lLoadedElement = null;
		
		//SetStringIdList
		if(!hasTheBareNecessities())
		{
			lLoadedElement = new LoadedElement();
		}
		else
		{
			// The id is recorded before the fetch, so requests answered from cache still count in
			// requestCount while never appearing in inLoadingCount.
			if(pCount && pListener != null)
			{
				if(mListenerToStringId.containsKey(pListener) == false) //if the map(stringIds) does not contain the listener
				{
					mListenerToStringId.put(pListener, new HashSet<String>()); //then create and add the listener to the map as key.
				}
				mListenerToStringId.get(pListener).add(pLoadingInfo.getStringId()); //add the id to the map for this listener
			}
			
			//Get Element
			lLoadedElement = (LoadedElement) mLoadingManager.getElement(mListener, pLoadingInfo, pCalendar);
			//Listener
			if(lLoadedElement != null)
			{
				// Already-loaded elements are returned directly and their listener is never
				// called; only in-loading elements register the listener for the later update.
				if(lLoadedElement.isInLoading())//if the loading manager tell that the element is in loading it will notify the listeners (this mechanism is made for concatenate the listeners.)
				{
					if(mStringIdToListeners.containsKey(lLoadedElement.getStringId()) == false) //if the map(listeners) does not contain the stringId
					{
						// The key is created even with a null listener, so the id shows as pending
						// to inLoadingCount until its update arrives.
						mStringIdToListeners.put(lLoadedElement.getStringId(), new HashSet<OnUpdateListener>()); //then create and add the stringId to the map as key.
					}
					if(pListener != null)
					{
						mStringIdToListeners.get(lLoadedElement.getStringId()).add(pListener); //add the listener to the map for this id
					}
				}
			}
			else
			{
				// A null from the loading manager is replaced with an empty placeholder, so
				// callers never receive null.
				lLoadedElement = new LoadedElement();
			}
		}
		return lLoadedElement;
	}

	/**
	 * Returns the union of the ids that the given listeners requested with counting on; listeners
	 * without records add nothing.
	 */
	private Set<String> getRequestedStringId(
			Collection<OnUpdateListener> pListeners) {
		Set<String> lStringSet = null;
		if(!hasTheBareNecessities())
		{
			lStringSet = new HashSet<String>();
		}
		else
		{
			lStringSet = new HashSet<String>();
			Iterator<OnUpdateListener> lIt = pListeners.iterator();
			while(lIt.hasNext())
			{
				OnUpdateListener lListener = lIt.next();
				if(mListenerToStringId.containsKey(lListener))
				{
					lStringSet.addAll(mListenerToStringId.get(lListener));
				}
			}
		}
		return lStringSet;
	}

	/**
	 * Builds pSize placeholders without data, so that list-returning requests keep their size on a
	 * disposed manager.
	 */
	private static Vector<LoadedElement> GetNotLoadedElementList(
			int pSize) {
		Vector<LoadedElement> lElemList;
		lElemList = new Vector<LoadedElement>();
		for(int lIt = 0; lIt < pSize; lIt++)
		{
			lElemList.add(new LoadedElement());
		}
		return lElemList;
	}

	//Class
	public static class OsmDataTileNumber extends VMTileManager.TileNumber {

		/**
		 * Filter text that toString puts before the tile's own string.
		 */
		public String mFilter = "";
		
		public OsmDataTileNumber(String pFilter, int pZoomLevel, int pColumn, int pRow) {
			super(pZoomLevel, pColumn, pRow);
			mFilter = pFilter;
		}
		
		public OsmDataTileNumber(String pFilter, String pString) {
			super(pString);
			mFilter = pFilter;
		}
		
		public OsmDataTileNumber(String pFilter, VMTileManager.TileNumber pTileNumber) {
			super(pTileNumber);
			mFilter = pFilter;
		}

		/**
		 * Takes the top-left corner of tile (column, row) and the top-left corner of tile
		 * (column+1, row+1), which is this tile's bottom-right corner; index 1 fills left and
		 * right, and index 0 fills bottom and top.
		 */
		public String getBboxForUrl() {
			final String lBboxString = "[bbox=#left,#bottom,#right,#top]";
			double[] lLatLonTopLeft = VMTileManager.TileToGeoPosition(mZoomLevel, mColumn, mRow);
			double[] lLatLonBottomRight = VMTileManager.TileToGeoPosition(mZoomLevel, mColumn + 1, mRow + 1);
			return lBboxString
					.replace("#left", String.valueOf(lLatLonTopLeft[1]))
					.replace("#bottom", String.valueOf(lLatLonBottomRight[0]))
					.replace("#right", String.valueOf(lLatLonBottomRight[1]))
					.replace("#top", String.valueOf(lLatLonTopLeft[0]));
		}
		
		@Override
		public String toString() {
			// Brackets are dropped, so the filter "[amenity=fuel]" gives "amenity=fuel_" followed
			// by the tile string.
			String lString = this.mFilter.replace("[", "").replace("]", "");
			lString += "_" + super.toString();
			return lString;
		}
	}

	/**
	 * Describes one download in two ways: tile or single id, and REST parameters or Overpass QL.
	 * It supplies retry URLs, the cache id and the parser for the response.
	 */
	private static class LoadingInfo extends VLoadingManager.LoadingInfo {

		private int mCurrentTryCount = 0;
		/**
		 * At most five URLs are tried for a request before haveNewUrlInBackground reports no more.
		 */
		private int mMaxTry = 5;
		private boolean mIsTile = false;
		private String mFilter = "";
		private String mType = "";
		private long mOsmId = 0;
		private String mSuffix = "";
		private boolean mUseOverpassQL = false;
		private String mOutputFormat = XML;
		private String mQuery = "";   
		public static String XML = "xml";
		public static String JSON = "json";
		private OsmMapInfo mMapInfo;
		private TileNumber mTileNumber;
		

		public LoadingInfo(OsmMapInfo pMapInfo, TileNumber pTileNumber, String pFilter)
		{
			mIsTile = true;
			mMapInfo = pMapInfo;
			mTileNumber = pTileNumber;
			mFilter = pFilter;
			// The file name is computed only after the fields are set, because getStringId reads
			// them; computing it earlier would produce a different id.
			String lFileName = getStringId() + "." + mOutputFormat;
			this.setFileName(lFileName);
		}
		
		public LoadingInfo(OsmMapInfo pMapInfo, String pType, long pOsmId, String pSuffix)
		{
			mMapInfo = pMapInfo;
			mType = pType;
			mOsmId = pOsmId;
			mSuffix = pSuffix;
			String lFileName = getStringId() + "." + mOutputFormat;
			this.setFileName(lFileName);
		}
		
		public LoadingInfo(OsmMapInfo pMapInfo, String pOutputFormat, String pQuery, TileNumber pTileNumber, SavingMode pSavingMode) {
			mIsTile = true;
			mUseOverpassQL = true;
			mMapInfo = pMapInfo;
			mOutputFormat = pOutputFormat;
			mQuery = pQuery;
			mTileNumber = pTileNumber;
			String lFileName = getStringId() + "." + mOutputFormat;
			this.setFileName(lFileName, pSavingMode);
		}
		
		public LoadingInfo(OsmMapInfo pMapInfo, String pOutputFormat, String pQuery, long pOsmId, SavingMode pSavingMode) {
			mUseOverpassQL = true;
			mMapInfo = pMapInfo;
			mOutputFormat = pOutputFormat;
			mQuery = pQuery;
			mOsmId = pOsmId;
			String lFileName = getStringId() + "." + mOutputFormat;
			this.setFileName(lFileName, pSavingMode);
		}

		@Override
		public boolean haveNewUrlInBackground() {
			// With the limit of 5 and three Overpass mirrors, tries 0 to 4 use URL indices 0, 1,
			// 2, 0, 1.
			return mCurrentTryCount < mMaxTry;
		}

		@Override
		public String getNewUrlInBackground() {
			// The try count modulo the URL count selects the URL, so single-URL entries simply
			// retry the same address.
			int lUrlIt = mCurrentTryCount % mMapInfo.urlList.size();
			String lUrlPath = mMapInfo.urlList.get(lUrlIt);
			if(this.mUseOverpassQL)
			{
				lUrlPath = lUrlPath.replace("#outputformat", mOutputFormat);
				lUrlPath = lUrlPath.replace("#query", mQuery);
			}
			else
			{
				String lParameters = mType + "/" + mOsmId + "/" + mSuffix;
				lUrlPath = lUrlPath.replace("#parameters", lParameters);
			}
			if(mIsTile)
			{
				lUrlPath = lUrlPath.replace("#filter", mFilter);
				String lBbox = makeBbox();
				lUrlPath = lUrlPath.replace("#bbox", lBbox);
			}
			// The listed characters stay literal so that query punctuation survives; other
			// characters such as spaces are percent-encoded.
			return Uri.encode(lUrlPath, ":/?;[]=");
		}

		@Override
		public void addFailedUrlInBackground(String pFailedUrl) {
			// Only failures move the counter, which drives both the retry limit and the mirror
			// rotation.
			mCurrentTryCount++;
		}

		@Override
		public String getStringId() {
			// For node 42 on "OverpassQL" this gives "OverpassQL_node(42);out;", and the file name
			// becomes that plus ".xml"; a non-empty filter takes precedence over the query branch.
			String lString = mMapInfo.name.replace("_", "").replace(" ", "").replace("/", "");
			if(mIsTile)
			{
				lString += "_"+mTileNumber.toString();
			}
			if(mFilter.length() > 0)
			{
				String lFilter = mFilter.replace("[", "").replace("]", "").replace("_", "").replace(" ", "").replace("/", "");
				lString += "_" + lFilter;
			}
			else if(mUseOverpassQL)
			{
				String lQuery = mQuery.replace(" ", "").replace("/", "");
				lString += "_" + lQuery;
			}else
			{
				lString += "_" +mType + "_" + mOsmId + "_" + mSuffix;
			}
			return lString;
		}

		@Override
		protected LoadedElement onCreateElementInBackground(InputStream pStream) {
			VOsmResponseParser.Osm lOsm = null;
			try {
				if(mOutputFormat.equals(XML))
				{
					lOsm = VOsmResponseParser.ReadXml(pStream);
				}
				else
				{
					lOsm = VOsmResponseParser.ReadJson(pStream);
				}
				// Once at least one try has failed, an empty result is kept as a valid answer.
				if(lOsm != null && lOsm.nodes.isEmpty() && lOsm.ways.isEmpty() && lOsm.relations.isEmpty())
				{
					//Empty data received on the first try is treated as a failure.
					if(mCurrentTryCount==0){
						lOsm = null;
					}
				}
				if(pStream != null)
				{
					pStream.close();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The LoadedElement constructor marks the element as successful only when lOsm is not
			// null.
			LoadedElement lElem = new LoadedElement(this, lOsm);
			return lElem;
		}
		
		private String makeBbox()
		{
			int lZoomLevel = mTileNumber.mZoomLevel;
			int lColumn = mTileNumber.mColumn;
			int lRow = mTileNumber.mRow;
			double[] lLatLonTopLeft = VMTileManager.TileToGeoPosition(lZoomLevel, lColumn, lRow);
			double[] lLatLonBottomRight = VMTileManager.TileToGeoPosition(lZoomLevel, lColumn + 1, lRow + 1);
			String lString = mMapInfo.bboxFormat;
			// The map info's bboxFormat decides the coordinate order; the placeholders contain no
			// regex metacharacters, so replaceAll acts as a plain replace here.
			return lString.replaceAll("#west", String.valueOf(lLatLonTopLeft[1]))
					.replaceAll("#south", String.valueOf(lLatLonBottomRight[0]))
					.replaceAll("#east", String.valueOf(lLatLonBottomRight[1]))
					.replaceAll("#north", String.valueOf(lLatLonTopLeft[0]));
		}

	}//End LoadingInfo
	
	private static class OsmMapInfo extends VMTileManager.MapInfo
	{
		/**
		 * Template whose #west, #south, #east and #north placeholders makeBbox fills in.
		 */
		public String bboxFormat;
	}
	
	public static class LoadedElement extends VLoadingManager.LoadedElement
	{
		/**
		 * Stays null for placeholders and for failed or empty-on-first-try loads.
		 */
		private final VOsmResponseParser.Osm mOsm;
		private long mOsmId = 0;
		
		public LoadedElement()
		{
			mOsm = null;
		}

		public LoadedElement(LoadingInfo pInfo, VOsmResponseParser.Osm pOsm) {
			// The second argument is the success flag, true only when parsed data exists.
			super(pInfo, pOsm != null);
			mOsm = pOsm;
			// The id comes from the LoadingInfo, so the accessors look up the requested object; it
			// is 0 for tile requests and custom queries, and those accessors then return null.
			mOsmId = pInfo.mOsmId;
		}
		
		public VOsmResponseParser.Osm getOsm(){
			return mOsm;
		}
		
		public long getOsmId(){
			return mOsmId;
		}
		public Relation getRelation()
		{
			// Returns null when the id is 0, when there is no data, or when the response lacks
			// that relation.
			return (mOsmId != 0 && mOsm != null) && mOsm.relations.containsKey(mOsmId) ?
					mOsm.relations.get(mOsmId) 
					: null;
		}
		public Way getWay()
		{
			return (mOsmId != 0 && mOsm != null) && mOsm.ways.containsKey(mOsmId) ?
					mOsm.ways.get(mOsmId) 
					: null;
		}
		public Node getNode()
		{
			return getNode(mOsmId);
		}
		/**
		 * Lets callers fetch any node in the data by id, for example the member nodes returned by
		 * requestWayAndTheirNodes.
		 */
		public Node getNode(long pNodeId)
		{
			return (pNodeId != 0 && mOsm != null) && mOsm.nodes.containsKey(pNodeId) ?
					mOsm.nodes.get(pNodeId) 
					: null;
		}

		@Override
		public int getByteCount() {
			int lSize = super.getByteCount();
			// Adds a fixed 24 bytes to the base size, and then the parsed data's own byte count
			// when there is data.
			lSize += 8*3;
			if(mOsm != null)
			{
				lSize += mOsm.getByteCount();
			}
			return lSize;
		}
	}

}
