/*
 * Shows a grid of transit lines, one cell per relation member of a network relation whose id comes
 * from a string resource, and links to that network's url and website tags. Two services are
 * bound: the data service's manager loads the network relation and then each line relation as its
 * cell is drawn, and the departure board service supplies messages that mark affected lines.
 * Listener callbacks feed results back into a full view rebuild, a grid redraw or the progress
 * bars. A separate recursive download walk expands network, route_master and route relations down
 * to ways and nodes, counting requested and loaded ids for logging.
 */
package evlenor.lines;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import evlenor.depboard.R;
import evlenor.depboard.VDepBoardActivity;
import evlenor.depboard.VDepBoardService;
import evlenor.map.Node;
import evlenor.map.OsmElement;
import evlenor.map.Relation;
import evlenor.map.VDataService;
import evlenor.map.VHelper;
import evlenor.map.VLoadingManager;
import evlenor.map.VOsmDataManager;
import evlenor.map.Way;
import evlenor.settings.SettingsActivity;
import evlenor.utils.AdFragment;
import evlenor.utils.FineProgressBar;

public class LinesFragment extends VDepBoardActivity.DrawerFragment {

    /**
     * Set when the data service connects and cleared on disconnect or unbind; updateView,
     * updateProgressBar, updateDownloadInfo and the adapter check it for null before using it.
     */
    private VOsmDataManager mOsmDataMan = null;
    private VDepBoardService mDepBoardService = null;
    /**
     * Latest messages element from the departure board service; while it is null,
     * updateProgressBar keeps the progress bar visible.
     */
    private VDepBoardService.LoadedElement mMessagesElement = null;
    private LinesArrayAdapter mAdapter = null;
    /**
     * Null until the refresh menu item is used; afterwards holds the time of the last refresh and
     * is passed to every data request made by this fragment.
     */
    private Calendar mCalendarToRefresh = null;

    /**
     * Sets rather than lists, so an id reached through several parents counts once in the ratios
     * logged by updateDownloadInfo.
     */
    private Set<Long> mDownloadRelationIdsRequested = new HashSet<>();
    private Set<Long> mDownloadWayIdsRequested = new HashSet<>();
    private Set<Long> mDownloadNodeIdsRequested = new HashSet<>();
    private Set<Long> mDownloadRelationIdsLoaded = new HashSet<>();
    private Set<Long> mDownloadWayIdsLoaded = new HashSet<>();
    private Set<Long> mDownloadNodeIdsLoaded = new HashSet<>();

