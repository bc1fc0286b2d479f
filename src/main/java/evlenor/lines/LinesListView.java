/*
 * Shows route relations as a row of coloured ref buttons inside the layoutLineList LinearLayout,
 * with a lazily created progress bar kept as its last child. setRoutes sorts the relations, makes
 * one button per distinct ref of each coloured route relation, reuses existing buttons in place
 * and removes leftovers. Each button's tag holds the IDs of all relations sharing its ref and is
 * handed to the Listener on a tap. The nested Helper caches, per node or way, the relation IDs and
 * relations loaded through VOsmDataManager and feeds them to a LinesListView on demand.
 */
package evlenor.lines;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import evlenor.depboard.R;
import evlenor.map.Node;
import evlenor.map.OsmElement;
import evlenor.map.Relation;
import evlenor.map.VHelper;
import evlenor.map.VOsmDataManager;
import evlenor.map.VOsmDataManager.LoadedElement;
import evlenor.map.VOsmDataManager.OnUpdateListener;
import evlenor.map.Way;

public class LinesListView extends RelativeLayout {
    /**
     * Receives the relation IDs grouped under the tapped button.
     */
    public interface Listener
    {
        public void onClick(Vector<Long> routeIds);
    }

    private int mItemResource = R.layout.lines_list_item;
    private int mProgressBarResource = R.layout.lines_list_progressbar;
    private View mProgressBarView = null;
    /**
     * Sort keys by relation ID, filled while sorting and cleared at the start of each setRoutes.
     */
    private Map<Long, String> mRelationIdToComparableString = new HashMap<Long, String>();
    /**
     * Number of distinct refs shown by the last setRoutes call.
     */
    private int mRefCount = 0;
    private Listener mListener = null;

    public LinesListView(Context context) {
        super(context);
        initializeView(context);
    }

