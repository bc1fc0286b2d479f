/*
 * Displays the next departures for one SNCF railway station node, fetched by its "ref" tag from
 * SncfService. setOsmElement validates and stores the element, then requestDepartureBoards asks
 * the service for the board and turns the returned state into a loading state, a failure or no-ref
 * message, or rows in a DepartureAdapter. The service reports later changes through
 * mDepBoardListener, which re-runs the same request, and each pass tells the parent listener
 * whether refreshing is allowed and whether loading is in progress. A Handler reposts a runnable
 * every five seconds to rewrite the remaining time of the visible rows until
 * cancelRefreshRemainingTime stops it.
 */
package evlenor.sncf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evlenor.depboard.R;
import evlenor.map.Node;
import evlenor.map.OsmElement;
import evlenor.map.SpecificViewService;
import evlenor.map.VHelper;

public class SncfLiteDepBoardView extends SpecificViewService.LiteSpecificNodeView {

	private SncfService mSncfService = null;
	private OsmElement mOsmElement = null;
	private boolean mMaxDepEnabled = false;
	/**
	 * Elements keyed by their ref tag; an element without ref is stored under an empty key, and a
	 * second element with the same ref replaces the first.
	 */
	private Map<String, OsmElement> mRefToOsmElem = new HashMap<String, OsmElement>();
	private DepartureAdapter mAdapter = null;
	// The two following members are used to stop refreshing the remaining
	// times when the fragment is paused.
	private RunnableToUpdateTime mRunnable = null;
	/**
	 * Created on the thread that constructs the view, so the timer runnable runs on that thread's
	 * looper.
	 */
	private final Handler mHandler = new Handler();

	public SncfLiteDepBoardView(Context pContext) {
		super(pContext);
		// Every constructor inflates the layout and starts the timer, so a view created from XML
		// behaves like one built in code.
		initializeView(pContext);
	}

