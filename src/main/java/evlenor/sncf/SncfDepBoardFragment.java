/*
 * Shows one SNCF railway station's departure board inside the map's node detail panel. On creation
 * the fragment asks for SncfService to be bound. Once the view is inflated, initView wires the
 * refresh and Wikipedia controls, adds a LinesListFragment tagged "sncfLinesList" and registers
 * the embedded SncfLiteDepBoardView as a lite view. setOsmElement and refresh both go through
 * updateView, which hands the element to that board; when the board accepts it, updateView updates
 * the Wikipedia footer, the subtitle and the lines list. Service connection changes are pushed to
 * every registered lite view, and the board's loading callbacks drive the refresh button and the
 * progress bar.
 */
package evlenor.sncf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import evlenor.depboard.R;
import evlenor.lines.LinesListFragment;
import evlenor.map.MapFragment;
import evlenor.map.Node;
import evlenor.map.OsmElement;
import evlenor.map.Relation;
import evlenor.map.SpecificViewService;
import evlenor.map.VOsmResponseParser;
import evlenor.map.Way;

public class SncfDepBoardFragment extends SpecificViewService.SpecificNodeFragment {

	/**
	 * Static, so GetElementFilter can supply it to the map without any fragment instance.
	 */
	private static ElementFilter sElementFilter = new ElementFilter();
	private SpecificViewService.SpecificNodeFragment.Listener mListener = null;
	private OsmElement mOsmElement = null;
	private SncfService mSncfService = null;
	private SncfLiteDepBoardView mDepBoardView = null;
	/**
	 * Last loading state reported by the board; updateProgressBar reads it because that method
	 * receives only the view.
	 */
	private boolean mDepBoardLoading = false;

	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		Log.d("vvv", "DepartureBoardFragment.onCreate()");
		// Only registers the service class; the binder arrives later through onServiceConnected,
		// so the board can first run without a service and shows itself as loading.
		addServiceToBind(SncfService.class);
	}

	@Override
	public View onCreateSpecificNodeView(LayoutInflater pInflater,
			ViewGroup pContainer, Bundle pSavedInstanceState) {
		View lView = pInflater.inflate(R.layout.sncf_departure_board,
				pContainer, false);
		initView(lView);
		return lView;

	}

	@Override
	public void onPause() {
		// Stops each lite view's five-second remaining-time timer so no updates are posted while
		// the fragment is paused.
		for (SpecificViewService.LiteSpecificNodeView lLiteView : getLiteSpecificNodeViews()) {
			SncfLiteDepBoardView lView = (SncfLiteDepBoardView) lLiteView;
			lView.cancelRefreshRemainingTime();
		}
		super.onPause();
	}

	@Override
	public void finalize() {
		mListener = null;
		mOsmElement = null;
	}

	@Override
	public String getName() {
		return "SNCF Departure Board";
	}

	@Override
	public SpecificViewService.LiteSpecificNodeView onCreateLiteSpecificNodeView() {
		// Lite views built here are capped to two departures and get the current service, which is
		// still null if the binding has not completed.
		SncfLiteDepBoardView lView = new SncfLiteDepBoardView(getActivity());
		lView.setMaxDepEnabled(true);
		lView.setSncfService(mSncfService);
		return lView;
	}

	@Override
	public boolean setOsmElement(OsmElement pOsmElement,
			Map<Long, Node> pNodes) {
		mOsmElement = pOsmElement;
		// False when there is no view yet or when the board rejects the element, e.g. a Way or a
		// node whose operator is not exactly "SNCF".
		return updateView(getView(), null);
	}

	@Override
	public void refresh(Calendar pCalendar) {
		LinesListFragment lLinesList = (LinesListFragment) getFragmentManager()
				.findFragmentByTag("sncfLinesList");
		// Clearing before updateView lets the element's id be re-added with the new date, so the
		// list holds only the lines for that date.
		lLinesList.clear();
		updateView(getView(), pCalendar);
	}

	@Override
	public void setLitener(SpecificViewService.SpecificNodeFragment.Listener pListener) {
		mListener = pListener;
	}

	@Override
	public boolean osmElementIsValid(OsmElement pOsmElement) {
		return SncfLiteDepBoardView.ElementIsValid(pOsmElement);
	}

	public static ElementFilter GetElementFilter() {
		return sElementFilter;
	}

	@Override
	protected void onServiceConnected(Class<?> pClass, IBinder pBinder) {
		if (pClass.equals(SncfService.class)) {
			SncfService.SncfServiceBinder lBinder = (SncfService.SncfServiceBinder) pBinder;
			mSncfService = lBinder.getService();
			// Each setSncfService call immediately re-requests that view's departure board with
			// the new service.
			for (SpecificViewService.LiteSpecificNodeView lLiteView : getLiteSpecificNodeViews()) {
				SncfLiteDepBoardView lView = (SncfLiteDepBoardView) lLiteView;
				lView.setSncfService(mSncfService);
			}
		}
	}

	@Override
	protected void onServiceDisconnected(Class<?> pClass) {
		if (pClass.equals(SncfService.class)) {
			// Passing null makes each view's next request treat the board as still loading rather
			// than failed.
			mSncfService = null;
			for (SpecificViewService.LiteSpecificNodeView lLiteView : getLiteSpecificNodeViews()) {
				SncfLiteDepBoardView lView = (SncfLiteDepBoardView) lLiteView;
				lView.setSncfService(mSncfService);
			}
		}
	}

	@Override
	protected void onUnbindService(Class<?> pClass) {
		if (pClass.equals(SncfService.class)) {
			// Same propagation as a disconnect, run when the fragment unbinds the service itself.
			mSncfService = null;
			for (SpecificViewService.LiteSpecificNodeView lLiteView : getLiteSpecificNodeViews()) {
				SncfLiteDepBoardView lView = (SncfLiteDepBoardView) lLiteView;
				lView.setSncfService(mSncfService);
			}
		}
	}

	private void initView(View pView) {
		if (pView != null) {
			View lRefreshBigView = pView
					.findViewById(R.id.refreshDepartureBoard);
			lRefreshBigView.setOnClickListener(mListenerToRefreshBigView);
			// Starts the title at a count of zero until the lines list reports its first change.
			updateLineListTitle(pView, 0);
			View lView = pView.findViewById(R.id.wikipediaLayout);
			lView.setVisibility(View.GONE);
			lView.setOnClickListener(mListenerForWikipedia);
			LinesListFragment lFragment = new LinesListFragment();
			lFragment.setListener(mLinesListFragementListener);
			FragmentTransaction lTransaction = getFragmentManager()
					.beginTransaction();
			// Added under a tag so refresh and updateView can find the lines list again through
			// the fragment manager.
			lTransaction.replace(R.id.sncfLinesListFragmentContainer, lFragment,
					"sncfLinesList");
			lTransaction.commit();
			// The footer stays hidden until updateView finds a wikipedia tag on the element.
			pView.findViewById(R.id.bottomLayout).setVisibility(View.GONE);
			mDepBoardView = (SncfLiteDepBoardView) pView
					.findViewById(R.id.liteDepBoardView);

			if (mDepBoardView != null) {
				mDepBoardView.setLitener(mListenerToUpdateProgressBar);
				// Registering the board makes it receive service changes and pause handling
				// together with the other lite views.
				getLiteSpecificNodeViews().add(mDepBoardView);

			}
			// Covers the case where setOsmElement ran before the view existed and therefore
			// returned false.
			updateView(pView, null);
		}

	}

	private void updateLineListTitle(View pView, int pCount) {
		if (pView != null) {
			TextView lTextViewLineList = (TextView) pView
					.findViewById(R.id.sncfTextViewLineList);
			String lLineTitle = getResources().getQuantityString(
					R.plurals.lines_list, pCount == 0 ? 1 : pCount, pCount);
			lTextViewLineList.setText(lLineTitle);
		}

	}

	private boolean updateView(View pView, Calendar pCalendar) {
		boolean lResult = false;
		// Order matters: the board's setOsmElement accepts only non-null valid elements, so
		// mOsmElement.keyToValue below is read only after that check passed.
		if ((pView != null) && (mDepBoardView.setOsmElement(mOsmElement))) {
			if (mOsmElement.keyToValue
					.containsKey("wikipedia")) {
				// Both layouts are made visible because initView hides the Wikipedia layout
				// separately from the footer.
				pView.findViewById(R.id.bottomLayout).setVisibility(View.VISIBLE);
				pView.findViewById(R.id.wikipediaLayout).setVisibility(
						View.VISIBLE);
			} else {
				pView.findViewById(R.id.bottomLayout).setVisibility(View.GONE);
			}

			String lTypeText = pView.getResources().getString(
					R.string.sncf_railway_station);
			if (mListener != null) {
				mListener.onSubtitleChanged(lTypeText);
			}
			LinesListFragment lLinesList = (LinesListFragment) getFragmentManager()
					.findFragmentByTag("sncfLinesList");

			if (lLinesList != null) {
				// A null calendar comes from setOsmElement and initView; refresh passes the chosen
				// date.
				if (mOsmElement instanceof Node) {
					lLinesList.addNodeId(mOsmElement.id, pCalendar);
				} else if (mOsmElement instanceof Way) {
					lLinesList.addWayId(mOsmElement.id, pCalendar);
				}
			}

			lResult = true;
		}
		return lResult;
	}

	private void updateProgressBar(View pView) {
		if (pView != null) {
			View lProgressBar = pView.findViewById(R.id.progressBar);
			if (mDepBoardLoading) {
				lProgressBar.setVisibility(View.VISIBLE);
			} else {
				lProgressBar.setVisibility(View.GONE);
			}
		}
	}

	private final View.OnClickListener mListenerToRefreshBigView = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			if (mDepBoardView != null) {
				mDepBoardView.refresh();
			}
		}
	};

	private final LinesListFragment.Listener mLinesListFragementListener = new LinesListFragment.Listener() {
		@Override
		public void onRelationListChanged(List<Relation> pRelations, int pRefCount) {
			// Only the reference count is used to retitle the list; the relation list itself is
			// not read.
			updateLineListTitle(getView(), pRefCount);
		}
	};

	private final View.OnClickListener mListenerForWikipedia = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			if ((mOsmElement != null)
					&& (mOsmElement.keyToValue
							.containsKey("wikipedia"))) {
				String lWikipediaValue = mOsmElement.keyToValue
						.get("wikipedia");
				String lUrl = "https://";
				lUrl += lWikipediaValue.replace(":", ".wikipedia.org/wiki/");
				Intent lIntent = new Intent(Intent.ACTION_VIEW);
				lIntent.setData(Uri.parse(lUrl));
				startActivity(lIntent);
			}
		}
	};

	private SpecificViewService.LiteSpecificNodeView.Listener mListenerToUpdateProgressBar = new SpecificViewService.LiteSpecificNodeView.Listener() {

		@Override
		public void onRefreshEnableChanged(View pView, boolean pEnable) {
			View lView = getView();
			if (lView != null) {
				View lRefreshButton = lView
						.findViewById(R.id.refreshDepartureBoard);
				// The board enables refreshing only once a load has finished, so the button is
				// hidden while loading and when there is no ref.
				if (pEnable) {
					lRefreshButton.setVisibility(View.VISIBLE);
				} else {
					lRefreshButton.setVisibility(View.GONE);
				}
			}

		}

		@Override
		public void onLoadingStateChanged(View pView, boolean pLoading) {
			// Stored before redrawing so updateProgressBar sees the new state.
			mDepBoardLoading = pLoading;
			updateProgressBar(getView());
		}

	};

	/**
	 * Map node filter: keeps nodes that pass the same SNCF station test as the departure board and
	 * supplies the operator filter and the two marker colours.
	 */
	static class NodeFilter implements MapFragment.NodeFilter {

		@Override
		public String getOsmOperatorFilter() {
			return "SNCF";
		}

		@Override
		public boolean nodeIsValid(Node pNode) {
			return SncfLiteDepBoardView.ElementIsValid(pNode);
		}

		@Override
		public int getInColor() {
			return 0xffe21f25;
		}

		@Override
		public int getOutColor() {
			return 0xff832b70;
		}
	}

	/**
	 * Same as NodeFilter but typed for any OSM element; its validity test still accepts only
	 * nodes.
	 */
	static class ElementFilter implements MapFragment.ElementFilter {

		@Override
		public String getOsmOperatorFilter() {
			return "SNCF";
		}

		@Override
		public boolean elementIsValid(OsmElement pElement) {
			return SncfLiteDepBoardView.ElementIsValid(pElement);
		}

		@Override
		public int getInColor() {
			return 0xffe21f25;
		}

		@Override
		public int getOutColor() {
			return 0xff832b70;
		}
	}
}
