/*
 * Shows a compact, time-sorted list of upcoming departures for one OSM element or for a set of
 * them. Valid elements are kept in mRefToOsmElem, keyed by their ref tag. requestDepartureBoards
 * asks VDepBoardService for the boards of those refs, reports the loading and refresh state
 * through showLoading, and fills DepartureAdapter with one row per departure. The service calls
 * mDepBoardListener when an element updates, and that reruns the request without forcing a reload.
 * A runnable posted on mHandler rewrites the time text of the visible rows every 5 seconds, and
 * getView cancels and reposts it so the stored runnable is replaced rather than duplicated.
 */
package evlenor.depboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import evlenor.depboard.VDepBoardService.LoadedElement;
import evlenor.map.MapActivity;
import evlenor.map.Node;
import evlenor.map.OsmElement;
import evlenor.map.SpecificViewService;
import evlenor.map.VHelper;
import evlenor.map.Way;
import evlenor.tisseo.DepartureBoardParser.Departure;
import evlenor.tisseo.DepartureBoardParser.DepartureBoard;

public class LiteDepBoardView extends SpecificViewService.LiteSpecificNodeView {


	private VDepBoardService mDepBoardService = null;
	private OsmElement mOsmElem = null;
	/**
	 * True after setOsmElements and false after setOsmElement. In single-element mode the subway
	 * check applies and each row's stop view is hidden.
	 */
	private boolean mSeeAll = true;
	/**
	 * When set, updateDepartureBoard keeps only the two earliest departures.
	 */
	private boolean mMaxDepEnabled = false;
	/**
	 * Keyed by the element's ref tag, or "" when it has none. A later element with the same ref
	 * replaces the earlier one.
	 */
	private Map<String, OsmElement> mRefToOsmElem = new HashMap<>();
	private DepartureAdapter mAdapter = null;
	/**
	 * The runnable currently posted on mHandler, or null after cancelRefreshRemainingTime.
	 */
	private RunnableToUpdateTime mRunnable = null;
	private final Handler mHandler = new Handler();
	private final RefAndDepartureComparator mComparator = new RefAndDepartureComparator();


	public LiteDepBoardView(Context pContext) {
		super(pContext);
		initializeView(pContext);
	}

