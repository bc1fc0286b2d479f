/*
 * Shows departure information for a transit stop in one of two modes. The first is a single
 * selected OSM node or way. The second is a see-all mode that lists every valid nearby element
 * sharing the name of a given node or way. VDataService supplies the OSM data manager used to load
 * the main element and the map tiles around it, and VDepBoardService is handed to every lite
 * departure board view. In see-all mode, requestToSeeAll gathers same-named elements, passes them
 * to the lite view, feeds their ids to a child lines-list fragment and rebuilds the stop list. OSM
 * update listeners re-run it as data arrives. A child messages fragment takes line refs from the
 * lines list, and its summary drives show/hide toggles whose state is kept in activity preferences
 * across pause and resume.
 */
package evlenor.depboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import evlenor.lines.LinesListFragment;
import evlenor.map.MapActivity;
import evlenor.map.MapFragment;
import evlenor.map.Node;
import evlenor.map.OsmElement;
import evlenor.map.Relation;
import evlenor.map.SpecificViewService;
import evlenor.map.VDataService;
import evlenor.map.VHelper;
import evlenor.map.VLoadingManager;
import evlenor.map.VMTileManager;
import evlenor.map.VOsmDataManager;
import evlenor.map.VOsmResponseParser;
import evlenor.map.Way;
import evlenor.tisseo.MessagesFragment;

/**
 * Plugged into SpecificViewService as a node-specific view. mOsmElem drives single-element mode,
 * while mNodeIdToSeeAll or mWayIdToSeeAll drives see-all mode; mSeeAll picks which set is used.
 */
public class DepartureBoardFragment extends SpecificViewService.SpecificNodeFragment{
    /**
     * One static filter instance shared by the tile requests in getBrotherNodes and by
     * GetElementFilter. It accepts exactly what LiteDepBoardView.ElementIsValid accepts.
     */
    private final static ElementFilter sElementFilter = new ElementFilter();

    ////////////////////////////////////////////////////////////////// connexion to services
    private VOsmDataManager mOsmDataMan = null;
    /**
     * Null until VDepBoardService binds, and null again after disconnect or unbind; each change is
     * pushed to every registered lite view.
     */
    private VDepBoardService mDepBoardService = null;
    /**
     * Set through setLitener and told about title and subtitle changes; it may be null, so every
     * use checks it first.
     */
    private SpecificViewService.SpecificNodeFragment.Listener mListener = null;

    ////////////////////////////////////////////////////////////////// data to fill
    private OsmElement mOsmElem = null;
    /**
     * True selects see-all mode. It starts true, but setSeeAll draws nothing while both see-all
     * ids are zero.
     */
    private boolean mSeeAll = true;
    /**
     * Node whose same-named neighbours are listed, with 0 meaning none. requestToSeeAll checks it
     * before mWayIdToSeeAll, so it wins if both are non-zero.
     */
    private long mNodeIdToSeeAll = 0;
    /**
     * Way whose same-named neighbours are listed, with 0 meaning none; it is used only when
     * mNodeIdToSeeAll is 0.
     */
    private long mWayIdToSeeAll = 0;
    /**
     * Saved under "ShowMessages" in onPause and read back in onResume, where the default is false.
     */
    private boolean mShowMessages = true;
    /**
     * Message count last reported by the messages fragment; showMessages branches on it (0, 1, or
     * more).
     */
    private int mMessagesCount = 0;

    ////////////////////////////////////////////////////////////////// local data
    private LiteDepBoardView mDepBoardView = null;
    /**
     * Orders the stop list rows in updateStopList.
     */
    private final VHelper.PlatformComparator mPlatformComparator = new VHelper.PlatformComparator();
    /**
     * True while some tiles searched by getBrotherNodes had no data yet, which is signalled by a
     * null entry in the result. It is combined with mDepBoardLoading for the progress bar.
     */
    private boolean mNodesLoanding = false;
    /**
     * Mirrors the lite view's loading state as reported through mListenerToUpdateProgressBar.
     */
    private boolean mDepBoardLoading = false;

