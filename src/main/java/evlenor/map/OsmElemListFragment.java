/*
 * Hosts a ListView of OSM elements backed by OsmElemArrayAdapter and binds a data service and a
 * specific-view service. Listener settings made before the view exists are stored and applied when
 * the adapter is built in initialize; later ones go straight to the adapter. The data service
 * supplies the manager behind the lines list, used only while that list is enabled. The other
 * service supplies specific fragments, which are rebuilt whenever it reports a change. The
 * list-editing methods do nothing before the view is created.
 */
package evlenor.map;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import evlenor.bookmark.VBookmarkService;
import evlenor.depboard.R;
import evlenor.utils.EasyBinderFragment;

public class OsmElemListFragment extends EasyBinderFragment {

	private VOsmDataManager mOsmDataMan = null;
	private View.OnClickListener mOnClickMapListener = null;
	private View.OnClickListener mCustomBookmarkListener = null;
	private AbsListView.OnScrollListener mOnScrollListener = null;
	
	private OsmElemArrayAdapter mAdapter = null;
	private List<SpecificViewService.SpecificNodeFragment> mSpecificFragments = null;
	private SpecificViewService mSpecificViewService = null;
	
	private boolean mLineListEnabled = true;
	
	
	/**
	 * Opens the detail activity for the element in the tag, passing the id under the node or way
	 * key. Any other element type is sent with no id.
	 */
	private final View.OnClickListener mSelectedBookmarkListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View pView) {
			OsmElement lOsmElem = (OsmElement)pView.getTag();
			Intent lIntent = new Intent(getActivity(), OsmElemActivity.class);
			if (lOsmElem instanceof Node) {
				lIntent.putExtra(OsmElemActivity.sNodeId, lOsmElem.id);
			} else	if (lOsmElem instanceof Way) {
				lIntent.putExtra(OsmElemActivity.sWayId, lOsmElem.id);
			}
			startActivity(lIntent);
		}
	};
	
	/**
	 * Old fragments are taken from the adapter before the service removes them. On the next
	 * rebind, open rows drop lite views whose fragment is not in the new list.
	 */
	private final SpecificViewService.Listener mSpecfifListener = new SpecificViewService.Listener() {
		public void onSpecificNodeFragmentsChanged(SpecificViewService pService) {
			if (mSpecificFragments != null) {
				if (mAdapter != null) {
					mAdapter.setFactoryFragments(null);
				}
				pService.removeSpecificNodeFragments(mSpecificFragments, getFragmentManager());
			}
			mSpecificFragments = pService.createSpecificNodeFragments(getFragmentManager());
			if (mAdapter != null) {
				mAdapter.setFactoryFragments(mSpecificFragments);
			}
		}
	};
	
	/**
	 * Scrolls so that the row containing the newly expanded area is brought into view.
	 */
	private OsmElemArrayAdapter.Listener mAdapterListener = new OsmElemArrayAdapter.Listener() {
		
		@Override
		public void onExpandFinished(View pItem) {
			ListView lListView = (ListView) getView().findViewById(R.id.listview);
			int lPosition = lListView.getPositionForView(pItem);
			lListView.smoothScrollToPosition(lPosition);
		}
	};

	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		addServiceToBind(VDataService.class);
		addServiceToBind(SpecificViewService.class);
	}
	
	@Override
	public View onCreateView(LayoutInflater pInflater,
	          ViewGroup pContainer, Bundle pSavedInstanceState) {
		// A new adapter, with an empty list, is built each time the view is created.
		View lView = pInflater.inflate(R.layout.node_list, pContainer, false);
		initialize(lView);
		return lView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Ignored before the view exists, unlike the listener setters. It must also come after
	 * initialize, because setting the bookmark listener there clears any service.
	 */
	public void setBookmarkService(VBookmarkService pBookmarkService) {
		if (mAdapter != null) {
			mAdapter.setBookmarkService(pBookmarkService);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void setOnClickMapListener(View.OnClickListener pListener) {
		mOnClickMapListener = pListener;
		if (mAdapter != null) {
			mAdapter.setOnClickMapListener(mOnClickMapListener);
		}
	}

	public void setOnClickBookmarkListener(View.OnClickListener pOnClickBookmarkListener) {
		mCustomBookmarkListener = pOnClickBookmarkListener;
		if (mAdapter != null) {
			mAdapter.setOnClickBookmarkListener(mCustomBookmarkListener);
		}
	}
	
	/**
	 * Needs the view to exist, since getView() is dereferenced without a check.
	 */
	public int getFirstVisiblePosition() {
		ListView lListView = (ListView) getView().findViewById(R.id.listview);
		int lFirstVisiblePosition = lListView.getFirstVisiblePosition();
		return lFirstVisiblePosition;
	}
	
	/**
	 * The first visible child's offset, or 0 with no children; together with
	 * getFirstVisiblePosition it can be passed to setSelectionFromTop to restore a scroll
	 * position.
	 */
	public int getTop() {
		ListView lListView = (ListView) getView().findViewById(R.id.listview);
		View lChildView = lListView.getChildAt(0);
		return lChildView != null? lChildView.getTop() : 0;
	}
	
	public void setOnScrollListener(AbsListView.OnScrollListener pListener) {
		mOnScrollListener = pListener;
		View lView = getView();
		if (lView != null) {
			ListView lListView = (ListView) lView.findViewById(R.id.listview);
			lListView.setOnScrollListener(mOnScrollListener);
		}
	}
	
	public void setSelectionFromTop(int pFirstVisiblePosition, int pTop) {
		ListView lListView = (ListView) getView().findViewById(R.id.listview);
		lListView.setSelectionFromTop(pFirstVisiblePosition, pTop);
	}
	
	public void add(OsmElement pOsmElem) {
		if (mAdapter != null) {
			mAdapter.add(pOsmElem);
		}
	}
	
	public void remove(OsmElement pOsmElem) {
		if (mAdapter != null) {
			mAdapter.remove(pOsmElem);
		}
	}
	
	public void clear() {
		if (mAdapter != null) {
			mAdapter.clear();
		}
	}
	
	public void sort(Comparator<OsmElement> pComparator) {
		if (mAdapter != null) {
			mAdapter.sort(pComparator);
		}
	}
	
	public int getCount() {
		return mAdapter != null? mAdapter.getCount() : 0;
	}
	
	/**
	 * Also applied when the adapter is built, so it can be set before the view exists.
	 */
	public void setLineListEnabled(boolean pLineListEnabled) {
		mLineListEnabled = pLineListEnabled;
		if (mAdapter != null) {
			if (mLineListEnabled) {
				mAdapter.setOsmDataMan(mOsmDataMan);
			} else {
				mAdapter.setOsmDataMan(null);
			}
		}
	}
	
	@Override
	protected void onServiceConnected(Class<?> pClass, IBinder pBinder) {
		if (pClass.equals(VDataService.class)) {
			VDataService.VDataBinder lBinder = (VDataService.VDataBinder)pBinder;
			mOsmDataMan = lBinder.getOsmDataMan();
			if (mAdapter != null) {
				if (mLineListEnabled) {
					mAdapter.setOsmDataMan(mOsmDataMan);
				} else {
					mAdapter.setOsmDataMan(null);
				}
			}
		} else if (pClass.equals(SpecificViewService.class)) {
			// Fragments are created only on the first connection. The listener handles later
			// changes while bound and is called once here so the fragments exist immediately.
			SpecificViewService.SpecificViewServiceBinder lBinder = (SpecificViewService.SpecificViewServiceBinder)pBinder;
			mSpecificViewService = lBinder.getService();
			mSpecificViewService.addListener(mSpecfifListener);
			if (mSpecificFragments == null) {
				mSpecfifListener.onSpecificNodeFragmentsChanged(mSpecificViewService);
			}
		}
	}

	@Override
	protected void onServiceDisconnected(Class<?> pClass) {
		// Clearing the manager hides the lines list on the next rebind.
		if (pClass.equals(VDataService.class)) {
			mOsmDataMan = null;
			if (mAdapter != null) {
	 			mAdapter.setOsmDataMan(mOsmDataMan);
			}
		}
	}
	
	@Override
	protected void onUnbindService(Class<?> pClass) {
		// An unbind of the data service drops the manager just as a lost connection does.
		if (pClass.equals(VDataService.class)) {
			mOsmDataMan = null;
			if (mAdapter != null) {
	 			mAdapter.setOsmDataMan(mOsmDataMan);
			}
		} else if (pClass.equals(SpecificViewService.class) && mSpecificViewService != null) {
			// The service must not call a stopped or destroyed fragment; it is added again on the
			// next connection.
			mSpecificViewService.removeListener(mSpecfifListener);
			mSpecificViewService = null;
		}
	}
		
	/**
	 * Settings stored earlier are pushed to the new adapter here. The fragment list may still be
	 * null if the specific-view service has not connected yet.
	 */
	private void initialize(View pView) {
		if (pView != null) {
			List<OsmElement> lOsmElemList = new ArrayList<OsmElement>();
			ListView lListView = (ListView) pView.findViewById(R.id.listview);
			mAdapter = new OsmElemArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, lOsmElemList);
			if (mLineListEnabled) {
				mAdapter.setOsmDataMan(mOsmDataMan);
			} else {
				mAdapter.setOsmDataMan(null);
			}
			mAdapter.setFactoryFragments(mSpecificFragments);
			mAdapter.setOnClickItemListener(mSelectedBookmarkListener);
			mAdapter.setOnClickMapListener(mOnClickMapListener);
			mAdapter.setOnClickBookmarkListener(mCustomBookmarkListener);
			mAdapter.setListener(mAdapterListener);
			lListView.setAdapter(mAdapter);
			lListView.setOnScrollListener(mOnScrollListener);
		}
	}
}