	public SncfLiteDepBoardView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		initializeView(pContext);
	}

	public SncfLiteDepBoardView(Context pContext, AttributeSet pAttrs,
			int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
		initializeView(pContext);
	}

	@Override
	public void finalize() {
		mOsmElement = null;
	}

	@Override
	public boolean setOsmElement(OsmElement pOsmElement) {
		boolean lValid = false;
		mOsmElement = pOsmElement;
		// Cleared first so a rejected element leaves an empty board rather than the previous
		// station's departures.
		mRefToOsmElem.clear();
		mAdapter.clear();
		if (addOsmElement(mOsmElement)) {
			// reloadIfFailed is true so a board that failed earlier is fetched once more for a
			// newly selected element.
			requestDepartureBoards(this, true, false);
			lValid = ElementIsValid(mOsmElement);
		}
		return lValid;
	}

	public Collection<OsmElement> getOsmElements() {
		// Returns the map's live values view, so later clears or additions show through to the
		// caller.
		return mRefToOsmElem.values();
	}

	@Override
	public void refresh() {
		// Forces a fresh fetch; a failure on this pass is shown instead of retried.
		requestDepartureBoards(this, false, true);
	}

	public void setMaxDepEnabled(boolean pEnable) {
		mMaxDepEnabled = pEnable;
	}

	/**
	 * Accepts only a non-null Node whose operator tag equals "SNCF" exactly, case included, and
	 * that VHelper classifies as a railway station; e.g. a Way, or a node tagged operator "sncf",
	 * gives false.
	 */
	public static boolean ElementIsValid(OsmElement pElement) {
		boolean lIsValid = false;

		if (pElement != null) {
			if (pElement instanceof Node) {
				Node lNode = (Node) pElement;
				lIsValid = true;

				if (lIsValid
						&& "SNCF"
								.equals(pElement.keyToValue
										.get("operator"))) {
					lIsValid = true;
				} else {
					lIsValid = false;
				}

				if (lIsValid && (VHelper.IsARailwayStation(lNode))) {
					lIsValid = true;
				} else {
					lIsValid = false;
				}
			}
		}

		return lIsValid;
	}

	public void clearNodes() {
		mRefToOsmElem.clear();
	}

	public boolean addOsmElement(OsmElement pOsmElement) {
		boolean lAdded = false;
		if ((pOsmElement != null) && ElementIsValid(pOsmElement)) {
			String lRef = "";

			if (pOsmElement.keyToValue.containsKey("ref")) {
				lRef = pOsmElement.keyToValue.get("ref");
			}

			mRefToOsmElem.put(lRef, pOsmElement);
			lAdded = true;

		}
		return lAdded;
	}

	public void setSncfService(SncfService pSncfService) {
		mSncfService = pSncfService;
		// Re-requests immediately; with a null service the board is shown as loading instead of
		// failed.
		requestDepartureBoards(this, true, false);
	}

	public void cancelRefreshRemainingTime() {
		if (mRunnable != null) {
			// Removing the pending callback breaks the self-reposting chain until getView or run
			// posts a new one.
			mHandler.removeCallbacks(mRunnable);
			mRunnable = null;
		}
	}

	private void initializeView(Context pContext) {
		LayoutInflater lInflater = (LayoutInflater) pContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		lInflater.inflate(R.layout.lite_departure_board, this);
		List<SncfParser.Stop> lDepList = new ArrayList<>();
		ListView lListView = (ListView) findViewById(R.id.listview);

		mAdapter = new DepartureAdapter(pContext,
				android.R.layout.simple_list_item_1, lDepList);
		lListView.setAdapter(mAdapter);
		// Starts the remaining-time timer as soon as the view exists.
		postToRefreshRemainingTime();
	}

	private void postToRefreshRemainingTime() {
		// Overwrites mRunnable without removing a pending one, so callers cancel first when a
		// timer may already be queued, as getView does.
		mRunnable = new RunnableToUpdateTime();
		mHandler.postDelayed(mRunnable, 5000);
	}

	private void requestDepartureBoards(View pView, boolean pReloadIfFailed,
			boolean pRefresh) {
		// Nothing happens before an element is set; the message view is reused across passes, so
		// it is hidden first and shown again only by the cases below.
		if ((pView != null) && (mOsmElement != null)) {
			TextView lTextViewVarious = (TextView) pView
					.findViewById(R.id.textViewVarious);
			lTextViewVarious.setVisibility(View.GONE);

			if (!mOsmElement.keyToValue.containsKey("ref")) {
				lTextViewVarious.setText(R.string.no_ref_tag);
				lTextViewVarious.setVisibility(View.VISIBLE);
				// Without a ref there is nothing to request, so loading is reported off and
				// refresh stays disabled.
				showLoading(false, false);
			} else {
				boolean lDeparturesInLoading;
				boolean lOneHasFailed;
				SncfService.LoadedElement lElem = null;

				// A missing service counts as loading, not failure; setSncfService repeats the
				// request once the binding arrives.
				if (mSncfService == null) {
					lDeparturesInLoading = true;
					lOneHasFailed = false;
				} else {
					String lRef = mOsmElement.keyToValue.get("ref");
					lElem = mSncfService.requestDepartureBoard(lRef, pRefresh,
							mDepBoardListener);
					if (lElem.getState() == SncfService.INLOADING) {
						lDeparturesInLoading = true;
					} else {
						lDeparturesInLoading = false;
					}
					if (lElem.getState() == SncfService.LOADINGHASFAILED) {
						lOneHasFailed = true;
					} else {
						lOneHasFailed = false;
					}

					// One forced retry of a failed board, only on non-refresh passes that ask for
					// it; onUpdate passes false, so a failed retry does not start another request
					// from the callback.
					if ((pRefresh == false) && pReloadIfFailed && lOneHasFailed) {
						lElem = mSncfService.requestDepartureBoard(lRef, true,
								mDepBoardListener);
						if (lElem.getState() == SncfService.INLOADING) {
							lDeparturesInLoading = true;
						} else {
							lDeparturesInLoading = false;
						}
						if (lElem.getState() == SncfService.LOADINGHASFAILED) {
							lOneHasFailed = true;
						} else {
							lOneHasFailed = false;
						}
					}
				}

				if (lDeparturesInLoading) {
					showLoading(true, true);
				} else {
					showLoading(true, false);

					if (lOneHasFailed) {
						// The leading newline puts a blank line above the failure text; the
						// adapter is emptied so stale departures are not shown beside it.
						String lText = "\n";
						lText += getResources().getString(
								R.string.loading_failed);
						lTextViewVarious.setText(lText);
						lTextViewVarious.setVisibility(View.VISIBLE);
						mAdapter.clear();
					} else {
						// Reached only when the state is neither in-loading nor failed.
						updateDepartureBoard(pView, lElem.getSncfReply()
								.nextDepartureList, true);
					}
				}
			}
		}
	}

	/**
	 * Three outcomes: hidden (refresh disabled, not loading), loading (refresh disabled, loading)
	 * and loaded (refresh enabled, not loading); nothing is sent when no listener is set.
	 */
	private void showLoading(boolean pShow, boolean pLoading) {
		if (mListener != null) {
			if (!pShow) {
				mListener.onRefreshEnableChanged(this, false);
				mListener.onLoadingStateChanged(this, false);
			} else if (pLoading) {
				mListener.onRefreshEnableChanged(this, false);
				mListener.onLoadingStateChanged(this, true);
			} else {
				mListener.onRefreshEnableChanged(this, true);
				mListener.onLoadingStateChanged(this, false);
			}
		}
	}

	private void updateDepartureBoard(View pView,
			List<SncfParser.Stop> pDepartureList, boolean pShowRef) {
		mAdapter.clear();
		for (SncfParser.Stop lDeparture : pDepartureList) {
			mAdapter.add(lDeparture);
		}
		if (mMaxDepEnabled) {
			// Keeps only the first two rows; e.g. with five departures the item at index 2 is
			// removed three times, leaving positions 0 and 1.
			while (mAdapter.getCount() > 2) {
				mAdapter.remove(mAdapter.getItem(2));
			}
		}

		// The empty message depends on the service's list, not on the trimmed adapter.
		if (pDepartureList.size() == 0) {
			TextView lTextViewVarious = (TextView) pView
					.findViewById(R.id.textViewVarious);
			lTextViewVarious.setText(R.string.no_departure);
			lTextViewVarious.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("DefaultLocale")
	private void updateTime(View pView, Calendar pDepTime, Calendar pCurrentTime) {
		if (pView != null) {
			String lRemainingTime = VHelper.GetRemainingTime(pDepTime,
					pCurrentTime, getResources());
			// %tR prints the departure as 24-hour hours:minutes, e.g. "14:05 - " followed by the
			// remaining time text.
			String lTime = String.format("%tR - %s", pDepTime, lRemainingTime);
			TextView lTimeTextView = (TextView) pView.findViewById(R.id.time);
			lTimeTextView.setText(lTime);
		}
	}

	private class RunnableToUpdateTime implements Runnable {

		@Override
		public void run() {
			Calendar lCurrentTime = Calendar.getInstance();
			ListView lListView = (ListView) findViewById(R.id.listview);
			int lFirst = lListView.getFirstVisiblePosition();
			int lLast = lListView.getLastVisiblePosition();
			int lCount = lLast - lFirst + 1;

			// Children are indexed from the first visible position; e.g. visible positions 3 to 6
			// give four children at indexes 0 to 3.
			for (int lIndex = 0; lIndex < lCount; lIndex++) {
				View lChildView = lListView.getChildAt(lIndex);
				if (lChildView != null) {
					// The tag set by getView links each recycled row to the departure it currently
					// shows.
					SncfParser.Stop lDeparture = (SncfParser.Stop) lChildView
							.getTag();
					if (lDeparture != null) {
						updateTime(lChildView, lDeparture.stopTime,
								lCurrentTime);
					}
				}
			}
			// Reposting at the end keeps the update running every five seconds until
			// cancelRefreshRemainingTime removes the pending run.
			postToRefreshRemainingTime();
		}

	}

	private class DepartureAdapter extends ArrayAdapter<SncfParser.Stop> {

		public DepartureAdapter(Context pContext, int pTextViewResourceId,
				List<SncfParser.Stop> pOjects) {
			super(pContext, pTextViewResourceId, pOjects);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
			// Cancelling here before the repost at the end keeps a single pending timer however
			// many rows are bound.
			cancelRefreshRemainingTime();
			View lView = pConvertView;
			if (lView == null) {
				LayoutInflater lLayoutInflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				lView = lLayoutInflater.inflate(R.layout.sncf_dep_board_item, null);
			}

			SncfParser.Stop lDeparture = getItem(pPosition);
			lView.setTag(lDeparture);

			TextView lTextView = (TextView) lView
					.findViewById(R.id.vehicle_name);
			// Drops the "Train " prefix from the mode name, e.g. "Train TER" becomes "TER".
			String lModeName = lDeparture.stopPoint.mode.modeName.replace(
					"Train ", "");
			lTextView.setText(lModeName);

			lTextView = (TextView) lView.findViewById(R.id.vehicle_journey_name);
			lTextView.setText(lDeparture.vehicleJourney.vehicleJourneyName);

			updateTime(lView, lDeparture.stopTime, Calendar.getInstance());

			String lStopAreaName = lDeparture.vehicleJourney.destination.stopArea.stopAreaName.replace("gare de ", "");
			String lCityName = lDeparture.vehicleJourney.destination.stopArea.city.cityName;
			String lDestinationText;

			// The city is appended only when the station name lacks it (case-sensitive); e.g.
			// "gare de Centre" in city "Ville" shows "Centre (Ville)", while "Ville Centre" in
			// "Ville" is shown unchanged.
			if (lStopAreaName.contains(lCityName)) {
				lDestinationText = lStopAreaName;
			} else {
				lDestinationText = String.format("%s (%s)", lStopAreaName, lCityName);
			}
			TextView lDestinationTextView = (TextView) lView
					.findViewById(R.id.destination);
			lDestinationTextView.setText(lDestinationText);

			postToRefreshRemainingTime();
			return lView;
		}

		@Override
		public boolean isEnabled(int pPosition) {
			// Rows are display-only: false for every position makes none of them clickable or
			// selectable.
			return false;
		}

	}

	private final SncfService.OnUpdateListener mDepBoardListener = new SncfService.OnUpdateListener() {
		@Override
		public void onUpdate(SncfService.LoadedElement pElem) {
			// Service updates re-read the stored state without forcing a refresh or retry, so a
			// failed load is displayed rather than fetched again.
			requestDepartureBoards(SncfLiteDepBoardView.this, false, false);
		}
	};
}