    /**
     * Fires when the network relation arrives or changes; updateView then rebuilds the whole list
     * from its members.
     */
    private VOsmDataManager.OnUpdateListener mNetworkRelationListener = new VOsmDataManager.OnUpdateListener() {
        @Override
        public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource) {
            updateView();
        }
    };

    /**
     * Fires for individual line relations; only the cells need redrawing, since getView requests
     * the relation again and now finds it loaded.
     */
    private VOsmDataManager.OnUpdateListener mRelationListener = new VOsmDataManager.OnUpdateListener() {
        @Override
        public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource) {
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Called when a relation requested by downloadRelation finishes asynchronously: the id is
     * marked loaded and the walk continues into its members, so a network expands to route
     * masters, routes, ways and nodes in turn. downloadRelation ignores a null relation.
     */
    private VOsmDataManager.OnUpdateListener mDownloadRelationListener = new VOsmDataManager.OnUpdateListener() {
        @Override
        public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource) {
            Relation lRelation = pElement.getRelation();
            if(lRelation != null) {
                mDownloadRelationIdsLoaded.add(lRelation.id);
            }
            downloadRelation(pElement.getRelation());
            updateDownloadInfo();
        }
    };

    /**
     * Ways are leaves of the download walk: only the loaded count and the log are updated.
     */
    private VOsmDataManager.OnUpdateListener mDownloadWayListener = new VOsmDataManager.OnUpdateListener() {
        @Override
        public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource) {
            Way lWay = pElement.getWay();
            if(lWay != null) {
                mDownloadWayIdsLoaded.add(lWay.id);
            }
            updateDownloadInfo();
        }
    };

    private VOsmDataManager.OnUpdateListener mDownloadNodeListener = new VOsmDataManager.OnUpdateListener() {
        @Override
        public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource) {
            Node lNode = pElement.getNode();
            if(lNode != null) {
                mDownloadNodeIdsLoaded.add(lNode.id);
            }
            updateDownloadInfo();
        }
    };

    /**
     * The cell tag is set by the adapter to the loaded Relation, or to null for a placeholder or a
     * relation still loading, so those taps do nothing. A relation with no type tag gets an empty
     * type and is also ignored.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> pAdapterView, View pView, int pPositon, long pId) {
            Relation lRel = (Relation) pView.getTag();
            if(lRel != null) {
                String lType= "";
                if(lRel.keyToValue.containsKey("type")) {
                    lType = lRel.keyToValue.get("type");
                }
                // route_master and route open the same activity but under different extra keys;
                // every other type opens nothing.
                if(lType.equals("route_master")) {
                    Intent lIntent = new Intent(getActivity(), RouteActivity.class);
                    lIntent.putExtra(RouteActivity.sRouteMasterId, lRel.id);
                    startActivity(lIntent);
                }
                else if(lType.equals("route")) {
                    Intent lIntent = new Intent(getActivity(), RouteActivity.class);
                    lIntent.putExtra(RouteActivity.sRouteId, lRel.id);
                    startActivity(lIntent);
                }
            }
        }
    };

    /**
     * Keeps the newest messages element so cells can show the marker, then updates the progress
     * bar, which treats missing or still-loading messages as loading.
     */
    private final VDepBoardService.OnUpdateListener mMessagesListener = new VDepBoardService.OnUpdateListener() {
        @Override
        public void onUpdate(VDepBoardService.LoadedElement pElem) {
            mMessagesElement = pElem;
            if(mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            updateProgressBar();
        }
    };

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        // Both services are registered for binding here; the data appears only later, when
        // onServiceConnected delivers the manager and calls updateView.
        View lView = pInflater.inflate(R.layout.lines, pContainer, false);
        addServiceToBind(VDataService.class);
        addServiceToBind(VDepBoardService.class);
        initView(lView);
        return lView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        // Refresh and settings are consumed here; any other item goes to the superclass, whose
        // result is returned.
        boolean lPropagate = true;
        switch(pItem.getItemId()) {
            case R.id.menu_item_refresh:
                refresh();
                break;
            case R.id.menu_item_settings:
                Intent lIntent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(lIntent);
                break;
            default:
                lPropagate = super.onOptionsItemSelected(pItem);
        }
        return lPropagate;
    }

    @Override
    public void onCreateOptionsMenu(Menu pMenu, MenuInflater pMenuInflater) {
        Log.d("vvv", "LinesFragment.onCreateOptionsMenu()");
        pMenuInflater.inflate(R.menu.main_option_menu, pMenu);
        // Showing the refresh item is needed because the shared menu resource is also inflated by
        // other screens.
        pMenu.findItem(R.id.menu_item_refresh).setVisible(true);
    }

    /**
     * Saves the grid's last visible position in the "lines" preferences so updateView can scroll
     * back to it after the list is rebuilt.
     */
    @Override
    public void onPause() {
        Log.d("vvv", "LinesFragment.onPause()");
        View lView = getView();
        if(lView != null) {
            GridView lGridView = (GridView)lView.findViewById(R.id.listview);
            SharedPreferences lPrefs = GetSharedPreferences(getActivity());
            SharedPreferences.Editor lEditor = lPrefs.edit();
            lEditor.putInt("LastVisiblePosition", lGridView.getLastVisiblePosition());
            lEditor.commit();
        }
        super.onPause();
    }

    /**
     * No-op: this screen applies no overlay top margin.
     */
    @Override
    public void setOverlayMarginTop(int pMarginTop) {
    }

    /**
     * The two services may connect in either order; each branch depends only on its own service,
     * and requestMessages also needs the adapter created in onCreateView.
     */
    @Override
    protected void onServiceConnected(Class<?> pClass, IBinder pBinder) {
        if(pClass.equals(VDataService.class)) {
            VDataService.VDataBinder lBinder = (VDataService.VDataBinder)pBinder;
            mOsmDataMan = lBinder.getOsmDataMan();
            updateView();
        }
        else if(pClass.equals(VDepBoardService.class)) {
            VDepBoardService.VDepartureBoardBinder lBinder = (VDepBoardService.VDepartureBoardBinder)pBinder;
            mDepBoardService = lBinder.getService();
            requestMessages(false);
        }
    }

    /**
     * Clearing the references makes every null-checked method skip its work until the service
     * connects again.
     */
    @Override
    protected void onServiceDisconnected(Class<?> pClass) {
        if(pClass.equals(VDataService.class)) {
            mOsmDataMan = null;
        }
        else if(pClass.equals(VDepBoardService.class)) {
            mDepBoardService = null;
        }
    }

    @Override
    protected void onUnbindService(Class<?> pClass) {
        if(pClass.equals(VDataService.class)) {
            mOsmDataMan = null;
        }
        else if(pClass.equals(VDepBoardService.class)) {
            mDepBoardService = null;
        }
    }

    /**
     * Builds the adapter and its click handling and places an ad fragment into the ad container.
     */
    private void initView(View pView) {

        // placeholder item shown until the network relation is loaded
        List<Long> lLineList = new ArrayList<Long>();
        // Id 0 is a placeholder: the adapter requests no relation for it and draws a gray "..."
        // cell until updateView replaces the list with the network's members.
        lLineList.add((long)0);

        final GridView lGridView = (GridView) pView.findViewById(R.id.listview);

        mAdapter = new LinesArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, lLineList);
        lGridView.setAdapter(mAdapter);
        lGridView.setOnItemClickListener(mOnItemClickListener);

        FragmentTransaction lTransaction = getFragmentManager().beginTransaction();
        AdFragment lAdFragment = new AdFragment();
        lTransaction.replace(R.id.adContainer, lAdFragment);
        lTransaction.commit();
    }

    /**
     * Shows the relation's tag value as a link labelled with its last path segment, split first on
     * "/" and then on "\", so "a/b\plan.pdf" is labelled "plan.pdf". A missing tag gives an empty
     * link and label; a null relation leaves the view unchanged. Both parts are HTML-encoded
     * before being placed in the anchor markup.
     */
    private void updateLink(Relation pRelation, String pOsmTag, TextView pView) {
        if(pRelation != null) {
            String lUrl = "";
            if (pRelation.keyToValue.containsKey(pOsmTag)) {
                lUrl = pRelation.keyToValue.get(pOsmTag);
            }
            String lFileName = lUrl;
            if (lFileName.contains("/")) {
                String[] lSplit = lFileName.split("/");
                lFileName = lSplit[lSplit.length - 1];
            }
            if (lFileName.contains("\\")) {
                String[] lSplit = lFileName.split("\\\\");
                lFileName = lSplit[lSplit.length - 1];
            }
            pView.setMovementMethod(LinkMovementMethod.getInstance());
            String lHtml = String.format("<a target=\"_blank\" href=\"%s\">%s</a>",
                    TextUtils.htmlEncode(lUrl), TextUtils.htmlEncode(lFileName));
            pView.setText(Html.fromHtml(lHtml));
        }
    }

    /**
     * Requests the network relation on each call; until it is loaded the element holds no
     * relation, and mNetworkRelationListener calls back here once it arrives.
     */
    private void updateView() {
        View lView = getView();
        if(lView != null && mOsmDataMan != null) {
            long lNetworkRelId = Long.parseLong(getResources().getString(R.string.networkRelation));
            VOsmDataManager.LoadedElement lElem = mOsmDataMan.requestRelation("OverpassQL", lNetworkRelId, mNetworkRelationListener, mCalendarToRefresh, true);
            updateProgressBar();
            Relation lNetworkRel = lElem.getRelation();
            if(lNetworkRel != null) {

                TextView lUrlView = (TextView)lView.findViewById(R.id.urlTextView);
                updateLink(lNetworkRel, "url", lUrlView);
                TextView lWebsiteView = (TextView)lView.findViewById(R.id.websiteTextView);
                updateLink(lNetworkRel, "website", lWebsiteView);
                // The list is cleared and refilled in member order, which also removes the
                // placeholder item.
                mAdapter.clear();
                for (long lRelId:lNetworkRel.getMemberIds(OsmElement.TYPE_RELATION)) {
                    mAdapter.add(lRelId);
                }
                mAdapter.notifyDataSetChanged();

                // Scrolls to one row above the saved position: with a saved position of 20 and 3
                // columns the target is 17.
                int lLastVisiblePosition =  GetSharedPreferences(getActivity()).getInt("LastVisiblePosition", 0);
                GridView lGridView = (GridView)lView.findViewById(R.id.listview);
                int lNumColumns = VHelper.GetNumColumns(lGridView);
                lGridView.smoothScrollToPosition(lLastVisiblePosition - lNumColumns);
            }
        }
    }

    /**
     * Drives the fine progress bar from the requests of the network and per-line listeners only;
     * download-walk requests are not counted here.
     */
    private void updateProgressBar() {
        if(mOsmDataMan != null) {
            View lView = getView();
            if(lView != null) {
                Collection<VOsmDataManager.OnUpdateListener> lListeners = new HashSet<VOsmDataManager.OnUpdateListener>();
                lListeners.add(mNetworkRelationListener);
                lListeners.add(mRelationListener);
                boolean lInLoading = mOsmDataMan.listenerInvolveInLoading(lListeners);

                // Missing messages, or messages whose state is 2, keep the bar visible even when
                // no OSM request is pending.
                if(mMessagesElement == null) {
                    lInLoading = true;
                }
                else if(mMessagesElement.getState() == 2) {
                    lInLoading = true;
                }

                int lRequestCount = mOsmDataMan.requestCount(lListeners);
                FineProgressBar lFineProgressBar = (FineProgressBar)lView.findViewById(R.id.fineProgressBar);
                // The +1 keeps the maximum at least 1 with no requests; with 5 requests and 2
                // still loading, max is 6 and value is 4.
                lFineProgressBar.setMax(lRequestCount + 1);
                lFineProgressBar.setValue(lRequestCount - mOsmDataMan.inLoadingCount(lListeners) + 1);

                if(lInLoading) {
                    lFineProgressBar.setVisibility(View.VISIBLE);
                }
                else {
                    lFineProgressBar.setVisibility(View.INVISIBLE);
                    // Counters are reset once idle so the next batch of requests starts counting
                    // from zero.
                    mOsmDataMan.resetCount(lListeners);
                }
            }
        }
    }

    /**
     * Stamps the current time, which is passed with every later request, then rebuilds the view;
     * cells re-request their relations with the same calendar as they are redrawn. Messages are
     * not requested again here.
     */
    private void refresh() {
        mCalendarToRefresh = Calendar.getInstance();
        updateView();
    }

    /**
     * Private "lines" preferences shared by onPause, which writes the last visible position, and
     * updateView, which reads it.
     */
    public static SharedPreferences GetSharedPreferences(Context pContext) {
        SharedPreferences lSettings = pContext.getSharedPreferences("lines", Context.MODE_PRIVATE);
        return lSettings;
    }

    /**
     * Walks the relation tree: network and route_master members are relations handled recursively,
     * route members are ways (fetched with their nodes in SKEL mode) and nodes, which end the
     * walk. Each id is added to the requested set before its request; if the element is already
     * available it is marked loaded and, for relations, walked immediately, otherwise the matching
     * listener does this when loading ends. A null relation or one with no type tag does nothing.
     */
    private void downloadRelation(Relation pRelation) {
        if(pRelation != null && pRelation.keyToValue.containsKey("type")) {
            String lType = pRelation.keyToValue.get("type");
            if(lType.equals("network") || lType.equals("route_master")) {
                Iterator<Long> lRelIdListIt = pRelation.getMemberIds(OsmElement.TYPE_RELATION).iterator();
                while(lRelIdListIt.hasNext()) {
                    long lRelId = lRelIdListIt.next();
                    mDownloadRelationIdsRequested.add(lRelId);
                    VOsmDataManager.LoadedElement lElem = mOsmDataMan.requestRelation("OverpassQL",
                            lRelId, mDownloadRelationListener, mCalendarToRefresh, false,
                            VLoadingManager.LoadingInfo.SavingMode.SAVE_AFTER_DOWNLOADING);
                    if(lElem.getRelation() != null) {
                        mDownloadRelationIdsLoaded.add(lRelId);
                    }
                    // Recursion happens here only for relations that are already available; a null
                    // result returns at once, leaving the listener to continue later.
                    downloadRelation(lElem.getRelation());
                }
            }
            else if(lType.equals("route")) {
                Iterator<Relation.Member> lMemberIt = pRelation.members.iterator();
                while(lMemberIt.hasNext()) {
                    Relation.Member lMember = lMemberIt.next();
                    if(lMember.type == OsmElement.TYPE_WAY) {
                        mDownloadWayIdsRequested.add(lMember.ref);
                        VOsmDataManager.LoadedElement lElem = mOsmDataMan.requestWayAndTheirNodes("OverpassQL",
                                lMember.ref, mDownloadWayListener, mCalendarToRefresh, false,
                                VLoadingManager.LoadingInfo.SavingMode.SAVE_AFTER_DOWNLOADING, VOsmDataManager.OutMode.SKEL);
                        if (lElem.getWay() != null) {
                            mDownloadWayIdsLoaded.add(lMember.ref);
                        }
                    }
                    else if(lMember.type == OsmElement.TYPE_NODE) {
                        mDownloadNodeIdsRequested.add(lMember.ref);
                        VOsmDataManager.LoadedElement lElem = mOsmDataMan.requestNode("OverpassQL",
                                Long.valueOf(lMember.ref), mDownloadNodeListener, mCalendarToRefresh, false,
                                VLoadingManager.LoadingInfo.SavingMode.SAVE_AFTER_DOWNLOADING);
                        if (lElem.getNode() != null) {
                            mDownloadNodeIdsLoaded.add(lMember.ref);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the spinner while any download-walk listener still has requests loading and logs
     * loaded/requested counts per element kind.
     */
    private void updateDownloadInfo() {
        View lView = getView();
        if(lView != null && mOsmDataMan != null) {
            Collection<VOsmDataManager.OnUpdateListener> lListeners = new HashSet<VOsmDataManager.OnUpdateListener>();
            lListeners.add(mDownloadRelationListener);
            lListeners.add(mDownloadWayListener);
            lListeners.add(mDownloadNodeListener);
            boolean lInLoading = mOsmDataMan.listenerInvolveInLoading(lListeners);

            View lProgressBar = lView.findViewById(R.id.progressBar);
            if(lInLoading) {
                lProgressBar.setVisibility(View.VISIBLE);
            }
            else {
                lProgressBar.setVisibility(View.GONE);
            }

            // Integer percentages guarded against an empty requested set; 3 loaded of 8 requested
            // gives 300 / 8 = 37.
            int lRelRatio;
            if(mDownloadRelationIdsRequested.size() == 0) {
                lRelRatio = 0;
            }
            else {
                lRelRatio = mDownloadRelationIdsLoaded.size() * 100 / mDownloadRelationIdsRequested.size();
            }

            int lWayRatio;
            if(mDownloadWayIdsRequested.size() == 0) {
                lWayRatio = 0;
            }
            else {
                lWayRatio = mDownloadWayIdsLoaded.size() * 100 / mDownloadWayIdsRequested.size();
            }

            int lNodeRatio;
            if(mDownloadNodeIdsRequested.size() == 0) {
                lNodeRatio = 0;
            }
            else {
                lNodeRatio = mDownloadNodeIdsLoaded.size() * 100 / mDownloadNodeIdsRequested.size();
            }

            String lMsg = "";
            lMsg += String.format("Rel: %d/%d (%d%%)", mDownloadRelationIdsLoaded.size(), mDownloadRelationIdsRequested.size(), lRelRatio);
            lMsg += String.format(", Way: %d/%d (%d%%)", mDownloadWayIdsLoaded.size(), mDownloadWayIdsRequested.size(), lWayRatio);
            lMsg += String.format(", Node: %d/%d (%d%%)", mDownloadNodeIdsLoaded.size(), mDownloadNodeIdsRequested.size(), lNodeRatio);
            Log.d("vvv", lMsg);

            // When nothing is loading, the elapsed time since mDownloadStartTime is logged.
            if(!lInLoading) {
                long lEndTime = System.currentTimeMillis();
                Log.d("vvv", String.format("Downloaded in %dms", lEndTime - mDownloadStartTime));
            }
        }
    }

    /**
     * Start time in milliseconds that the download duration log subtracts from the current time.
     */
    long mDownloadStartTime;

    /**
     * Stores the returned element at once, even if its messages are still loading;
     * mMessagesListener replaces it when they arrive.
     */
    private void requestMessages(boolean pRefresh) {
        if(mDepBoardService != null && mAdapter != null) {
            mMessagesElement = mDepBoardService.requestMessages(pRefresh, mMessagesListener);
            if(mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            updateProgressBar();
        }
    }

    /**
     * Items are relation ids; 0 is the placeholder added by initView.
     */
    private class LinesArrayAdapter extends ArrayAdapter<Long> {

        public LinesArrayAdapter(Context pContext, int pTextViewResourceId, List<Long> pOjects) {
            super(pContext, pTextViewResourceId, pOjects);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
            // Recycled cells are reused, so every field set below must be reset on each call.
            View lItem = pConvertView;
            if(lItem == null) {
                LayoutInflater lInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                lItem = lInflater.inflate(R.layout.lines_item, null);
            }

            View lNetworkInfoView = lItem.findViewById(R.id.imageViewNetworkInfo);
            // Hidden on every bind, because a recycled cell may still show the marker from another
            // line.
            lNetworkInfoView.setVisibility(View.GONE);

            TextView lTextView = (TextView)lItem.findViewById(R.id.textView);
            long lRelId = getItem(pPosition);
            Relation lRel = null;
            // Each bind requests the line relation, which may be returned already loaded or empty
            // while loading; on completion mRelationListener redraws the grid and this method runs
            // again.
            if(mOsmDataMan != null && lRelId != 0) {
                VOsmDataManager.LoadedElement lElem = mOsmDataMan.requestRelation("OverpassQL",
                        lRelId, mRelationListener, mCalendarToRefresh, true);
                updateProgressBar();
                lRel = lElem.getRelation();
            }

            // Unloaded lines get a null tag so the click listener ignores them.
            if(lRel == null) {
                lItem.setTag(null);
                lTextView.setText("...");
                lTextView.setBackgroundColor(0xFF808080);
                lTextView.setTextColor(Color.WHITE);
            }
            else {
                lItem.setTag(lRel);

                String lRef;
                // A line without a ref tag shows an empty label and is looked up in the messages
                // with an empty key.
                if(lRel.keyToValue.containsKey("ref")) {
                    lRef = lRel.keyToValue.get("ref");
                }
                else {
                    lRef = "";
                }
                lTextView.setText(lRef);
                int lColor = VHelper.GetColor(lRel, getContext());
                lTextView.setBackgroundColor(lColor);
                // Text colour follows the mean RGB of the line colour: 0xFF3366CC gives (51 + 102
                // + 204) / 3 = 119, below 128, so the text is white.
                int lAverage = Color.red(lColor) + Color.green(lColor) + Color.blue(lColor);
                if(lAverage / 3 < 128) {
                    lTextView.setTextColor(Color.WHITE);
                }
                else {
                    lTextView.setTextColor(Color.BLACK);
                }

                // The marker is shown only when the loaded messages have an entry keyed by this
                // line's upper-cased ref.
                if(mMessagesElement != null && mMessagesElement.getMessages() != null
                    && mMessagesElement.getMessages().shortNameToMessages.containsKey(lRef.toUpperCase())) {
                    lNetworkInfoView.setVisibility(View.VISIBLE);
                }
            }

            return lItem;
        }

    }
}
