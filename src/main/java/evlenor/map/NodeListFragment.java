/*
 * Shows a list of nodes through NodeArrayAdapter and binds two services: the data service supplies
 * the data manager behind the lines lists, and the specific view service supplies the fragments
 * that make lite views. Services and the owner's listeners may arrive before or after the view, so
 * their values are kept in fields, pushed to the adapter whenever it exists, and applied again
 * when the view is created. List operations forward to the adapter and do nothing while there is
 * none. Tapping More opens NodeActivity for that node, and a finished expansion scrolls its row
 * into view.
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

public class NodeListFragment extends EasyBinderFragment {

    private VOsmDataManager                                 mOsmDataMan                 = null;
    private View.OnClickListener                            mOnClickMapListener         = null;
    private View.OnClickListener                            mCustomBookmarkListener     = null;
    private AbsListView.OnScrollListener                    mOnScrollListener           = null;
    private NodeArrayAdapter                                mAdapter                    = null;
    private List<SpecificViewService.SpecificNodeFragment>  mSpecificNodeFragements     = null;
    private SpecificViewService                             mSpecificViewService        = null;
    /**
     * When false, the adapter is given a null data manager, which hides the lines lists even while
     * the data service is connected.
     */
    private boolean                                         mLineListEnabled            = true;

    @Override
    public void onCreate(Bundle pSavedInstanceState) {

        super.onCreate(pSavedInstanceState);

        // Both services are named in onCreate, before any binding happens.
        addServiceToBind(VDataService.class);
        addServiceToBind(SpecificViewService.class);
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {

        View                            lView           = pInflater.inflate(R.layout.node_list, pContainer, false);

        // Each new view gets a new adapter that starts with an empty node list.
        initialize(lView);

        return lView;
    }

    @Override
    public void onPause()
    {
        if(mOsmDataMan != null)
        {
            // The data manager's cache is saved each time the fragment pauses, while the service
            // is still bound.
            mOsmDataMan.saveCache();
        }

        super.onPause();
    }

    /**
     * Unlike the listeners, the service is not kept in a field, so it reaches only the adapter
     * that exists now.
     */
    public void setBookmarkService(VBookmarkService pBookmarkService)
    {
        if(mAdapter != null)
        {
            mAdapter.setBookmarkService(pBookmarkService);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setOnClickMapListener(View.OnClickListener    pListener)
    {
        mOnClickMapListener = pListener;

        if(mAdapter != null)
        {
            mAdapter.setOnClickMapListener(mOnClickMapListener);
        }
    }

    public void setOnClickBookmarkListener(View.OnClickListener pOnClickBookmarkListener)
    {
        mCustomBookmarkListener = pOnClickBookmarkListener;

        if (mAdapter != null)
        {
            mAdapter.setOnClickBookmarkListener(mCustomBookmarkListener);
        }
    }

    public int getFirstVisiblePosition()
    {
        // getView() returns the fragment's view, so this and the other list accessors need
        // onCreateView to have run.
        ListView lListView = (ListView) getView().findViewById(R.id.listview);
        int      lFirstVisiblePosition = lListView.getFirstVisiblePosition();

        return lFirstVisiblePosition ;
    }

    /**
     * Gives the pixel offset of the first visible row, or 0 for an empty list; with
     * getFirstVisiblePosition it feeds setSelectionFromTop to restore a scroll position.
     */
    public int getTop()
    {
        ListView lListView = (ListView) getView().findViewById(R.id.listview);
        View     lChildView = lListView.getChildAt(0);

        return lChildView != null ? lChildView.getTop() : 0 ;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener pListener)
    {
        // Stored so initialize also sets it on views created later.
        mOnScrollListener   = pListener;

        View    lView       = getView();

        if(lView != null)
        {
            ListView lListView = (ListView) lView.findViewById(R.id.listview);
            lListView.setOnScrollListener(mOnScrollListener);
        }
    }

    public void setSelectionFromTop(int pFirstVisiblePosition, int pTop)
    {
        ListView lListView = (ListView) getView().findViewById(R.id.listview);
        lListView.setSelectionFromTop(pFirstVisiblePosition, pTop);
    }

    public void add(Node pNode)
    {
        if(mAdapter != null)
        {
            mAdapter.add(pNode);
        }
    }

    public void remove(Node pNode)
    {
        if(mAdapter != null)
        {
            mAdapter.remove(pNode);
        }
    }

    public void clear()
    {
        if(mAdapter != null)
        {
            mAdapter.clear();
        }
    }

    public void sort(Comparator<Node> pComparator)
    {
        if(mAdapter != null)
        {
            mAdapter.sort(pComparator);
        }
    }

    /**
     * Returns 0 while no adapter exists.
     */
    public int getCount()
    {
        return mAdapter != null? mAdapter.getCount() : 0;
    }

    /**
     * The flag is kept for later adapters and applied to the current adapter at once.
     */
    public void setLineListEnabled(boolean pLineListEnabled)
    {
        mLineListEnabled    =   pLineListEnabled;

        if (mAdapter != null) {

            if (mLineListEnabled)
            {
                mAdapter.setOsmDataMan(mOsmDataMan);
            }
            else
            {
                mAdapter.setOsmDataMan(null);
            }
        }
    }

    @Override
    protected void onServiceConnected(Class<?> pClass, IBinder pBinder) {

        if(pClass.equals(VDataService.class))
        {
            VDataService.VDataBinder lBinder    =   (VDataService.VDataBinder)pBinder;
            // The manager reaches the adapter only while lines lists are enabled; otherwise it is
            // kept for a later setLineListEnabled(true).
            mOsmDataMan = lBinder.getOsmDataMan();

            if(mAdapter != null)
            {
                if(mLineListEnabled)
                {
                    mAdapter.setOsmDataMan(mOsmDataMan);
                }
                else
                {
                    mAdapter.setOsmDataMan(null);
                }
            }
        }
        else if (pClass.equals(SpecificViewService.class))
        {
            // Fragments are created only on the first connection; later changes arrive through the
            // listener, registered while bound. Calling it once here builds the initial set.
            SpecificViewService.SpecificViewServiceBinder   lBinder =   (SpecificViewService.SpecificViewServiceBinder) pBinder;

            mSpecificViewService = lBinder.getService();
            mSpecificViewService.addListener(mSpecfifListener);

            if (mSpecificNodeFragements == null)
            {
                mSpecfifListener.onSpecificNodeFragmentsChanged(mSpecificViewService);
            }
        }
    }

    @Override
    protected void onServiceDisconnected(Class<?> pClass)
    {
        if(pClass.equals(VDataService.class))
        {
            // Passing the null manager to the adapter hides its lines lists.
            mOsmDataMan = null;

            if(mAdapter != null)
            {
                mAdapter.setOsmDataMan(mOsmDataMan);
            }
        }
    }

    @Override
    protected void onUnbindService(Class<?> pClass)
    {
        if(pClass.equals(VDataService.class))
        {
            // Unbinding clears the manager just as a lost connection does.
            mOsmDataMan = null;

            if(mAdapter != null)
            {
                mAdapter.setOsmDataMan(mOsmDataMan);
            }
        }
        else if (pClass.equals(SpecificViewService.class) && mSpecificViewService != null)
        {
            // The service must not call a stopped or destroyed fragment; the next connection adds
            // the listener again.
            mSpecificViewService.removeListener(mSpecfifListener);
            mSpecificViewService = null;
        }
    }

    /**
     * The adapter gets every stored value before it is attached to the list; the fragments may
     * still be null if the specific view service has not connected yet.
     */
    private void initialize(View pView) {

        if(pView != null)
        {
            List<Node>               lNodeList	        = new ArrayList<Node>();
            ListView	    			                lListView	        = (ListView)pView.findViewById(R.id.listview);

            // The layout id passed here is never used to draw rows, because NodeArrayAdapter
            // inflates its own row layout.
            mAdapter = new NodeArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, lNodeList);

            if (mLineListEnabled)
            {
                mAdapter.setOsmDataMan(mOsmDataMan);
            }
            else
            {
                mAdapter.setOsmDataMan(null);
            }

            mAdapter.setFactoryFragments(mSpecificNodeFragements);
            mAdapter.setOnClickItemListener(mSelectedBookmarkListener);
            mAdapter.setOnClickMapListener(mOnClickMapListener);
            mAdapter.setOnClickBookmarkListener(mCustomBookmarkListener);
            mAdapter.setListener(mAdapterListener);
            lListView.setAdapter(mAdapter);
            lListView.setOnScrollListener(mOnScrollListener);
        }
    }

    /**
     * The tapped view is the More button, whose tag the adapter sets to the row's node.
     */
    private final View.OnClickListener  mSelectedBookmarkListener    = new View.OnClickListener() {

        @Override
        public void onClick(View pView) {

            Node     lNode       =   (Node) pView.getTag();
            Intent                      lIntent     =   new Intent(getActivity(), NodeActivity.class);

            lIntent.putExtra(NodeActivity.sNodeId, lNode.id);
            startActivity(lIntent);
        }
    };

    /**
     * Old fragments are first taken from the adapter, so the rows opened next drop their lite
     * views, and only then removed through the service. A new set is then created and given to the
     * adapter.
     */
    private final SpecificViewService.Listener                      mSpecfifListener        = new SpecificViewService.Listener() {

        @Override
        public void onSpecificNodeFragmentsChanged(SpecificViewService pService) {

            if (mSpecificNodeFragements != null)
            {
                if (mAdapter != null)
                {
                    mAdapter.setFactoryFragments(null);
                }
                pService.removeSpecificNodeFragments(mSpecificNodeFragements, getFragmentManager());
            }

            mSpecificNodeFragements = pService.createSpecificNodeFragments( getFragmentManager() );

            if (mAdapter != null)
            {
                mAdapter.setFactoryFragments(mSpecificNodeFragements);
            }
        }};

    /**
     * Scrolls so the row that has just finished expanding is brought into view; its position is
     * taken from the view passed in.
     */
    private NodeArrayAdapter.Listener                               mAdapterListener        = new NodeArrayAdapter.Listener() {

        @Override
        public void onExpandFinished(View pItem)
        {
            ListView    lListView   =   (ListView) getView().findViewById(R.id.listview);
            int         lPosition   =   lListView.getPositionForView(pItem);

            lListView.smoothScrollToPosition(lPosition);
        }};
}
