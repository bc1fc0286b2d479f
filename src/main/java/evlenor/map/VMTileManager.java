/*
 * Converts between latitude/longitude and Web Mercator tile coordinates, and supplies tile bitmaps
 * for a fixed set of named map sources. The constructor creates a VLoadingManager and then
 * registers the sources through initMapInfo. getTiles wraps each requested TileNumber in a
 * LoadingInfo and hands them, with one shared listener, to the loading manager. That listener's
 * onUpdate invalidates every registered View so it redraws when a tile arrives. LoadingInfo builds
 * download URLs from templates and spreads retries over a source's mirrors. After finalize the
 * fields are null, hasTheBareNecessities is false, and the public methods do nothing or return
 * null or empty results.
 */
package evlenor.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class VMTileManager
{
	// ========================================================================

	public static double[] GeoToTilePosition(int pZoomLevel, double[] pLatLon)
	{
		// A size of 2 converts exactly one latitude/longitude pair.
		return GeoToTilePosition(pZoomLevel, pLatLon, 2);
	}

	/**
	 * pLatLon holds interleaved lat, lon pairs, and pSize is the number of values to convert, so
	 * it must be even and no larger than pLatLon. The result holds fractional col, row pairs in
	 * the same order; for example, zoom 1 with lat 0, lon 0 gives n=2 and col=(0+180)/360*2=1.
	 */
	public static double[] GeoToTilePosition(int pZoomLevel, double[] pLatLon, int pSize)
	{
		double lN = Math.pow(2, pZoomLevel);
		double[] lTilePositions = new double[pSize];
		for(int lIndex = 0; lIndex < pSize; lIndex += 2)
		{
			double lLat = pLatLon[lIndex];
			double lLon = pLatLon[lIndex + 1];
			double lCol = (lLon + 180) / 360 * lN;
			// At lat 0 this gives ln(tan 0 + 1/cos 0) = ln 1 = 0, so row = (1-0)/2*2 = 1 at zoom
			// 1. The term grows without bound towards ±90°, so rows are finite only away from the
			// poles.
			double lRow = (1 - (Math.log(Math.tan(Math.toRadians(lLat)) + 1 / Math.cos(Math.toRadians(lLat))) / Math.PI)) / 2 * lN;
			lTilePositions[lIndex] = lCol;
			lTilePositions[lIndex + 1] = lRow;
		}
		return lTilePositions;
	}

	/**
	 * Inverse of GeoToTilePosition, and it accepts fractional tile positions; for example, col 0,
	 * row 0 at zoom 0 gives lon -180 and lat atan(sinh(π)) ≈ 85.05°.
	 */
	public static double[] TileToGeoPosition(int pZoomLevel, double pTileNumberCol, double pTileNumberRow)
	{
		double n = Math.pow(2.0, pZoomLevel);
		double lon_deg = pTileNumberCol / n * 360.0 - 180.0;
		double lat_rad = Math.atan(Math.sinh(Math.PI * (1 - 2 * pTileNumberRow / n)));
		double lat_deg = 180.0 * lat_rad / Math.PI;
		double[] lLatLon = { lat_deg, lon_deg };
		return lLatLon;
	}

	/**
	 * Returns {TileNumber, pixel x, pixel y} for the pixel inside that tile; for example, col 1.5
	 * with 256-pixel tiles gives tile column 1 and pixel x 128.
	 */
	public static Object[] GeoToTileNumber(double[] pLatLon, int pZoomLevel, MapInfo pMapInfo)
	{
		double[] lTilePos = GeoToTilePosition(pZoomLevel, pLatLon);
		double lCol = lTilePos[0];
		double lRow = lTilePos[1];

		// floor rather than a cast, so that negative fractional positions still round to the tile
		// on their left or top.
		int lColInt = (int)Math.floor(lCol);
		int lRowInt = (int)Math.floor(lRow);
		TileNumber lTileNumber = new TileNumber(pZoomLevel, lColInt, lRowInt);

		int lTilePixX = (int)Math.floor((lCol - lColInt) * pMapInfo.tileSize[0]);
		int lTilePixY = (int)Math.floor((lRow - lRowInt) * pMapInfo.tileSize[1]);

		return new Object[] { lTileNumber, lTilePixX, lTilePixY };
	}

	// ========================================================================

	private VLoadingManager mLoadingManager = null;
	/**
	 * Keyed by MapInfo.name; insertion order is kept, so the names come out in the order
	 * initMapInfo registered them.
	 */
	private Map<String, MapInfo> mMapInfoList = new LinkedHashMap<String, MapInfo>();
	private Set<View> mViewList = new HashSet<View>();
	/**
	 * The same listener goes to every getElements call and to CancelAllElementRequestOf in
	 * finalize.
	 */
	private VLoadingManager.UpdateListener mListener = new VLoadingManager.UpdateListener()
	{
		@Override
		public void onUpdate(VLoadingManager.LoadedElement pElem)
		{
			// After finalize mViewList is null, so the guard keeps late updates from touching it.
			if(hasTheBareNecessities())
			{
				Iterator<View> lViewIt = mViewList.iterator();
				while(lViewIt.hasNext())
					lViewIt.next().invalidate();
			}
		}
	};

	// ========================================================================

	public static class Tile extends VLoadingManager.LoadedElement
	{
		private final Bitmap mBitmap;
		int vvv = 0;

		public Tile(VLoadingManager.LoadingInfo pInfo, Bitmap pBitmap)
		{
			// The base element is told whether decoding produced a bitmap.
			super(pInfo, pBitmap != null);
			mBitmap = pBitmap;
		}

		public Bitmap getBitmap()
		{
			return mBitmap;
		}

		/**
		 * Adds the bitmap's size to whatever the base element counts.
		 */
		@Override
		protected int getByteCount()
		{
			int lSize = super.getByteCount();
			return lSize + VHelper.ByteSizeOf(mBitmap);
		}
	}

	// ========================================================================
	private static class LoadingInfo extends VLoadingManager.LoadingInfo
	{
		/**
		 * Counts failed downloads across all mirrors; haveNewUrlInBackground allows mMaxTryByUrl
		 * times the number of URLs, for example 5*3=15 for a three-mirror source.
		 */
		private int mCurrentTryCount = 0;
		private int mMaxTryByUrl = 5;
		/**
		 * Built lazily on the first failure; it maps each expanded URL to the tries it has left.
		 */
		private Map<String, Integer> mUrlToRemainingCount = null;
		private MapInfo mMapInfo;
		private TileNumber mTileNumber;

		/**
		 * The cache file name is the string id plus ".png", e.g. "TransportMap_12_2200_1343.png".
		 */
		public LoadingInfo(MapInfo pMapInfo, TileNumber pTileNumber)
		{
			mMapInfo = pMapInfo;
			mTileNumber = pTileNumber;

			String lFileName = getStringId();
			lFileName += ".png";
			setFileName(lFileName);
		}

		@Override
		public boolean haveNewUrlInBackground()
		{
			return mCurrentTryCount < mMaxTryByUrl * mMapInfo.urlList.size();
		}

		@Override
		public String getNewUrlInBackground()
		{
			String lUrl = "";
			// The first attempt picks a random mirror to spread load; later attempts pick randomly
			// among the URLs that still have tries left.
			if(mCurrentTryCount == 0)
			{
				int lUrlIt = (int)(Math.random() * mMapInfo.urlList.size());
				lUrl = makeUrl(lUrlIt);
			}
			else
				if(mUrlToRemainingCount != null)
				{
					int lUrlIt = (int)(Math.random() * mUrlToRemainingCount.size());
					Vector<String> lVector = new Vector<String>(mUrlToRemainingCount.keySet());
					lUrl = lVector.get(lUrlIt);
				}

			return lUrl;
		}

		@Override
		public void addFailedUrlInBackground(String pFailedUrl)
		{
			// Every URL starts with mMaxTryByUrl tries, keyed by the same expanded form that
			// getNewUrlInBackground returns.
			if(mUrlToRemainingCount == null)
			{
				mUrlToRemainingCount = new HashMap<String, Integer>();

				for(int lIt = 0; lIt < mMapInfo.urlList.size(); lIt++)
				{
					String lUrl = makeUrl(lIt);
					mUrlToRemainingCount.put(lUrl, mMaxTryByUrl);
				}
			}

			int lCount = mUrlToRemainingCount.get(pFailedUrl);
			lCount--;
			// Once a URL's count reaches 0 it is removed, so it can no longer be picked.
			if(lCount <= 0)
			{
				mUrlToRemainingCount.remove(pFailedUrl);
			}
			else
				mUrlToRemainingCount.put(pFailedUrl, lCount);
			mCurrentTryCount++;
		}

		@Override
		public String getStringId()
		{
			// Underscores, spaces and slashes are stripped from the map name, so "_" only
			// separates the name from the tile number and the id stays usable as a file name.
			String lString = mMapInfo.name;
			lString = lString.replace("_", "");
			lString = lString.replace(" ", "");
			lString = lString.replace("/", "");
			return lString + "_" + mTileNumber.toString();
		}

		@Override
		protected Tile onCreateElementInBackground(InputStream pStream)
		{
			// decodeStream yields null for undecodable data, and the Tile then carries no bitmap.
			Bitmap lBitmap = BitmapFactory.decodeStream(pStream);
			Tile lElem = new Tile(this, lBitmap);
			return lElem;
		}

		private String makeUrl(int pUrlIt)
		{
			// Placeholders become the tile values; for example, zoom 12, col 2200, row 1343 turns
			// "#lvl/#col/#row.png" into "12/2200/1343.png".
			String lUrl = mMapInfo.urlList.get(pUrlIt);
			lUrl = lUrl.replace("#lvl", String.valueOf(mTileNumber.mZoomLevel));
			lUrl = lUrl.replace("#col", String.valueOf(mTileNumber.mColumn));
			lUrl = lUrl.replace("#row", String.valueOf(mTileNumber.mRow));
			// ':', '/' and '?' are left unescaped so the scheme and path separators survive while
			// other characters are percent-encoded.
			lUrl = Uri.encode(lUrl, ":/?");
			return lUrl;
		}
	}

	// ========================================================================
	public static class MapInfo
	{
		public String name;
		public String about = "";
		public int maxZoomLevel;
		public Vector<String> urlList;
		/**
		 * Tile width and height in pixels, in that order.
		 */
		public int[] tileSize;
		public String tileSizeToString()
		{
			return String.valueOf(tileSize[0]) + "x" + String.valueOf(tileSize[1]);
		}

		/**
		 * Multiplying a natural log by this gives log base 2.
		 */
		private static double sDivideLog2 = 1 / Math.log(2);

		/**
		 * The fractional part of the zoom gives a scale in [1,2), which is stretched and then
		 * rounded so the scaled tile width is whole pixels; for example, zoom 3.5 gives
		 * 256*1.41421=362.04 → 362, and 362/256=1.4140625.
		 */
		public double getAdjustedScale(double pZoomLevel, double pStretch)
		{
			double lScale = Math.pow(2, pZoomLevel - Math.floor(pZoomLevel));
			lScale *= pStretch;
			return (double)Math.round(tileSize[0] * lScale) / tileSize[0];
		}

		/**
		 * Snaps the zoom so that tileSize[0]*2^zoom is an integer and returns log2 of the snapped
		 * scale; for example, zoom 3.5 gives 2896.3 → 2896, 2896/256=11.3125, and log2 is about
		 * 3.4998.
		 */
		public double getAdjustedZoomLevel(double pZoomLevel)
		{
			double lScale = Math.pow(2, pZoomLevel);
			return Math.log((double)Math.round(tileSize[0] * lScale) / tileSize[0]) * sDivideLog2;
		}
	}

	// ========================================================================
	public static class TileNumber
	{
		public int mZoomLevel = 0, mColumn = 0, mRow = 0;
		public TileNumber(int pZoomLevel, int pColumn, int pRow)
		{
			mZoomLevel = pZoomLevel;
			mColumn = pColumn;
			mRow = pRow;
		}

		/**
		 * Expects the semicolon form "zoom;col;row", not the underscore form that toString
		 * produces.
		 */
		public TileNumber(String pString)
		{
			String[] lList = pString.split(";");
			mZoomLevel = Integer.parseInt(lList[0]);
			mColumn = Integer.parseInt(lList[1]);
			mRow = Integer.parseInt(lList[2]);
		}

		public TileNumber(TileNumber pTileNumber)
		{
			mZoomLevel = pTileNumber.mZoomLevel;
			mColumn = pTileNumber.mColumn;
			mRow = pTileNumber.mRow;
		}

		@Override
		public String toString()
		{
			// This underscore form is what ends up in cache ids and file names.
			return mZoomLevel + "_" + mColumn + "_" + mRow;
		}
	}

	// ========================================================================
	public VMTileManager(File pFileDir, int pMaxFileCacheSize, int pLifeSpanInDays, String pObsoleteDate)
	{
		Log.d("vvv", this + " VMTileManager()");
		// Must come before initMapInfo, because addMapInfo needs hasTheBareNecessities to see a
		// non-null loading manager.
		mLoadingManager = new VLoadingManager(pFileDir, "OsmTiles", pMaxFileCacheSize, pLifeSpanInDays, pObsoleteDate);
		initMapInfo();
	}

	public void addView(View pView)
	{
		// The views are held in a set, so adding a view twice has no extra effect.
		mViewList.add(pView);
	}

	public void removeView(View pView)
	{
		mViewList.remove(pView);
	}

	@Override
	public void finalize()
	{
		// Pending requests for the listener are cancelled before the loading manager itself is
		// torn down.
		if(mLoadingManager != null && mListener != null)
			VLoadingManager.CancelAllElementRequestOf(mListener);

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
		// Nulling these fields makes every later hasTheBareNecessities call fail, which turns the
		// public methods into no-ops.
		mListener = null;

		if(mViewList != null)
		{
			mViewList.clear();
			mViewList = null;
		}

	}

	public void setMaxFileCacheSize(int pMaxFileCacheSize)
	{
		if(hasTheBareNecessities())
			mLoadingManager.setMaxFileCacheSize(pMaxFileCacheSize);
	}

	public void setLifeSpanInDays(int pLifeSpanInDays)
	{
		if(hasTheBareNecessities())
			mLoadingManager.setLifeSpanInDays(pLifeSpanInDays);
	}

	public void emptyCache()
	{
		if(hasTheBareNecessities())
			mLoadingManager.emptyCache();
	}

	/**
	 * pMapName must be registered, because LoadingInfo's constructor reads the MapInfo's name. The
	 * result holds what the loading manager returns now, and tiles that arrive later trigger
	 * redraws through mListener.
	 */
	public final Vector<Tile> getTiles(String pMapName, Vector<TileNumber> pTileNumberList, Calendar pCalendar)
	{
		Vector<Tile> lTileList = null;
		if(!hasTheBareNecessities())
		{
			lTileList = null;
		}
		else
		{
			Vector<VLoadingManager.LoadingInfo> lLoadingInfos = new Vector<VLoadingManager.LoadingInfo>();
			MapInfo lMapInfo = mMapInfoList.get(pMapName);
			for(int lIt = 0; lIt < pTileNumberList.size(); lIt++)
			{
				TileNumber lTileNumber = pTileNumberList.elementAt(lIt);
				LoadingInfo lInfo = new LoadingInfo(lMapInfo, lTileNumber);
				lLoadingInfos.add(lInfo);
			}

			Vector<VLoadingManager.LoadedElement> lLoadedElements = mLoadingManager.getElements(mListener, lLoadingInfos, pCalendar);

			lTileList = new Vector<Tile>();
			for(Iterator<VLoadingManager.LoadedElement> lIt = lLoadedElements.iterator(); lIt.hasNext();)
			{
				// The cast holds because each LoadingInfo here creates Tile elements.
				Tile lElem = (Tile)lIt.next();
				lTileList.add(lElem);
			}
		}
		return lTileList;
	}

	public Set<String> getAvailableMapNames()
	{
		if(!hasTheBareNecessities())
			return new HashSet<String>();
		// Returns the map's live key set view, not a copy.
		return mMapInfoList.keySet();
	}

	public MapInfo getMapInfoByMapName(String pMapName)
	{
		if(hasTheBareNecessities() && mMapInfoList.containsKey(pMapName))
			return mMapInfoList.get(pMapName);
		return null;
	}

	// ========================================================================

	private boolean hasTheBareNecessities()
	{
		// All four fields are required; any one of them being null logs a warning and returns
		// false.
		boolean lHas = true;

		if(mLoadingManager == null)
			lHas = false;

		if(mMapInfoList == null)
			lHas = false;

		if(mListener == null)
			lHas = false;

		if(mViewList == null)
			lHas = false;

		if(!lHas)
			Log.w("vvv", "VMTileManager::hasTheBareNecessities() will return false.");

		return lHas;
	}

	// ========================================================================

	private boolean addMapInfo(MapInfo pMapInfo)
	{
		boolean lReturn = false;
		// Names must be unique; a later source with an existing name is rejected and the first one
		// is kept.
		if(hasTheBareNecessities() && !mMapInfoList.containsKey(pMapInfo.name))
		{
			mMapInfoList.put(pMapInfo.name, pMapInfo);
			lReturn = true;
		}
		return lReturn;
	}

	// ========================================================================
	private void initMapInfo()
	{
		MapInfo lMapInfo;

		lMapInfo = new MapInfo();
		lMapInfo.name = "OpenStreetMap";
		lMapInfo.about = "This map is available under<br><a target=\"_blank\" href=\"http://creativecommons.org/licenses/by-sa/2.0/\">CC-BY-SA</a> licence" +
				"<br>(\u00a9 by <a target=\"_blank\" href=\"http://www.openstreetmap.org/\">OpenStreetMap</a> contributors).";
		lMapInfo.maxZoomLevel = 18;
		lMapInfo.urlList = new Vector<String>();
		lMapInfo.urlList.add("http://a.tile.openstreetmap.org/#lvl/#col/#row.png");
		lMapInfo.urlList.add("http://b.tile.openstreetmap.org/#lvl/#col/#row.png");
		lMapInfo.urlList.add("http://c.tile.openstreetmap.org/#lvl/#col/#row.png");
		lMapInfo.tileSize = new int[] { 256, 256 };
		addMapInfo(lMapInfo);

		lMapInfo = new MapInfo();
		lMapInfo.name = "Öpnvkarte";
		lMapInfo.about = "This map is available under<br><a target=\"_blank\" href=\"http://creativecommons.org/licenses/by-sa/2.0/\">CC-BY-SA</a> licence" +
				"<br>(\u00a9 by <a target=\"_blank\" href=\"http://memomaps.de\">MeMoMaps</a>).";
		lMapInfo.maxZoomLevel = 18;
		lMapInfo.urlList = new Vector<String>();
		lMapInfo.urlList.add("http://tile.xn--pnvkarte-m4a.de/tilegen/#lvl/#col/#row.png");
		lMapInfo.tileSize = new int[] { 256, 256 };
		addMapInfo(lMapInfo);

		lMapInfo = new MapInfo();
		lMapInfo.name = "OpenCycleMap";
		lMapInfo.about = "This map is available under<br><a target=\"_blank\" href=\"http://creativecommons.org/licenses/by-sa/2.0/\">CC-BY-SA</a> licence " +
				"(\u00a9 by <a target=\"_blank\" href=\"http://www.opencyclemap.org/\">OpenCycleMap</a> and <a target=\"_blank\" href=\"http://www.openstreetmap.org/\">OpenStreetMap</a> contributors).";
		lMapInfo.maxZoomLevel = 18;
		lMapInfo.urlList = new Vector<String>();
		lMapInfo.urlList.add("http://a.tile.opencyclemap.org/cycle/#lvl/#col/#row.png");
		lMapInfo.urlList.add("http://b.tile.opencyclemap.org/cycle/#lvl/#col/#row.png");
		lMapInfo.urlList.add("http://c.tile.opencyclemap.org/cycle/#lvl/#col/#row.png");
		lMapInfo.tileSize = new int[] { 256, 256 };
		addMapInfo(lMapInfo);

		lMapInfo = new MapInfo();
		lMapInfo.name = "Transport Map";
		lMapInfo.about = "This map is available under<br><a target=\"_blank\" href=\"http://creativecommons.org/licenses/by-sa/2.0/\">CC-BY-SA</a> licence " +
				"(\u00a9 by <a target=\"_blank\" href=\"http://www.opencyclemap.org/\">OpenCycleMap</a> and <a target=\"_blank\" href=\"http://www.openstreetmap.org/\">OpenStreetMap</a> contributors).";
		lMapInfo.maxZoomLevel = 18;
		lMapInfo.urlList = new Vector<String>();
		lMapInfo.urlList.add("http://a.tile2.opencyclemap.org/transport/#lvl/#col/#row.png");
		lMapInfo.urlList.add("http://b.tile2.opencyclemap.org/transport/#lvl/#col/#row.png");
		lMapInfo.urlList.add("http://c.tile2.opencyclemap.org/transport/#lvl/#col/#row.png");
		lMapInfo.tileSize = new int[] { 256, 256 };
		addMapInfo(lMapInfo);

		lMapInfo = new MapInfo();
		lMapInfo.name = "Landscape";
		lMapInfo.about = "This map is available under<br><a target=\"_blank\" href=\"http://creativecommons.org/licenses/by-sa/2.0/\">CC-BY-SA</a> licence " +
				"(\u00a9 by <a target=\"_blank\" href=\"http://www.opencyclemap.org/\">OpenCycleMap</a> and <a target=\"_blank\" href=\"http://www.openstreetmap.org/\">OpenStreetMap</a> contributors).";
		lMapInfo.maxZoomLevel = 18;
		lMapInfo.urlList = new Vector<String>();
		lMapInfo.urlList.add("http://a.tile3.opencyclemap.org/landscape/#lvl/#col/#row.png");
		lMapInfo.urlList.add("http://b.tile3.opencyclemap.org/landscape/#lvl/#col/#row.png");
		lMapInfo.urlList.add("http://c.tile3.opencyclemap.org/landscape/#lvl/#col/#row.png");
		lMapInfo.tileSize = new int[] { 256, 256 };
		addMapInfo(lMapInfo);

		lMapInfo = new MapInfo();
		lMapInfo.name = "World Imagery";
		lMapInfo.about = "Source: Esri, DigitalGlobe, GeoEye, Earthstar Geographics, CNES/Airbus DS, USDA, USGS, AEX, Getmapping, Aerogrid, " +
				"IGN, IGP, swisstopo, and the GIS User Community";
		lMapInfo.maxZoomLevel = 18;
		lMapInfo.urlList = new Vector<String>();
		// This template puts #row before #col, and makeUrl substitutes by placeholder name, so the
		// order in the template is free.
		lMapInfo.urlList.add("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/#lvl/#row/#col");
		lMapInfo.tileSize = new int[] { 256, 256 };
		addMapInfo(lMapInfo);
	}
	// ========================================================================
}
