/*
 * Shows a dialog listing route relation ids and reports the tapped route to a listener. The ids
 * come either from an explicit array or from the relation members of a route master loaded through
 * the data service. The NewInstance overloads put these choices in the fragment arguments, and
 * onCreateDialog reads them into the adapter and builds the view. When the VDataService binding
 * arrives, the stored data manager lets the route master load and refill the list through
 * mRouteMasterListener. Each row drawn also looks up its route relation and, once it is loaded,
 * retitles and recolors the dialog header.
 */
package evlenor.lines;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import evlenor.depboard.R;
import evlenor.map.OsmElement;
import evlenor.map.Relation;
import evlenor.map.VDataService;
import evlenor.map.VHelper;
import evlenor.map.VOsmDataManager;
import evlenor.utils.EasyBinderDialogFragment;

public class RouteListDialogFragment extends  EasyBinderDialogFragment {

	private VOsmDataManager mOsmDataManager = null;
	private RouteListListener mListener = null;
	/**
	 * Zero means no route master, and requestRouteMaster then does nothing.
	 */
	long mRouteMasterId = 0;
	/**
	 * Zero hides the radio button in every row; any other value checks only the row with that id.
	 */
	long mCheckedRouteId = 0;
	private RouteArrayAdapter mRouteAdapter = null;

	public static RouteListDialogFragment NewInstance(long pRouteMasterId, long pCheckedRouteId) {
		Bundle lBundle = new Bundle();
		lBundle.putLong("routeMasterId", pRouteMasterId);
		lBundle.putLong("checkedRouteId", pCheckedRouteId);
		return NewInstance(lBundle);
	}