    ////////////////////////////////////////////////////////////////// listeners
    /////////////////////////////////////////////////////////////// osm manager
    private final VOsmDataManager.OnUpdateListener mNodeListener = new VOsmDataManager.OnUpdateListener() {
        // Given to requestNode and to the tile requests, so each newly loaded node or tile
        // rebuilds the see-all board. The rebuild passes false for pReloadIfFailed, unlike the
        // first request made from setSeeAll or onServiceConnected.
        @Override
        public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource) {
            if(mSeeAll) {
                requestToSeeAll(getView(), false, null);
            }
        }
    };
    private final VOsmDataManager.OnUpdateListener mWayListener = new VOsmDataManager.OnUpdateListener() {
        // Same as mNodeListener, but for the way requested through requestWayAndTheirNodes.
        @Override public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource) {
            if(mSeeAll) {
                requestToSeeAll(getView(), false, null);
            }
        }
    };

    ////////////////////////////////////////////////////////////////// lite departure board view
    private final View.OnClickListener mListenerToRefreshBigView = new View.OnClickListener(){
        // Refresh button handler. It reaches only mDepBoardView, the lite view found in this
        // fragment's own layout.
        @Override public void onClick(View pView) {
            if(mDepBoardView != null) {
                mDepBoardView.refresh();
            }
        }
    };
    /**
     * Registered on mDepBoardView in initView; it mirrors the lite view's refresh and loading
     * state into this fragment's layout.
     */
    private SpecificViewService.LiteSpecificNodeView.Listener mListenerToUpdateProgressBar = new SpecificViewService.LiteSpecificNodeView.Listener() {
        @Override
        public void onRefreshEnableChanged(View pView, boolean pEnable) {
            // Shows the refresh button only while the lite view allows refreshing. getView() is
            // null once the view is destroyed, so the update is skipped then.
            View lView = getView();
            if(lView != null) {
                View lRefreshButton = lView.findViewById(R.id.refreshDepartureBoard);
                if (pEnable) {
                    lRefreshButton.setVisibility(View.VISIBLE);
                } else {
                    lRefreshButton.setVisibility(View.GONE);
                }
            }
        }

        // The loading flag is stored first, because updateProgressBar reads both loading flags to
        // decide whether the bar is shown.
        @Override public void onLoadingStateChanged(View pView, boolean pLoading) {
            mDepBoardLoading = pLoading;
            updateProgressBar(getView());
        }
    };

    ///////////////////////////////////////////////////////////////// lines list
    private final LinesListFragment.Listener mLinesListFragementListener = new LinesListFragment.Listener() {
        // Called when the lines list's relations change. Each relation with a "ref" tag hands that
        // ref to the messages fragment, which initView set up with setUseLineRef(true). The line
        // list title is updated only when the messages fragment can be found.
        @Override
        public void onRelationListChanged(List<Relation> pRelations, int pRefCount) {
            MessagesFragment lFragement = (MessagesFragment) getFragmentManager().findFragmentByTag("messages");
            if(lFragement != null) {
                for(Relation lRelation : pRelations) {
                    if(lRelation.keyToValue.containsKey("ref")) {
                        String lRef = lRelation.keyToValue.get("ref");
                        lFragement.addLineRef(lRef);
                    }
                }
                updateLineListTitle(getView(), pRefCount);
            }
        }
    };

    /////////////////////////////////////////////////////////////// basic fragment
    @Override
    public void onCreate(Bundle pSavedInstanceState){
        super.onCreate(pSavedInstanceState);
        Log.d("vvv", "DepartureBoardFragment.onCreate()");

        // Both services are bound by the base class, which reports them by class to
        // onServiceConnected, onServiceDisconnected and onUnbindService.
        addServiceToBind(VDataService.class);
        addServiceToBind(VDepBoardService.class);
    }

    @Override
    public View onCreateSpecificNodeView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState){
        // Inflated without attaching to the container; initView wires listeners and child
        // fragments before the view is returned.
        View lView = pInflater.inflate(R.layout.departure_board, pContainer, false);
        initView(lView);
        return lView;
    }


    @Override
    public void onResume(){
        super.onResume();

        {
            // Restores the messages expansion state saved in onPause. When nothing has been saved,
            // the default false keeps messages collapsed (if there are two or more of them).
            SharedPreferences lPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            boolean lShowMessages = lPrefs.getBoolean("ShowMessages", false);
            showMessages(lShowMessages);
        }
    }

    @Override
    public void onPause(){
        // Stops each lite view's remaining-time refresh while the fragment is paused.
        for(SpecificViewService.LiteSpecificNodeView lLiteView : getLiteSpecificNodeViews()){
            LiteDepBoardView lView = (LiteDepBoardView)lLiteView;
            lView.cancelRefreshRemainingTime();
        }

        {
            // commit() writes the preference synchronously, before super.onPause runs.
            SharedPreferences lPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor lEditor =  lPrefs.edit();
            lEditor.putBoolean("ShowMessages", mShowMessages);
            lEditor.commit();
        }
        super.onPause();
    }

    @Override
    public void finalize(){
        // Drops the listener and element references and finalizes the lite view, so the fields no
        // longer point at it.
        mListener = null;
        mOsmElem = null;
        if(mDepBoardView != null){
            mDepBoardView.finalize();
            mDepBoardView = null;
        }
    }

    ////////////////////////////////////////////////////////////////// fragment organization
    @Override
    public String getName(){
        return "Departure Board";
    }


    @Override
    public SpecificViewService.LiteSpecificNodeView onCreateLiteSpecificNodeView(){
        // Lite view handed to the host with max departures enabled. mDepBoardService may still be
        // null at this point; onServiceConnected later gives the service to every registered lite
        // view.
        LiteDepBoardView lView = new LiteDepBoardView(getActivity());
        lView.setMaxDepEnabled(true);
        lView.setDepBoardService(mDepBoardService);
        return lView;
    }

    @Override
    public void setLitener(SpecificViewService.SpecificNodeFragment.Listener pListener){
        mListener = pListener;
    }

    /////////////////////////////////////////////////////////////// fill
    @Override
    public boolean setOsmElement(OsmElement pElement, Map<Long, Node> pNodes){
        // Switches to single-element mode. The result is setSeeAll's: false when there is no view
        // or lite view, or when the lite view rejects the element; otherwise it is whether the
        // element is valid.
        mOsmElem = pElement;
        mNodeIdToSeeAll = 0;
        return setSeeAll(false, getView(), null);
    }

    public void setNodeIdToSeeAll(long pNodeId){
        // Clears the single element and the way id, so requestToSeeAll searches around this node
        // only.
        mOsmElem = null;
        mNodeIdToSeeAll = pNodeId;
        mWayIdToSeeAll = 0;
        setSeeAll(true, getView(), null);
    }

    public void setWayIdToSeeAll(long pWayId){
        // Clears the single element and the node id, so requestToSeeAll uses this way, since the
        // node id is checked first.
        mOsmElem = null;
        mNodeIdToSeeAll = 0;
        mWayIdToSeeAll = pWayId;
        setSeeAll(true, getView(), null);
    }

    @Override
    public void refresh(Calendar pCalendar){
        // The lines list is cleared before redrawing, so that ids added by setSeeAll or
        // requestToSeeAll describe only the current element set. pCalendar is passed through to
        // every data request.
        LinesListFragment lLinesList = (LinesListFragment)getFragmentManager().findFragmentByTag("linesList");
        lLinesList.clear();

        setSeeAll(mSeeAll, getView(), pCalendar);
    }

    @Override
    public boolean osmElementIsValid(OsmElement pOsmElement){
        // Validity is the same rule the lite view and ElementFilter use.
        return LiteDepBoardView.ElementIsValid(pOsmElement);
    }

    public static ElementFilter GetElementFilter(){
        return sElementFilter;
    }

    ////////////////////////////////////////////////////////////////// services connection
    @Override
    protected void onServiceConnected(Class<?> pClass, IBinder pBinder) {
        // requestToSeeAll returns early while mOsmDataMan is null. A see-all request made before
        // binding is therefore started here, once the data manager is available.
        if(pClass.equals(VDataService.class)) {
            VDataService.VDataBinder lBinder = (VDataService.VDataBinder) pBinder;
            mOsmDataMan = lBinder.getOsmDataMan();
            if (mSeeAll && (mNodeIdToSeeAll != 0 || mWayIdToSeeAll != 0)) {
                requestToSeeAll(getView(), true, null);
            }
        }else
        if(pClass.equals(VDepBoardService.class)) {
            VDepBoardService.VDepartureBoardBinder lBinder = (VDepBoardService.VDepartureBoardBinder) pBinder;
            mDepBoardService = lBinder.getService();

            // Gives the service to every lite view, including ones created by
            // onCreateLiteSpecificNodeView before binding.
            for (SpecificViewService.LiteSpecificNodeView lLiteView : getLiteSpecificNodeViews()) {
                LiteDepBoardView lView = (LiteDepBoardView) lLiteView;
                lView.setDepBoardService(mDepBoardService);
            }
        }
    }

    @Override
    protected void onServiceDisconnected(Class<?> pClass) {
        // Both a disconnect and an explicit unbind clear the reference, and each lite view then
        // receives a null service.
        if(pClass.equals(VDataService.class)) {
            mOsmDataMan = null;
        }else
        if(pClass.equals(VDepBoardService.class)){
            mDepBoardService = null;
            for(SpecificViewService.LiteSpecificNodeView lLiteView : getLiteSpecificNodeViews()){
                LiteDepBoardView lView = (LiteDepBoardView)lLiteView;
                lView.setDepBoardService(mDepBoardService);
            }
        }
    }

    @Override
    protected void onUnbindService(Class<?> pClass) {
        if(pClass.equals(VDataService.class)) {
            mOsmDataMan = null;
        }
        else if(pClass.equals(VDepBoardService.class)){
            mDepBoardService = null;
            for(SpecificViewService.LiteSpecificNodeView lLiteView : getLiteSpecificNodeViews()){
                LiteDepBoardView lView = (LiteDepBoardView)lLiteView;
                lView.setDepBoardService(mDepBoardService);
            }
        }
    }

    ////////////////////////////////////////////////////////////////// view functions
    private void initView(View pView){
        // Does nothing for a null view. The order matters: child fragments and listeners are set
        // up before the lite view is registered, and setSeeAll runs last so it draws the current
        // mode with everything wired.
        if(pView != null){
            // refresh button
            View lRefreshBigView = pView.findViewById(R.id.refreshDepartureBoard);
            lRefreshBigView.setOnClickListener(mListenerToRefreshBigView);

            // node info
            ImageView lNodeType = (ImageView)pView.findViewById(R.id.imageViewNodeInfo);
                // Node-type icon, shelter icon and ref text stay hidden until setSeeAll picks
                // single-element mode and fills them.
                lNodeType.setVisibility(View.GONE);
            ImageView lShelter = (ImageView)pView.findViewById(R.id.shelter);
                lShelter.setVisibility(View.GONE);
                lShelter.setOnClickListener(mListenerAboutShelter);
            pView.findViewById(R.id.refTextView).setVisibility(View.GONE);

            // line list
            updateLineListTitle(pView, 0);

            // buttons
            Button lButtonSeeAllSameName = (Button)pView.findViewById(R.id.buttonSeeAllSameName);
                lButtonSeeAllSameName.setVisibility(View.GONE);
                lButtonSeeAllSameName.setOnClickListener(mListenerToSeeAll);


            // Both child fragments go in one transaction, under the tags "linesList" and
            // "messages". refresh, setSeeAll, requestToSeeAll and the lines-list listener look
            // them up by those tags.
            LinesListFragment lFragment = new LinesListFragment();
            lFragment.setListener(mLinesListFragementListener);
            FragmentTransaction lTransaction = getFragmentManager().beginTransaction();
            lTransaction.replace(R.id.linesListFragmentContainer, lFragment, "linesList");

            MessagesFragment lMessagesFragment = new MessagesFragment();
            lMessagesFragment.setUseLineRef(true);
            lMessagesFragment.setListener(mMessagesListener);
            lTransaction.replace(R.id.messagesFragmentContainer, lMessagesFragment, "messages");

            // commit() only schedules the transaction, so a lookup by tag can return null until it
            // runs. setSeeAll and requestToSeeAll check for null.
            lTransaction.commit();

            pView.findViewById(R.id.showMessagesView).setOnClickListener(mListenerToShowMessages);
            pView.findViewById(R.id.hideMessagesView).setOnClickListener(mListenerToHideMessages);

            // Starts with the message list shown and the expand toggle hidden; showMessages
            // adjusts both once a count is known.
            pView.findViewById(R.id.messagesLayout).setVisibility(View.VISIBLE);
            pView.findViewById(R.id.showMessagesView).setVisibility(View.GONE);

            // lite node view
            mDepBoardView = (LiteDepBoardView)pView.findViewById(R.id.liteDepBoardView);
            // Only a layout that contains the lite view registers it. Registering it puts it in
            // the list that onPause and the service callbacks loop over.
            if(mDepBoardView != null){
                mDepBoardView.setLitener(mListenerToUpdateProgressBar);
                getLiteSpecificNodeViews().add(mDepBoardView);
            }

            setSeeAll(mSeeAll, pView, null);
        }
    }

    private boolean setSeeAll(boolean pSeeAll, View pView, Calendar pCalendar){
        // The mode is stored before any early return, so a later call from initView or
        // onServiceConnected still uses it. The method returns false when there is no view, when
        // see-all mode has no target id, or when there is no lite view.
        mSeeAll = pSeeAll;
        if(pView == null){
            return false;
        }
        if(mSeeAll && mNodeIdToSeeAll == 0 && mWayIdToSeeAll == 0){
            return false;
        }
        if(mDepBoardView == null){
            return false;
        }
        ImageView lShelter = (ImageView)pView.findViewById(R.id.shelter);
        ImageView lType = (ImageView)pView.findViewById(R.id.imageViewNodeInfo);
        // See-all mode shows the global stop list and hides the single-stop widgets. Loading and
        // filling are left to requestToSeeAll.
        if(mSeeAll){
            pView.findViewById(R.id.globalStopListLayout).setVisibility(View.VISIBLE);
            pView.findViewById(R.id.oneStopLayout).setVisibility(View.GONE);
            lType.setVisibility(View.GONE);
            lShelter.setVisibility(View.GONE);

            requestToSeeAll(pView, true, pCalendar);
        }else{
            // If the lite view rejects the element, the method stops before touching the lines
            // list or the single-stop layout.
            if(mDepBoardView.setOsmElement(mOsmElem) == false){
                return false;
            }

            // Adds the element's id to the lines list, as a node or as a way, so its lines are
            // listed.
            LinesListFragment lLinesList = (LinesListFragment)getFragmentManager().findFragmentByTag("linesList");
            if(lLinesList != null){
                if(mOsmElem instanceof Node){
                    lLinesList.addNodeId(mOsmElem.id, pCalendar);
                }
                else if(mOsmElem instanceof Way){
                    lLinesList.addWayId(mOsmElem.id, pCalendar);
                }
            }

            pView.findViewById(R.id.globalStopListLayout).setVisibility(View.GONE);
            pView.findViewById(R.id.oneStopLayout).setVisibility(View.VISIBLE);
            lType.setVisibility(View.VISIBLE);
            lShelter.setVisibility(View.VISIBLE);

            String lRef = "";
            if(mOsmElem.keyToValue.containsKey("ref")){
                lRef = mOsmElem.keyToValue.get("ref");
            }

            // name and type
            {
                String lTypeText = "";
                // Picks the subtitle: subway when subway=yes, otherwise tram when tram=yes,
                // otherwise bus, followed by a newline. An element tagged both subway=yes and
                // tram=yes gets subway.
                if ("yes".equals(mOsmElem.keyToValue.get("subway"))) {
                    lTypeText += pView.getResources().getString(R.string.type_subway);
                } else if ("yes".equals(mOsmElem.keyToValue.get("tram"))) {
                    lTypeText += pView.getResources().getString(R.string.type_tram);
                } else {
                    lTypeText += pView.getResources().getString(R.string.type_bus);
                }
                lTypeText += "\n";

                if(mListener != null) {
                    mListener.onSubtitleChanged(lTypeText);
                }
            }

            // image
            int lDrawable = VHelper.GetDrawableOfOsmElement(mOsmElem);
            // The icon comes from the same VHelper mapping used for the stop list rows.
            lType.setImageResource(lDrawable);

            // shelter
            {
                // The icon shows when any shelter tag exists and is INVISIBLE otherwise, which
                // keeps its space. The yes image is used only for exactly "yes", so shelter=no
                // shows the no image.
                if (mOsmElem.keyToValue.containsKey("shelter")) {
                    lShelter.setVisibility(View.VISIBLE);
                } else {
                    lShelter.setVisibility(View.INVISIBLE);
                }

                if ("yes".equals(mOsmElem.keyToValue.get("shelter"))) {
                    lShelter.setImageDrawable(pView.getResources().getDrawable(R.drawable.shelter_yes));
                } else {
                    lShelter.setImageDrawable(pView.getResources().getDrawable(R.drawable.shelter_no));
                }
            }

            // ref
            TextView lRefTextView = (TextView)pView.findViewById(R.id.refTextView);
            // The ref line appears only when the element has a "ref" tag, formatted through the
            // type_ref string.
            if(lRef != ""){
                String lRefText = String.format(pView.getResources().getString(R.string.type_ref), lRef);
                lRefTextView.setText(lRefText);
                lRefTextView.setVisibility(View.VISIBLE);
            }
            else{
                lRefTextView.setVisibility(View.GONE);
            }

            if(mOsmElem != null) {
                // The see-all button appears only for named elements, labelled see_all_same_name
                // followed by the name. Its click handler opens the see-all activity for this
                // element.
                if(mOsmElem.keyToValue.containsKey("name")){
                    Button lButtonSeeAllSameName = (Button)pView.findViewById(R.id.buttonSeeAllSameName);
                    lButtonSeeAllSameName.setVisibility(View.VISIBLE);
                    String lName = mOsmElem.keyToValue.get("name");
                    String lText = pView.getContext().getString(R.string.see_all_same_name) + lName;
                    lButtonSeeAllSameName.setText(lText);
                }
            }
        }

        // For a single element this is the lite view's validity rule applied to mOsmElem.
        return LiteDepBoardView.ElementIsValid(mOsmElem);
    }

    private void updateLineListTitle(View pView, int pCount){
        if(pView == null){
            return;
        }

        TextView lTextViewLineList = (TextView)pView.findViewById(R.id.textViewLineList);
        // A count of 0 selects the plural form for quantity 1, while the real count is still
        // formatted in. For example, 0 lines uses the singular form with "0".
        String lLineTitle = getResources().getQuantityString(R.plurals.lines_list, pCount == 0 ? 1 : pCount, pCount);
        lTextViewLineList.setText(lLineTitle);
    }

    /**
     * Does nothing without a view or lite view. Sets the title to the stop name and the subtitle
     * to all_stops followed by the name, then rebuilds one row per element the lite view holds.
     */
    private void updateStopList(View pView, String pName){
        if(pView == null){
            return;
        }
        if(mDepBoardView == null){
            return;
        }

        LinearLayout lLayoutStopList = (LinearLayout) pView.findViewById(R.id.layoutStopList);
        TextView lTextViewStopList = (TextView)pView.findViewById(R.id.textViewStopListTitle);

        if(mListener != null) {
            mListener.onTitleChanged(pName);
            String lTitle = getResources().getString(R.string.all_stops);
            lTitle += pName;
            mListener.onSubtitleChanged(lTitle);
        }

        // Sorts a copy, so the lite view's own collection keeps its order.
        List<OsmElement> lOsmElements = new ArrayList<>(mDepBoardView.getOsmElements());
        int lSize = lOsmElements.size();
        String lTitle = getResources().getQuantityString(R.plurals.stops, lSize == 0 ? 1 : lSize, lSize);
        lTextViewStopList.setText(lTitle);

        Collections.sort(lOsmElements, mPlatformComparator);

        // Old rows are removed first, so repeated rebuilds triggered by update listeners do not
        // stack duplicate rows.
        lLayoutStopList.removeAllViews();
        LayoutInflater lInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(OsmElement lOsmElement : lOsmElements){
            // Each row carries its element as its tag; mListenerToGoToNode reads the tag to open
            // the map on it.
            View lView = lInflater.inflate(R.layout.node_mini, null);
            lView.setTag(lOsmElement);
            lView.setOnClickListener(mListenerToGoToNode);

            ImageView lImageView = (ImageView)lView.findViewById(R.id.imageViewNodeInfo);
            int lDrawable = VHelper.GetDrawableOfOsmElement(lOsmElement);
            lImageView.setImageResource(lDrawable);

            TextView lRefTextView = (TextView)lView.findViewById(R.id.nodeRef);
            // Elements without a "ref" tag show an empty ref.
            String lRef = "";
            if(lOsmElement.keyToValue.containsKey("ref")) {
                    lRef = lOsmElement.keyToValue.get("ref");
            }
            lRefTextView.setText(lRef);

            lLayoutStopList.addView(lView);
        }
    }


    private void requestToSeeAll(View pView, boolean pReloadIfFailed, Calendar pCalendar){
        // Returns early without a view, data manager or lite view; onServiceConnected and the
        // update listeners call it again later. The node id is checked first. A way is requested
        // with its nodes, and its Osm response is kept so its position can be worked out.
        if(pView == null){
            return;
        }
        if(mOsmDataMan == null){
            return;
        }
        if(mDepBoardView == null){
            return;
        }

        OsmElement lMainOsmElem = null;
        VOsmResponseParser.Osm lOsm = null;
        if(mNodeIdToSeeAll != 0){
            VOsmDataManager.LoadedElement lElem = mOsmDataMan.requestNode("OverpassQL", mNodeIdToSeeAll, mNodeListener, pCalendar);
            // The node may not be loaded yet. getBrotherNodes then returns an empty vector, and
            // mNodeListener re-runs this method when the data arrives.
            lMainOsmElem = lElem.getNode();
        }else
        if(mWayIdToSeeAll != 0){
            VOsmDataManager.LoadedElement lElem =  mOsmDataMan.requestWayAndTheirNodes("OverpassQL", mWayIdToSeeAll, mWayListener, pCalendar, false, VLoadingManager.LoadingInfo.SavingMode.SAVE_AFTER_DOWNLOADING, VOsmDataManager.OutMode.BODY);
            lMainOsmElem = lElem.getWay();
            lOsm = lElem.getOsm();
        }

        TextView lTextViewVarious = (TextView)pView.findViewById(R.id.textViewVarious);
        lTextViewVarious.setVisibility(View.GONE);

        Vector<OsmElement> lBrothers = getBrotherNodes(lMainOsmElem, lOsm, pCalendar);
        // A null entry from getBrotherNodes means some tiles are still loading; it sets
        // mNodesLoanding before the progress bar is refreshed.
        mNodesLoanding = lBrothers.contains(null);
        updateProgressBar(getView());

        // The list, including any null marker, goes to the lite view as is.
        mDepBoardView.setOsmElements(lBrothers, pReloadIfFailed);

        LinesListFragment lLinesList = (LinesListFragment)getFragmentManager().findFragmentByTag("linesList");
        if(lLinesList != null){
            // Only elements the lite view accepts are added to the lines list, each as a node id
            // or a way id.
            for(OsmElement lOsmElem : lBrothers){
                if(LiteDepBoardView.ElementIsValid(lOsmElem) == false){
                    continue;
                }

                if(lOsmElem instanceof Node){
                    lLinesList.addNodeId(lOsmElem.id, pCalendar);
                }
                else if(lOsmElem instanceof Way){
                    lLinesList.addWayId(lOsmElem.id, pCalendar);
                }
            }
        }

        String lNodeName = null;
        // A missing main element or a missing name gives an empty title, so updateStopList never
        // gets null.
        if(lMainOsmElem != null){
            lNodeName = lMainOsmElem.keyToValue.get("name");
        }
        if(lNodeName == null){
            lNodeName = "";
        }
        updateStopList(pView, lNodeName);
    }

    private Vector<OsmElement> getBrotherNodes(OsmElement pOsmElem, VOsmResponseParser.Osm pOsm, Calendar pCalendar){
        // Returns an empty vector without a data manager or main element.
        if(mOsmDataMan == null){
            return new Vector<>();
        }
        if(pOsmElem == null){
            return new Vector<>();
        }

        String lNodeName = pOsmElem.keyToValue.get("name");
        if(lNodeName == null){
            lNodeName = "";
        }

        // Builds a box 0.003 degrees around the element in each direction. For example, lat
        // 43.600, lon 1.440 gives an up-left corner of 43.603, 1.437 and a bottom-right corner of
        // 43.597, 1.443.
        double[] lLatLon = VHelper.GetGeoPosition(pOsmElem, pOsm);
        double[] lUpLeftDeg = new double[2];
        lUpLeftDeg[0] = lLatLon[0] + 0.003;
        lUpLeftDeg[1] = lLatLon[1] - 0.003;
        double[] lBottomRightDeg = new double[2];
        lBottomRightDeg[0] = lUpLeftDeg[0] - 0.006;
        lBottomRightDeg[1] = lUpLeftDeg[1] + 0.006;

        // Clamps both corners to latitude -90..90 and longitude -180..180 before converting them
        // to tiles.
        if(lUpLeftDeg[0] > 90){ lUpLeftDeg[0] = 90; }
        if(lUpLeftDeg[0] < -90){ lUpLeftDeg[0] = -90; }
        if(lUpLeftDeg[1] > 180){ lUpLeftDeg[1] = 180; }
        if(lUpLeftDeg[1] < -180){ lUpLeftDeg[1] = -180; }

        if(lBottomRightDeg[0] > 90){ lBottomRightDeg[0] = 90; }
        if(lBottomRightDeg[0] < -90){ lBottomRightDeg[0] = -90; }
        if(lBottomRightDeg[1] > 180){ lBottomRightDeg[1] = 180; }
        if(lBottomRightDeg[1] < -180){ lBottomRightDeg[1] = -180; }

        int lDataZoomLevel = getResources().getInteger(R.integer.dataZoomLevel);
        double[] lUpLeftTilePosition = VMTileManager.GeoToTilePosition(lDataZoomLevel, lUpLeftDeg);
        double[] lBottomRightTilePosition = VMTileManager.GeoToTilePosition(lDataZoomLevel, lBottomRightDeg);
        // Tile positions are cut to whole tile indices by an int cast, which truncates toward
        // zero.
        lUpLeftTilePosition[0] = (int)lUpLeftTilePosition[0];
        lUpLeftTilePosition[1] = (int)lUpLeftTilePosition[1];
        lBottomRightTilePosition[0] = (int)lBottomRightTilePosition[0];
        lBottomRightTilePosition[1] = (int)lBottomRightTilePosition[1];

        List<MapFragment.ElementFilter> lElementFilters = new Vector<>();
        lElementFilters.add(sElementFilter);
        Vector<VMTileManager.TileNumber> lTileNumList = new Vector<>();
        // Requests every tile from the up-left index to the bottom-right index, inclusive on both
        // axes. For example, columns 10 to 11 with row 20 only give two tiles.
        for(int lCol = (int)lUpLeftTilePosition[0]; lCol <= lBottomRightTilePosition[0]; lCol++){
            for(int lRow = (int)lUpLeftTilePosition[1]; lRow <= lBottomRightTilePosition[1]; lRow++){
                VMTileManager.TileNumber lTileNum = new VMTileManager.TileNumber(lDataZoomLevel, lCol,lRow);
                lTileNumList.add(lTileNum);
            }
        }
        // mNodeListener is attached to every tile request, so each tile that finishes later
        // triggers a new see-all pass.
        Vector<VOsmDataManager.LoadedElement> lElemList = VHelper.requestNodesAndWays(mOsmDataMan, lElementFilters, mNodeListener, lTileNumList, pCalendar, false);

        // A tile whose Osm is still null is skipped and marks the result incomplete.
        boolean lAllIsLoaded = true;
        Vector<OsmElement> lBrothers = new Vector<>();
        for(VOsmDataManager.LoadedElement lElem : lElemList){
            VOsmResponseParser.Osm lOsm = lElem.getOsm();
            if(lOsm == null){
                lAllIsLoaded = false;
                continue;
            }
            for(Node lNode : lOsm.nodes.values()){
                // An element matches only when it is valid and its name equals the main element's
                // name exactly. If the main element has no name, lNodeName is "", and elements
                // without a name tag still never match, because "".equals(null) is false. The main
                // element itself matches when it lies in a loaded tile.
                if(LiteDepBoardView.ElementIsValid(lNode) && lNodeName.equals(lNode.keyToValue.get("name"))){
                    lBrothers.add(lNode);
                }
            }
            // Ways are matched by the same rule as nodes.
            for(Way lWay : lOsm.ways.values()){
                if(LiteDepBoardView.ElementIsValid(lWay) && lNodeName.equals(lWay.keyToValue.get("name"))){
                    lBrothers.add(lWay);
                }
            }

        }
        // a null entry marks that some tiles are not loaded yet
        if(lAllIsLoaded == false){
            lBrothers.add(null);
        }
        return lBrothers;
    }


    private void updateProgressBar(View pView){
        if(pView == null){
            return;
        }

        View lProgressBar = pView.findViewById(R.id.progressBar);

        // The bar stays visible while either the nearby tiles or the lite view's departures are
        // loading.
        if(mNodesLoanding
        ||mDepBoardLoading){
            lProgressBar.setVisibility(View.VISIBLE);
        }else{
            lProgressBar.setVisibility(View.GONE);
        }
    }


    ////////////////////////////////////////////////////////////////// listeners
    private final View.OnClickListener mListenerToGoToNode = new View.OnClickListener(){
        // Opens MapActivity on the tapped row's element. A node id extra is added for nodes and a
        // way id extra for ways.
        @Override public void onClick(View pView) {
            OsmElement lOsmElem = (OsmElement)pView.getTag();
            Intent lIntent = new Intent(getActivity(), MapActivity.class);
            if(lOsmElem instanceof Node){ lIntent.putExtra(MapActivity.sNodeId, lOsmElem.id); }
            else if(lOsmElem instanceof Way){ lIntent.putExtra(MapActivity.sWayId, lOsmElem.id); }
            startActivity(lIntent); }
    };

    private final View.OnClickListener mListenerToSeeAll = new View.OnClickListener(){
        // Opens the see-all activity for the current single element. It does nothing in see-all
        // mode, where the setters leave mOsmElem null.
        @Override public void onClick(View pView) {
            if(mOsmElem == null) {
                return;
            }
            Intent lIntent = new Intent(getActivity(), DepBoardSeeAllActivity.class);
            if(mOsmElem instanceof Node){ lIntent.putExtra(DepBoardSeeAllActivity.sNodeId, mOsmElem.id); }
            else if(mOsmElem instanceof Way){ lIntent.putExtra(DepBoardSeeAllActivity.sWayId, mOsmElem.id); }
            getActivity().startActivity(lIntent); }
    };

    private final View.OnClickListener mListenerAboutShelter = new View.OnClickListener(){
        @Override public void onClick(View v) {
            // Does nothing without an element or a view. Shows about_shelter_yes only for
            // shelter=yes exactly, and about_shelter_no for every other value or a missing tag.
            if(mOsmElem == null) {
                return;
            }
            View lView = getView();
            if(lView == null) {
                return;
            }

            String lText = "";
            if ("yes".equals(mOsmElem.keyToValue.get("shelter"))) {
                lText = lView.getResources().getString(R.string.about_shelter_yes);
            } else{
                lText = lView.getResources().getString(R.string.about_shelter_no);
            }

            Toast lToast = Toast.makeText(lView.getContext(), lText, Toast.LENGTH_SHORT);
            lToast.show();
        }
    };

    private final MessagesFragment.Listener mMessagesListener = new MessagesFragment.Listener() {
        @Override
        public void onSummaryChanged(String pSummary, int pMessagesCount) {
            // The count is stored before showMessages runs, because that method branches on it.
            // The summary becomes the collapsed toggle's title, and the current show or hide
            // choice is applied again for the new count.
            mMessagesCount = pMessagesCount;
            View lView = getView();
            if(lView != null){
                TextView lMessageTitle = (TextView)lView.findViewById(R.id.showMessagesView).findViewById(R.id.messageTitle);
                lMessageTitle.setText(pSummary);
                showMessages(mShowMessages);
            }
        }
        @Override
        public void onLoadingStateChanged(int pState) { }
    };

    private final View.OnClickListener mListenerToShowMessages = new View.OnClickListener(){
        @Override public void onClick(View pView) {
            // Explicit user choices go through showMessages, so they are saved by onPause.
            showMessages(true);
        }
    };
    private final View.OnClickListener mListenerToHideMessages = new View.OnClickListener(){
        @Override public void onClick(View pView) {
        showMessages(false);
        }
    };

    ////////////////////////////////////////////////////////////////// messages function
    private void showMessages(boolean pShow){
        // The choice is stored even without a view, so onPause still saves it. With 0 messages
        // both toggles are hidden. With 1, the list is forced visible with no toggle. With 2 or
        // more, pShow decides: true shows the list and the hide toggle, and false shows the expand
        // toggle and hides the list.
        mShowMessages = pShow;

        View lView = getView();
        if(lView != null){
            View lShowMessagesView = lView.findViewById(R.id.showMessagesView);
            View lHideMessagesView = lView.findViewById(R.id.hideMessagesView);
            View lMessagesLayout = lView.findViewById(R.id.messagesLayout);

            switch(mMessagesCount){
                case 0:
                    lShowMessagesView.setVisibility(View.GONE);
                    lHideMessagesView.setVisibility(View.GONE);
                    break;
                case 1:
                    lShowMessagesView.setVisibility(View.GONE);
                    lHideMessagesView.setVisibility(View.GONE);
                    lMessagesLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    if(pShow){
                        lShowMessagesView.setVisibility(View.GONE);
                        lMessagesLayout.setVisibility(View.VISIBLE);
                        lHideMessagesView.setVisibility(View.VISIBLE);
                    }else{
                        lShowMessagesView.setVisibility(View.VISIBLE);
                        lMessagesLayout.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Element filter used for the tile requests in getBrotherNodes. It supplies an operator
     * string, the lite view's validity rule and two fixed colour values.
     */
    static class ElementFilter implements MapFragment.ElementFilter{
        @Override public String getOsmOperatorFilter(){
            return "Tisséo";
        }

        @Override public boolean elementIsValid(OsmElement pElement){
            return LiteDepBoardView.ElementIsValid(pElement);
        }

        @Override public int getInColor(){
            return 0xff072e7d;
        }
        @Override public int getOutColor(){
            return 0xffffc559;
        }
    }

    /**
     * Same operator string, validity rule and colour values as ElementFilter, written for the
     * node-only filter interface and checking nodes only.
     */
    static class NodeFilter implements MapFragment.NodeFilter{
        @Override public String getOsmOperatorFilter(){
            return "Tisséo";
        }

        @Override public boolean nodeIsValid(Node pNode){
            return LiteDepBoardView.ElementIsValid(pNode);
        }

        @Override public int getInColor(){
            return 0xff072e7d;
        }
        @Override public int getOutColor(){
            return 0xffffc559;
        }
    }
}