	public LiteDepBoardView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		initializeView(pContext);
	}

	public LiteDepBoardView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		initializeView(pContext);
	}

	@Override
	public void finalize() {
		mOsmElem = null;
	}


	/**
	 * Switches to single-element mode and empties the map and the list. An invalid or null element
	 * requests nothing and returns false, so true is returned only when the element was stored and
	 * its board requested.
	 */
	@Override
	public boolean setOsmElement(OsmElement pOsmElement) {
		boolean lResult = false;
		mOsmElem = pOsmElement;
		mSeeAll = false;
		mRefToOsmElem.clear();
		mAdapter.clear();

		if (addOsmElement(mOsmElem)) {
			requestDepartureBoards(this, true, false);
			lResult = ElementIsValid(mOsmElem);
		}

		return lResult;
	}


	/**
	 * Invalid entries are skipped without error. pReloadIfFailed allows one forced retry if a
	 * board comes back failed.
	 */
	public void setOsmElements(List<OsmElement> pOsmElements, boolean pReloadIfFailed) {
		mOsmElem = null;
		mSeeAll = true;
		mRefToOsmElem.clear();
		mAdapter.clear();

		for (OsmElement lOsmElement : pOsmElements) {
			addOsmElement(lOsmElement);
		}

		requestDepartureBoards(this, pReloadIfFailed, false);
	}

	public Collection<OsmElement> getOsmElements() {
		return mRefToOsmElem.values();
	}

	@Override
	public void refresh() {
		// Forces a reload. The one-time retry path is skipped because it only runs when pRefresh
		// is false.
		LiteDepBoardView.this.requestDepartureBoards(LiteDepBoardView.this, false, true);
	}

	public void setMaxDepEnabled(boolean pEnable) {
		mMaxDepEnabled = pEnable;
	}

	/**
	 * First requires the operator tag to equal "Tisséo". A node must then be a bus stop or tram
	 * stop not tagged stop_position, or a railway station. A way must be a platform with tram=yes,
	 * and any other type fails. Example: a node with operator=Tisséo, railway=station and
	 * public_transport=stop_position passes, because the station case ignores stop_position.
	 */
	public static boolean ElementIsValid(OsmElement pElement) {
		boolean lIsValid = false;

		if (pElement != null) {

			lIsValid = true;

			// It has to be served by 'Tisséo'
			lIsValid = lIsValid && "Tisséo".equals(pElement.keyToValue.get("operator"))
					? true
					: false;

			if (pElement instanceof Node) {

				boolean lNotStopPos = !"stop_position".equals(pElement.keyToValue.get("public_transport"));
				boolean lHighwayBusStop = "bus_stop".equals(pElement.keyToValue.get("highway"));
				boolean lRailwayTramStop = "tram_stop".equals(pElement.keyToValue.get("railway"));
				boolean lRailwayStation = "station".equals(pElement.keyToValue.get("railway"));

				// Its value has to be a bus/tram stop (but not a stop position) OR a station
				lIsValid = lIsValid && ((lHighwayBusStop && lNotStopPos) || (lRailwayTramStop && lNotStopPos) || lRailwayStation)
						? true
						: false;

			} else if (pElement instanceof Way) {

				boolean lIsPlatform = "platform".equals(pElement.keyToValue.get("public_transport"));
				boolean lHasTramYes = "yes".equals(pElement.keyToValue.get("tram"));

				// Its value has to be a public transport platform of type tram (tram=yes)
				lIsValid = lIsValid && (lIsPlatform && lHasTramYes)
						? true
						: false;

			} else {
				lIsValid = false;
			}
		}

		return lIsValid;
	}


	/**
	 * Only empties the map. The adapter rows stay until the next request rebuilds them.
	 */
	public void clearNodes() {
		mRefToOsmElem.clear();
	}

	public boolean addOsmElement(OsmElement pOsmElement) {
		boolean lResult = false;

		if (pOsmElement != null && ElementIsValid(pOsmElement)) {
			String lRef;
			if (pOsmElement.keyToValue.containsKey("ref")) {
				lRef = pOsmElement.keyToValue.get("ref");
			} else {
				lRef = "";
			}
			mRefToOsmElem.put(lRef, pOsmElement);
			lResult = true;
		}

		return lResult;
	}

	/**
	 * Until a service is set, every request shows the loading state. Setting the service triggers
	 * the first real request, with one retry allowed on failure.
	 */
	public void setDepBoardService(VDepBoardService pDepBoardService) {
		mDepBoardService = pDepBoardService;
		requestDepartureBoards(this, true, false);
	}

	public void cancelRefreshRemainingTime() {
		if (mRunnable != null) {
			mHandler.removeCallbacks(mRunnable);
			mRunnable = null;
		}
	}


	/**
	 * Inflates the layout into this view and attaches an adapter whose backing list starts empty.
	 * It also starts the 5-second timer before any row exists.
	 */
	private void initializeView(Context pContext) {
		LayoutInflater lInflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		lInflater.inflate(R.layout.lite_departure_board, this);


		List<RefAndDeparture> lRefDepList = new ArrayList<>();
		ListView lListView = (ListView) findViewById(R.id.listview);
		mAdapter = new DepartureAdapter(pContext, android.R.layout.simple_list_item_1, lRefDepList);
		lListView.setAdapter(mAdapter);

		postToRefreshRemainingTime();
	}

	private void postToRefreshRemainingTime() {
		mRunnable = new RunnableToUpdateTime();
		mHandler.postDelayed(mRunnable, 5000);    // 5 sec

	}

	/**
	 * Touches only visible rows. getChildAt indexes are relative to the first visible position, so
	 * 0 to lCount-1 covers them. Each row's tag is the Departure set in getView. The runnable
	 * reposts itself, so it repeats until it is cancelled.
	 */
	private class RunnableToUpdateTime implements Runnable {
		@Override
		public void run() {
			final Calendar lCurrentTime = Calendar.getInstance();

			ListView lListView = (ListView) findViewById(R.id.listview);
			int lFirst = lListView.getFirstVisiblePosition();
			int lLast = lListView.getLastVisiblePosition();
			int lCount = (lLast - lFirst) + 1;

			for (int lIndex = 0; lIndex < lCount; lIndex++) {
				View lChildView = lListView.getChildAt(lIndex);
				if (lChildView != null) {
					final Departure lDeparture = (Departure) lChildView.getTag();
					if (lDeparture != null) {
						updateTime(lChildView, lDeparture, lCurrentTime);
					}
				}
			}
			postToRefreshRemainingTime();
		}
	}

	/**
	 * pRefresh makes the service reload, and pReloadIfFailed allows one forced retry when the
	 * state is failed. If no branch below matches (single mode with an empty map), lElemList stays
	 * null, nothing counts as loading or failed, and the no-departure text ends up shown.
	 */
	private void requestDepartureBoards(View pView, boolean pReloadIfFailed, boolean pRefresh) {

		if (pView != null) {
			TextView lTextViewVarious = (TextView) pView.findViewById(R.id.textViewVarious);
			// Hidden first so that an earlier message does not linger. The branches below show it
			// again only when they need it.
			lTextViewVarious.setVisibility(View.GONE);

			// No departures are shown for subway stations
			if (!mSeeAll && mOsmElem != null && "yes".equals(mOsmElem.keyToValue.get("subway"))) {
				lTextViewVarious.setText(R.string.no_departure_for_subway);
				lTextViewVarious.setVisibility(View.VISIBLE);
				showLoading(false, false);
				return;
			}

			boolean lDeparturesInLoading = false;
			boolean lOneHasFailed = false;
			Collection<LoadedElement> lElemList = null;

			if (mDepBoardService == null) {
				// No service yet: shown as loading
				lDeparturesInLoading = true;
				lOneHasFailed = false;
			} else if (mSeeAll) {

				List<String> lRefList = new ArrayList<>(mRefToOsmElem.keySet());
				// In see-all mode, elements without a ref get no board. The single-element branch
				// below does request the "" key.
				lRefList.remove(""); // Elements without ref are stored under ""
				lElemList = mDepBoardService.requestDepartureBoards(lRefList, pRefresh, mDepBoardListener);

				// getState reduces the whole collection to one state. The rule it uses belongs to
				// the service.
				lDeparturesInLoading = (mDepBoardService.getState(lElemList) == VDepBoardService.INLOADING)
						? true
						: false;
				lOneHasFailed = (mDepBoardService.getState(lElemList) == VDepBoardService.LOADINGHASFAILED)
						? true
						: false;

				// Reload once if loading has failed
				if (!pRefresh && pReloadIfFailed && lOneHasFailed) {
					lElemList = mDepBoardService.requestDepartureBoards(lRefList, true, mDepBoardListener);
					lDeparturesInLoading = (mDepBoardService.getState(lElemList) == VDepBoardService.INLOADING)
							? true
							: false;
					lOneHasFailed = (mDepBoardService.getState(lElemList) == VDepBoardService.LOADINGHASFAILED)
							? true
							: false;
				}

			} else if (mRefToOsmElem.size() == 1) {
				lElemList = new ArrayList<>();

				// Some elements may have no ref
				String lRef = mRefToOsmElem.keySet().iterator().next();
				LoadedElement lElem = mDepBoardService.requestDepartureBoard(lRef, pRefresh, mDepBoardListener);
				lDeparturesInLoading = (lElem.getState() == VDepBoardService.INLOADING)
						? true
						: false;
				lOneHasFailed = (lElem.getState() == VDepBoardService.LOADINGHASFAILED)
						? true
						: false;

				// Reload once if loading has failed
				if (!pRefresh && pReloadIfFailed && lOneHasFailed) {
					lElem = mDepBoardService.requestDepartureBoard(lRef, true, mDepBoardListener);
					lDeparturesInLoading = (lElem.getState() == VDepBoardService.INLOADING)
							? true
							: false;
					lOneHasFailed = (lElem.getState() == VDepBoardService.LOADINGHASFAILED)
							? true
							: false;
				}
				lElemList.add(lElem);
			}

			// Elements whose board is still null (not loaded or failed) add nothing.
			Vector<DepartureBoard> lDepartureBoards = new Vector<>();
			if (lElemList != null) {
				for (LoadedElement lElem : lElemList) {
					if (lElem.getDepartureBoard() != null) {
						lDepartureBoards.add(lElem.getDepartureBoard());
					}
				}
			}

			// While loading, the rows already shown stay in place.
			if (lDeparturesInLoading) {
				showLoading(true, true);
			} else {

				showLoading(true, false);

				// A failure outranks partial results: the list is emptied and only the failure
				// message is shown.
				if (lOneHasFailed) {
					String lText = "\n";
					lText += getResources().getString(R.string.loading_failed);
					lTextViewVarious.setText(lText);
					lTextViewVarious.setVisibility(View.VISIBLE);
					mAdapter.clear();
				} else {
					updateDepartureBoard(pView, lDepartureBoards, true);
				}

			}
		}
	}


	private void showLoading(boolean pShow, boolean pLoading) {

		if (mListener != null) {

			if (!pShow) {
				mListener.onRefreshEnableChanged(LiteDepBoardView.this, false);
				mListener.onLoadingStateChanged(LiteDepBoardView.this, false);
			} else {

				if (pLoading) {
					mListener.onRefreshEnableChanged(LiteDepBoardView.this, false);
					mListener.onLoadingStateChanged(LiteDepBoardView.this, true);
				} else {
					mListener.onRefreshEnableChanged(LiteDepBoardView.this, true);
					mListener.onLoadingStateChanged(LiteDepBoardView.this, false);
				}
			}
		}
	}


	private void updateDepartureBoard(View pView, Vector<DepartureBoard> pDepBoardList, boolean pShowRef) {

		Vector<RefAndDeparture> lRefDepList = GetRefAndDepartureList(pDepBoardList);

		mAdapter.clear();
		for (RefAndDeparture lRefAndDep : lRefDepList) {
			mAdapter.add(lRefAndDep);
		}
		// Sorting before the trim below means the rows kept are the earliest. Example: departures
		// at 10:05, 10:01 and 10:12 keep 10:01 and 10:05.
		mAdapter.sort(mComparator);

		if (mMaxDepEnabled) {
			while (mAdapter.getCount() > 2) {
				mAdapter.remove(mAdapter.getItem(2));
			}
		}

		// Checks the untrimmed list, so the message appears only when no board had any departure.
		if (lRefDepList.size() == 0) {
			TextView lTextViewVarious = (TextView) pView.findViewById(R.id.textViewVarious);
			lTextViewVarious.setText(R.string.no_departure);
			lTextViewVarious.setVisibility(View.VISIBLE);
		}

	}


	/**
	 * Flattens the boards into one entry per departure, each carrying its board's operatorCode.
	 * getView uses that code as the key into mRefToOsmElem.
	 */
	public static Vector<RefAndDeparture> GetRefAndDepartureList(Vector<DepartureBoard> pDepBoardList) {
		Vector<RefAndDeparture> lRefDepList = new Vector<>();

		for (DepartureBoard lDepBoard : pDepBoardList) {
			for (Departure lDep : lDepBoard.departure) {
				RefAndDeparture lRefDep = new RefAndDeparture();
				lRefDep.ref = lDepBoard.operatorCode;
				lRefDep.departure = lDep;
				lRefDepList.add(lRefDep);
			}
		}

		return lRefDepList;
	}


	/**
	 * %tR prints the departure as 24-hour HH:MM, followed by the remaining-time text built by
	 * VHelper from the current time.
	 */
	@SuppressLint("DefaultLocale")
	private void updateTime(View pView, Departure pDeparture, Calendar pCurrentTime) {
		if (pView != null) {
			String lRemainingTime = VHelper.GetRemainingTime(pDeparture.dateTime, pCurrentTime, getResources());
			String lTime = String.format("%tR - %s", pDeparture.dateTime, lRemainingTime);
			TextView lTimeTextView = (TextView) pView.findViewById(R.id.time);
			lTimeTextView.setText(lTime);
		}
	}


	/**
	 * Orders by ascending departure time only. The ref plays no part in the order.
	 */
	private static class RefAndDepartureComparator implements Comparator<RefAndDeparture> {

		@Override
		public int compare(RefAndDeparture pRefAndDep1, RefAndDeparture pRefAndDep2) {
			return pRefAndDep1.departure.dateTime.compareTo(pRefAndDep2.departure.dateTime);
		}

	}


	private class DepartureAdapter extends ArrayAdapter<RefAndDeparture> {


		public DepartureAdapter(Context pContext, int pTextViewResourceId, List<RefAndDeparture> pOjects) {
			super(pContext, pTextViewResourceId, pOjects);
		}

		@Override
		@SuppressLint("DefaultLocale")
		public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
			View lView = pConvertView;
			// The timer is cancelled here and reposted at the end of the bind. Each bind therefore
			// restarts the 5-second countdown while keeping a single runnable stored.
			cancelRefreshRemainingTime();

			if (lView == null) {
				LayoutInflater lLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				lView = lLayoutInflater.inflate(R.layout.departure_board_item, null);
			}

			final RefAndDeparture lRefAndDeparture = getItem(pPosition);
			final Departure lDeparture = lRefAndDeparture.departure;
			// RunnableToUpdateTime reads this tag to find the row's departure.
			lView.setTag(lDeparture);

			// Null when the board's operatorCode matches no stored ref. The icon below is then
			// made invisible but keeps its space.
			final OsmElement lOsmElement = mRefToOsmElem.get(lRefAndDeparture.ref);

			View lStopView = lView.findViewById(R.id.node_mini);
			if (lOsmElement != null) {
				lStopView.setTag(lOsmElement);
				lStopView.setOnClickListener(mListenerToGoToNode);
			}

			// The stop view is shown only in see-all mode, where rows can come from different
			// stops.
			if (mSeeAll) {
				lStopView.setVisibility(View.VISIBLE);
			} else {
				lStopView.setVisibility(View.GONE);
			}

			ImageView lImageView = (ImageView) lView.findViewById(R.id.imageViewNodeInfo);

			if (lOsmElement == null) {
				lImageView.setVisibility(View.INVISIBLE);
			} else {
				lImageView.setVisibility(View.VISIBLE);
				int lDrawable = VHelper.GetDrawableOfOsmElement(lOsmElement);
				lImageView.setImageResource(lDrawable);
			}

			TextView lRefTextView = (TextView) lView.findViewById(R.id.nodeRef);
			lRefTextView.setText(lRefAndDeparture.ref);

			// Line's number is shown in a view which looks like a traffic sign
			TextView lLineTextView = (TextView) lView.findViewById(R.id.textView);
			lLineTextView.setText(lDeparture.line.shortName.toUpperCase());
			lLineTextView.setBackgroundColor(lDeparture.line.color);

			updateTime(lView, lDeparture, Calendar.getInstance());

			TextView lDestinationTextView = (TextView) lView.findViewById(R.id.destination);
			lDestinationTextView.setText(lDeparture.destination.toString());

			postToRefreshRemainingTime();


			return lView;
		}

		/**
		 * List items cannot be selected or clicked. Only the stop view inside a row reacts to
		 * taps.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}


	}

	private static class RefAndDeparture {
		Departure departure;
		String ref;
	}


	/**
	 * Rereads the service state without forcing a reload or a retry, so the list picks up the
	 * board that just changed.
	 */
	private final VDepBoardService.OnUpdateListener mDepBoardListener
			= new VDepBoardService.OnUpdateListener() {
		@Override
		public void onUpdate(LoadedElement pElem) {
			LiteDepBoardView.this.requestDepartureBoards(LiteDepBoardView.this, false, false);
		}
	};



	/**
	 * Opens MapActivity on the element tagged on the tapped stop view. Its id is passed under the
	 * node key or the way key, according to its type.
	 */
	private final View.OnClickListener mListenerToGoToNode = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {

			final OsmElement lOsmElement = (OsmElement) pView.getTag();

			Intent lIntent = new Intent(getContext(), MapActivity.class);

			if (lOsmElement instanceof Node) {
				lIntent.putExtra(MapActivity.sNodeId, lOsmElement.id);
			} else if (lOsmElement instanceof Way) {
				lIntent.putExtra(MapActivity.sWayId, lOsmElement.id);
			}
			getContext().startActivity(lIntent);

		}
	};
}