    public LinesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context);
    }

    public LinesListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeView(context);
    }

    /**
     * New layouts apply to views inflated afterwards; a progress bar that already exists keeps its
     * old layout. initialize then shows the bar and removes all buttons.
     */
    public void setResources(int itemResource, int progressBarResource)
    {
        mItemResource = itemResource;
        mProgressBarResource = progressBarResource;

        initialize();
    }

    /**
     * Creates the progress bar if needed, makes it visible and removes every button before it,
     * leaving the list in its loading state.
     */
    public void initialize()
    {
        getProgressBarView().setVisibility(VISIBLE);
        removeViewsAt(0);
    }

    /**
     * When hidden, the bar becomes INVISIBLE, still taking space, if the list has fewer than two
     * children, and GONE otherwise. With only the bar present the count is 1, so the empty list
     * keeps its height; with three buttons plus the bar the count is 4 and the bar collapses.
     */
    public void setProgressBarVisibitity(boolean visible)
    {
        if (visible) {
            getProgressBarView().setVisibility(VISIBLE);
        }
        else {
            LinearLayout layoutList = (LinearLayout)this.findViewById(R.id.layoutLineList);
            if (layoutList.getChildCount() < 2) {
                getProgressBarView().setVisibility(INVISIBLE);
            }
            else {
                getProgressBarView().setVisibility(GONE);
            }
        }
    }

    /**
     * Sorts the passed list in place, then rebuilds the buttons. Relations without a type tag, or
     * not of type route with a colour tag, get no button. A missing ref counts as an empty string,
     * so all such routes share one button.
     */
    public void setRoutes(List<Relation> relations)
    {
        LinearLayout layoutList = (LinearLayout)this.findViewById(R.id.layoutLineList);
        mRelationIdToComparableString.clear();

        Collections.sort(relations, mRouteComparator);

        Map<String, View> refToButton = new HashMap<String, View>();
        int viewIndex = 0;
        for (Relation relation: relations) {
            if (! relation.keyToValue.containsKey("type")) {
                continue;
            }
            String type = relation.keyToValue.get("type");
            boolean hasColour = relation.keyToValue.containsKey("colour");
            if (type.equals("route") && hasColour)
            {
                String ref = null;
                if (relation.keyToValue.containsKey("ref")) {
                    ref = relation.keyToValue.get("ref");
                }
                else {
                    ref = "";
                }

                Vector<Long> routeIds;
                // Only the first relation of each ref makes a button, at position viewIndex, so
                // its colour and place come from the earliest in sort order. Equal refs need not
                // be adjacent after sorting: a subway and a bus both with ref 5 share the subway's
                // button.
                if (! refToButton.containsKey(ref)) {
                    int color = VHelper.GetColor(relation, getContext());
                    // The child at this position is reused unless it is the progress bar or
                    // absent, in which case a new button is inflated and added.
                    View v = layoutList.getChildAt(viewIndex);
                    if (v == mProgressBarView) {
                        v = null;
                    }
                    boolean needAdd = false;
                    if (v == null) {
                        needAdd = true;
                    }
                    v = getButtonView(v, ref, color);
                    // The click handler is attached only if a Listener was set by now.
                    if (mListener != null) {
                        v.setOnClickListener(mOnClickRouteListener);
                    }
                    routeIds = new Vector<Long>();
                    // A fresh ID list each time, replacing any list a reused button carried.
                    v.setTag(routeIds);

                    refToButton.put(ref, v);
                    if (needAdd)
                    {
                        if (mProgressBarView == null) {
                            layoutList.addView(v);
                        }
                        else {
                            int childCount = layoutList.getChildCount();
                            // Inserted just before the progress bar so the bar stays last.
                            layoutList.addView(v, childCount - 1);
                        }
                    }
                    ++ viewIndex;
                }
                else {
                    View btnView = refToButton.get(ref);
                    // Later relations with this ref append to the list already stored on its
                    // button.
                    routeIds = (Vector<Long>)btnView.getTag();
                }
                routeIds.add(relation.id);
            }
        }

        mRefCount = refToButton.size();

        // Removes buttons left over from a longer earlier list, stopping at the progress bar.
        removeViewsAt(viewIndex);
    }

    public int getRefCount()
    {
        return mRefCount;
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    private void initializeView(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lines_list, this);
        // Clears whatever the inflated layout put in the list; no progress bar exists yet, so
        // every child goes.
        removeViewsAt(0);
    }

    /**
     * Fills a reused or newly inflated item with the ref text and its background colour; a null
     * ref leaves both untouched.
     */
    private View getButtonView(View convertView, String ref, int color)
    {
        View v = convertView;
        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(mItemResource, null);
        }
        TextView textView = (TextView) v.findViewById(R.id.textView);
        if (ref != null) {
            textView.setText(ref);
            textView.setBackgroundColor(color);
        }
        return v;
    }

    /**
     * Created on first use and appended, which makes it the last child as long as buttons are only
     * inserted before it.
     */
    private View getProgressBarView()
    {
        if (mProgressBarView == null)
        {
            LinearLayout layoutList = (LinearLayout)this.findViewById(R.id.layoutLineList);
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mProgressBarView = vi.inflate(mProgressBarResource, null);
            layoutList.addView(mProgressBarView);
        }
        return mProgressBarView;
    }

    private Comparator<Relation> mRouteComparator = new Comparator<Relation>()
    {
        public int compare(Relation rel1, Relation rel2)
        {
            String string1 = routeToComparableString(rel1);
            String string2 = routeToComparableString(rel2);
            return string1.compareTo(string2);
        }
    };

    /**
     * The key is a one-digit prefix, 1 for subway, 2 for tram and 3 for any other or missing route
     * tag, followed by VHelper's comparable form of the ref, so subways sort before trams and
     * trams before the rest. Keys are cached by relation ID because the comparator calls this
     * repeatedly during one sort.
     */
    private String routeToComparableString(Relation relation)
    {
        String string;
        if (mRelationIdToComparableString.containsKey(relation.id)) {
            string = mRelationIdToComparableString.get(relation.id);
        }
        else {
            String route = "";
            if (relation.keyToValue.containsKey("route")) {
                route = relation.keyToValue.get("route");
            }
            if (route.equals("subway")) {
                string = "1";
            }
            else if (route.equals("tram")) {
                string = "2";
            }
            else {
                string = "3";
            }
            String ref = "";
            if (relation.keyToValue.containsKey("ref")) {
                ref = relation.keyToValue.get("ref");
            }
            string += VHelper.RefToComparableString(ref);
            mRelationIdToComparableString.put(relation.id, string);
        }
        return string;
    }

    /**
     * Deletes children at the same index one at a time until the list ends or the progress bar is
     * reached.
     */
    private void removeViewsAt(int index)
    {
        LinearLayout layoutList = (LinearLayout)this.findViewById(R.id.layoutLineList);
        while (true) {
            View v = layoutList.getChildAt(index);
            if (v == null) {
                break;
            }
            if (v == mProgressBarView) {
                break;
            }
            layoutList.removeViewAt(index);
        }
    }

    private View.OnClickListener mOnClickRouteListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            // The tag is the route ID list set by setRoutes.
            Vector<Long> routeIds = (Vector<Long>)v.getTag();
            if (mListener != null) {
                mListener.onClick(routeIds);
            }
        }
    };


    /**
     * Loads and caches relations for nodes and ways so a LinesListView can be refilled for
     * whichever element is shown. Requests made before a data manager is set are queued and sent
     * when it arrives; relation requests pass no calendar.
     */
    public static class Helper
    {
        public interface Listener
        {
            public void onRelationsChanged();
        }

        private Listener mListener = null;
        private VOsmDataManager mOsmDataMan = null;
        /**
         * Node and way IDs requested while no data manager was set, sent by setOsmDataManager.
         */
        private final Set<Long> mNodeIdsToRequestRelation = new HashSet<Long>();
        private final Set<Long> mWayIdsToRequestRelation = new HashSet<Long>();
        /**
         * An entry, even an empty set, means the lookup for that node finished and stops further
         * requests for it.
         */
        private final Map<Long, Set<Long>> mNodeIdsToRelationIds = new HashMap<Long, Set<Long>>();
        private final Map<Long, Set<Long>> mWayIdsToRelationIds = new HashMap<Long, Set<Long>>();
        private final Map<Long, Relation> mRelationIdToRelation = new HashMap<Long, Relation>();
        /**
         * All three callbacks, used to ask the data manager whether loading for this helper is
         * still running.
         */
        private final Set<OnUpdateListener> mListeners = new HashSet<OnUpdateListener>();
        private final OnUpdateListener mNodeRelationIdsListener = new OnUpdateListener ()
        {
            public void onUpdate(LoadedElement element, int source)
            {
                updateNodeRelationIds(element);
            }
        };
        private final OnUpdateListener mWayRelationIdsListener = new OnUpdateListener ()
        {
            public void onUpdate(LoadedElement element, int source)
            {
                updateWayRelationIds(element);
            }
        };
        private final OnUpdateListener mRelationListener = new OnUpdateListener ()
        {
            public void onUpdate(LoadedElement element, int source)
            {
                updateRelation(element);
                if (mListener != null) {
                    mListener.onRelationsChanged();
                }
            }
        };

        public Helper()
        {
            mListeners.add(mNodeRelationIdsListener);
            mListeners.add(mWayRelationIdsListener);
            mListeners.add(mRelationListener);
        }

        /**
         * A non-null manager sends every queued request, clears the queues and notifies the
         * Listener; null just stops use of the manager.
         */
        public void setOsmDataManager(VOsmDataManager osmDataMan)
        {
            mOsmDataMan = osmDataMan;
            if (mOsmDataMan != null) {
                for (long nodeId : mNodeIdsToRequestRelation) {
                    requestNodeRelations(nodeId);
                }
                for (long wayId : mWayIdsToRequestRelation) {
                    requestWayRelations(wayId);
                }
                mNodeIdsToRequestRelation.clear();
                mWayIdsToRequestRelation.clear();
                if (mListener != null) {
                    mListener.onRelationsChanged();
                }
            }
        }

        public void setListener(Listener listener)
        {
            mListener = listener;
        }

        /**
         * Only Node and Way elements are handled; others leave the view untouched. An element
         * without a finished lookup is requested or queued and the view is reset to its loading
         * state; if the lookup did not finish at once, the method returns and the view stays so
         * until it is called again.
         */
        public void updateRelationsView(LinesListView linesListView, OsmElement osmElement)
        {
            long osmId = osmElement.id;

            Set<Long> relationIds;

            if (osmElement instanceof Node)
            {
                if (! mNodeIdsToRelationIds.containsKey(osmId)) {
                    if (mOsmDataMan == null) {
                        mNodeIdsToRequestRelation.add(osmId);
                    } else {
                        requestNodeRelations(osmId);
                    }
                    linesListView.initialize();
                }
                // Checked again because the request above may have been answered at once from data
                // the manager already held.
                if (! mNodeIdsToRelationIds.containsKey(osmId)) {
                    return;
                }
                relationIds = mNodeIdsToRelationIds.get(osmId);
            }
            else if (osmElement instanceof Way)
            {
                if (! mWayIdsToRelationIds.containsKey(osmId)) {
                    if (mOsmDataMan == null) {
                        mWayIdsToRequestRelation.add(osmId);
                    } else {
                        requestWayRelations(osmId);
                    }
                    linesListView.initialize();
                }
                if (! mWayIdsToRelationIds.containsKey(osmId)) {
                    return;
                }
                relationIds = mWayIdsToRelationIds.get(osmId);
            }
            else {
                return;
            }

            List<Relation> relations = new ArrayList<Relation>();

            if (relationIds != null) {
                // Relations whose full data has not arrived yet are left out, so their buttons
                // appear only once they load.
                for (Long relationId : relationIds) {
                    if (mRelationIdToRelation.containsKey(relationId)) {
                        Relation relation = mRelationIdToRelation.get(relationId);
                        relations.add(relation);
                    }
                }
            }
            linesListView.setRoutes(relations);

            // Without a data manager, loading is reported as finished.
            boolean inLoading = mOsmDataMan != null && mOsmDataMan.listenerInvolveInLoading(mListeners);
            linesListView.setProgressBarVisibitity(inLoading);
        }

        private void requestNodeRelations(long nodeId)
        {
            LoadedElement elem = mOsmDataMan.requestRelationsOfNode("OverpassQL", nodeId, mNodeRelationIdsListener, null);
            updateNodeRelationIds(elem);
        }

        private void requestWayRelations(long wayId)
        {
            LoadedElement elem = mOsmDataMan.requestRelationsOfWay("OverpassQL", wayId, mWayRelationIdsListener, null);
            updateWayRelationIds(elem);
        }

        /**
         * Nothing is stored when the element has no data yet, so the node still counts as
         * unfinished and the Listener is not told.
         */
        private void updateNodeRelationIds(LoadedElement element)
        {
            Set<Long> relationIds = updateRelations(element);
            if (relationIds != null) {
                mNodeIdsToRelationIds.put(element.getOsmId(), relationIds);
                if (mListener != null) {
                    mListener.onRelationsChanged();
                }
            }
        }

        private void updateWayRelationIds(LoadedElement element)
        {
            Set<Long> relationIds = updateRelations(element);
            if (relationIds != null) {
                mWayIdsToRelationIds.put(element.getOsmId(), relationIds);
                if (mListener != null) {
                    mListener.onRelationsChanged();
                }
            }
        }

        /**
         * Returns null when the element holds no data or no manager is set; otherwise collects its
         * relation IDs and requests each relation in full, caching those already available. The
         * element must not be null, since getOsm is called on it directly.
         */
        private Set<Long> updateRelations(LoadedElement element)
        {
            Set<Long> relationIds;
            if (element.getOsm() == null) {
                relationIds = null;
            }
            else if (mOsmDataMan == null) {
                relationIds = null;
            }
            else {
                relationIds = new HashSet<Long>();
                for (Relation relation : element.getOsm().relations.values()) {
                    relationIds.add(relation.id);
                    LoadedElement elem = mOsmDataMan.requestRelation("OverpassQL", relation.id, mRelationListener, null);
                    updateRelation(elem);
                }
            }
            return relationIds;
        }

        /**
         * Adds or replaces each relation in the cache by ID.
         */
        private void updateRelation(LoadedElement element)
        {
            if (element.getOsm() != null) {
                for (Relation relation : element.getOsm().relations.values()) {
                    mRelationIdToRelation.put(relation.id, relation);
                }
            }
        }
    }
}