	public static RouteListDialogFragment NewInstance(Vector<Long> pRouteIds) {
		// Bundle stores primitive arrays, so the Vector is unboxed here; a null element would
		// throw a NullPointerException during unboxing.
		long[] lRouteIdsArray = new long[pRouteIds.size()];
		int lIndex=0;
		for (long lRouteId : pRouteIds)
			lRouteIdsArray[lIndex++] = lRouteId;

		Bundle lBundle = new Bundle();
		lBundle.putLongArray("routeIds", lRouteIdsArray);
		return NewInstance(lBundle);
	}

	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);

		// The data manager is only set once the base class reports the binding in
		// onServiceConnected, so until then rows are drawn without relation data.
		addServiceToBind(VDataService.class);
	}

	@Override
	public Dialog onCreateDialog(Bundle pSavedInstanceState) {
		List<Long> lRouteIdList = new ArrayList<Long>();
		mRouteAdapter = new RouteArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, lRouteIdList);
		// A route master takes precedence over an id array. On that path the list starts empty,
		// and requestRouteMaster does nothing until the data manager is set.
		if (getArguments().containsKey("routeMasterId")) {
			mRouteMasterId = getArguments().getLong("routeMasterId");
			requestRouteMaster();
		}
		else if (getArguments().containsKey("routeIds")) {
			long[] lRouteIdsArray = getArguments().getLongArray("routeIds");
			for (int lIndex = 0; lIndex < lRouteIdsArray.length; lIndex++) {
				mRouteAdapter.add(lRouteIdsArray[lIndex]);
			}
		}
		if (getArguments().containsKey("checkedRouteId")) {
			mCheckedRouteId = getArguments().getLong("checkedRouteId");
		}
		LayoutInflater lInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View lView = lInflater.inflate(R.layout.routes, null);

		// Placeholder title, replaced in getView once a route relation has loaded.
		String lTitle = getResources().getString(R.string.line) + " ...";
		TextView lTextView = (TextView)lView.findViewById(R.id.titleTextView);
		lTextView.setText(lTitle);

		View lBackgroundView = lView.findViewById(R.id.bookmarkLayout);
		// No relation is known yet, so null is passed; getView recolors the header later.
		int lColor = VHelper.GetColor(null, getActivity());
		lBackgroundView.setBackgroundColor(lColor);

		ListView lListView = (ListView) lView.findViewById(R.id.routesListView);
        lListView.setAdapter(mRouteAdapter);

		AlertDialog.Builder lBuilder = new AlertDialog.Builder( getActivity() );
		lBuilder.setView(lView);

		return lBuilder.create();
	}

	public void setListener(RouteListListener pListener) { mListener = pListener; }

	@Override
	protected void onServiceConnected(Class<?> pClass, IBinder pBinder) {
		if (pClass.equals(VDataService.class)) {
			VDataService.VDataBinder lBinder = (VDataService.VDataBinder) pBinder;
			mOsmDataManager = lBinder.getOsmDataMan();
			// Repeats the request that was skipped in onCreateDialog while no data manager
			// existed.
			requestRouteMaster();
			// Redraws the rows so that they can now look up their relations.
			mRouteAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onServiceDisconnected(Class<?> pClass) {
		if (pClass.equals(VDataService.class)) {
			mOsmDataManager = null;
		}
	}

	@Override
	protected void onUnbindService(Class<?> pClass) {
		if (pClass.equals(VDataService.class)) {
			mOsmDataManager = null;
		}
	}

	private class RouteArrayAdapter extends ArrayAdapter<Long> {
		public RouteArrayAdapter(Context pContext, int pTextViewResourceId, List<Long> pOjects) {
			super(pContext, pTextViewResourceId, pOjects);
		}

		@Override
		public View getView(int pPosition, View pConvertView, ViewGroup pViewGroup) {
			View lItem = pConvertView;
			if (lItem == null) {
				LayoutInflater lInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				lItem = lInflater.inflate(R.layout.routes_item, null);
			}
			long lRelId = getItem(pPosition);
			// The click listener below casts the view tag to long, so the tag set on the row must
			// hold the route id; mRouteItemListenerForAdapter redraws the list when that relation
			// updates.
			RouteActivity.UpdateRouteItem(lItem, lRelId, mRouteItemListenerForAdapter, false, mOsmDataManager, null);
			lItem.setOnClickListener(mSelectedRouteListener);
			RadioButton lRadioButton = (RadioButton)lItem.findViewById(R.id.radioButton);
			if (mCheckedRouteId == 0)
				lRadioButton.setVisibility(View.GONE);
			else {
				lRadioButton.setVisibility(View.VISIBLE);
				lRadioButton.setChecked(mCheckedRouteId == lRelId);
			}

			if (mOsmDataManager != null) {
				// No listener is passed, so this only reads what is loaded now. Each drawn row
				// whose relation is available overwrites the header, so the last such row wins.
				VOsmDataManager.LoadedElement lElem = mOsmDataManager.requestRelation("OverpassQL", lRelId, null, null, false);
				Relation lRel = lElem.getRelation();

				Dialog lDialog = getDialog();
				if ((lRel != null) && (lDialog != null)) {
					String lTitle = getResources().getString(R.string.line) + " " + VHelper.GetRef(lRel);
					TextView lTextView = (TextView) lDialog.findViewById(R.id.titleTextView);
					lTextView.setText(lTitle);

					View lBackgroundView = lDialog.findViewById(R.id.bookmarkLayout);
					int lColor = VHelper.GetColor(lRel, getActivity());
					lBackgroundView.setBackgroundColor(lColor);
				}
			}

			return lItem;
		}
	}

	private final VOsmDataManager.OnUpdateListener mRouteItemListenerForAdapter = new VOsmDataManager.OnUpdateListener() {
		@Override
		public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource) {
			mRouteAdapter.notifyDataSetChanged();
		}
	};

	private final View.OnClickListener mSelectedRouteListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			// Throws if the tag is null or not a Long.
			long lRouteId = (long)pView.getTag();
			if (mListener != null)
				mListener.onRouteSelected(lRouteId);
			Dialog lDialog = getDialog();
			if (lDialog != null)
				lDialog.dismiss();
		}
	};

	public interface RouteListListener {
		void onRouteSelected(long pRouteId);
	};

	private void requestRouteMaster() {
		if ((mRouteMasterId != 0) && (mOsmDataManager != null)) {
			// Drops ids from an earlier load; updateAdapter clears again only when a non-null
			// relation comes back.
			mRouteAdapter.clear();
			VOsmDataManager.LoadedElement lElem = mOsmDataManager.requestRelation("OverpassQL", mRouteMasterId, mRouteMasterListener, null, true);
			Relation lRouteMasterRel = lElem.getRelation();
			updateAdapter(lRouteMasterRel);
		}
	}

	private final VOsmDataManager.OnUpdateListener mRouteMasterListener = new VOsmDataManager.OnUpdateListener() {
		@Override
		public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource) {
			updateAdapter(pElement.getRelation());
		}
	};

	private void updateAdapter(Relation pRouteMaster) {
		if (pRouteMaster != null) {
			mRouteAdapter.clear();
			// Only members of relation type are listed, in the order the route master returns
			// them.
			for (long lRouteId : pRouteMaster.getMemberIds(OsmElement.TYPE_RELATION))
				mRouteAdapter.add(lRouteId);
			mRouteAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Stores the arguments on the fragment, so they survive recreation and onCreateDialog can read
	 * them.
	 */
	private static RouteListDialogFragment NewInstance(Bundle pBundle) {
		RouteListDialogFragment lFragment = new RouteListDialogFragment();
		lFragment.setArguments(pBundle);
		return lFragment;
	}

}
