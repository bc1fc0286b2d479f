/*
 * Collects the public-transport route relations that pass through a set of OSM nodes and ways and
 * shows them as line buttons in a LinesListView. Once the fragment is bound to VDataService, each
 * node or way is asked for its relations through VOsmDataManager. Every relation found is then
 * requested in full, and loaded relations are merged into one list that is pushed to the view and
 * to the Listener. The data manager can answer at once with a LoadedElement and again later
 * through the OnUpdateListener fields, so both paths run the same update methods. Tapping a button
 * opens a route picker, and the chosen route starts RouteActivity.
 */
package evlenor.lines;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import evlenor.depboard.R;
import evlenor.map.Relation;
import evlenor.map.VDataService;
import evlenor.map.VOsmDataManager;
import evlenor.map.VOsmDataManager.LoadedElement;
import evlenor.map.VOsmDataManager.OnUpdateListener;
import evlenor.utils.EasyBinderFragment;

public class LinesListFragment extends EasyBinderFragment
{
    /**
     * Told each time the relation list is updated, with the live list and the number of distinct
     * ref buttons the view built from it.
     */
    public interface Listener
    {
        public void onRelationListChanged(List<Relation> relations, int refCount);
    }

    /**
     * Null until the service is bound and again after unbinding or disconnection; requests and
     * progress updates are skipped while it is null.
     */
    private VOsmDataManager mOsmDataMan = null;
    private Listener mListener = null;
    /**
     * Nodes and ways whose relations have been asked for, kept so refresh and a later service
     * connection can ask again; they also make addNodeId and addWayId ignore repeated IDs.
     */
    private final Set<Long> mNodeIds = new HashSet<>();
    private final Set<Long> mWayIds = new HashSet<>();
    /**
     * Accumulated relations, kept free of duplicates as judged by List.contains;
     * LinesListView.setRoutes sorts this same list in place, so its order follows the view's sort.
     */
    private final List<Relation> mRelations = new ArrayList<>();
    /**
     * Which node or way a relation was found through, passed on to RouteActivity; a relation
     * reached from several nodes keeps only the last node seen.
     */
    private final Map<Long, Long> mRelationIdToNodeId = new HashMap<>();
    private final Map<Long, Long> mRelationIdToWayId = new HashMap<>();
    /**
     * Calendar from the latest node or way request, reused for the relation requests made when
     * their results arrive; it may be null.
     */
    private Calendar mCalendar = null;
    /**
     * Each callback runs the same update method as the immediate result of its request, and all
     * three are passed together to listenerInvolveInLoading to decide the progress bar.
     */
    private final OnUpdateListener mNodeRelationIdsListener = new OnUpdateListener ()
    {
        public void onUpdate(LoadedElement element, int source)
        {
            updateNodeRelationIdList(element);
        }
    };
    private final OnUpdateListener mWayRelationIdsListener = new OnUpdateListener ()
    {
        public void onUpdate(LoadedElement element, int source)
        {
            updateWayRelationIdList(element);
        }
    };
    private final OnUpdateListener mRelationListener = new OnUpdateListener()
    {
        public void onUpdate(LoadedElement element, int source) {
            updateRelationList(element);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The data manager arrives through onServiceConnected once this binding completes.
        addServiceToBind(VDataService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.lines_list_fragment, container, false);
        LinesListView linesListView = (LinesListView)view.findViewById(R.id.linesListView);
        linesListView.setListener(mOnClickRouteListener);

        return view;
    }

    /**
     * Requests the node's relations only the first time its ID is added, so a repeated ID keeps
     * its earlier request. Before the service is bound the ID is only recorded and is requested on
     * connection.
     */
    public void addNodeId(long nodeId, Calendar calendar)
    {
        if (! mNodeIds.contains(nodeId)) {
            mNodeIds.add(nodeId);
            requestRelationsOfNode(nodeId, calendar);
        }
    }

    public void addWayId(long wayId, Calendar calendar)
    {
        if (! mWayIds.contains(wayId)) {
            mWayIds.add(wayId);
            requestRelationsOfWay(wayId, calendar);
        }
    }

    /**
     * Forgets all nodes, ways and relations and empties the view with an empty route list; the
     * Listener is not told, and mCalendar keeps its last value.
     */
    public void clear()
    {
        mNodeIds.clear();
        mWayIds.clear();
        mRelations.clear();
        mRelationIdToNodeId.clear();
        mRelationIdToWayId.clear();
        View v = getView();
        if (v != null)
        {
            LinesListView linesListView = (LinesListView)v.findViewById(R.id.linesListView);
            List<Relation> routes = new ArrayList<>();
            linesListView.setRoutes(routes);

        }
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    /**
     * Returns the internal list itself, so callers see later additions and the view's re-sorting.
     */
    public List<Relation> getRelationList()
    {
        return mRelations;
    }

    /**
     * Asks again for the relations of every recorded node and way; found relations are only added
     * to mRelations, never removed.
     */
    public void refresh(Calendar calendar)
    {
        for (long nodeId : mNodeIds) {
            requestRelationsOfNode(nodeId, calendar);
        }
        for (long wayId : mWayIds) {
            requestRelationsOfWay(wayId, calendar);
        }
    }

    private void requestRelationsOfNode(long nodeId, Calendar calendar)
    {
        // Stored before the null check, so the calendar is kept even while unbound.
        mCalendar = calendar;
        if (mOsmDataMan != null) {
            VOsmDataManager.LoadedElement elem = mOsmDataMan.requestRelationsOfNode("OverpassQL", nodeId, mNodeRelationIdsListener, mCalendar);
            // Handles whatever the manager already has now; later results come through
            // mNodeRelationIdsListener.
            updateNodeRelationIdList(elem);
        }
    }

    private void requestRelationsOfWay(long wayId, Calendar calendar)
    {
        mCalendar = calendar;
        if (mOsmDataMan != null) {
            VOsmDataManager.LoadedElement elem = mOsmDataMan.requestRelationsOfWay("OverpassQL", wayId, mWayRelationIdsListener, mCalendar);
            updateWayRelationIdList(elem);
        }
    }


    // Events by a service

    @Override
    protected void onServiceConnected(Class<?> clazz, IBinder binder)
    {
        if (clazz.equals(VDataService.class))
        {
            VDataService.VDataBinder dataBinder = (VDataService.VDataBinder) binder;
            mOsmDataMan = dataBinder.getOsmDataMan();
            // Sends the requests for IDs added before binding; passing null also resets mCalendar
            // to null for them.
            refresh(null);
        }
    }

    @Override
    protected void onServiceDisconnected(Class<?> clazz)
    {
        if (clazz.equals(VDataService.class)) {
            mOsmDataMan = null; // just in case
        }
    }

    @Override
    protected void onUnbindService(Class<?> clazz)
    {
        if (clazz.equals(VDataService.class)) {
            mOsmDataMan = null; // just in case
        }
    }


    // Internal methods

    private void updateNodeRelationIdList(LoadedElement element)
    {
        if (mOsmDataMan != null)
        {
            if (element != null) {
                if (element.getOsm() != null) {
                    long nodeId = element.getOsmId();
                    // Each relation of the node is recorded against it and requested in full; the
                    // progress bar is updated even when the element holds no data yet.
                    for (Relation relation: element.getOsm().relations.values()) {
                        mRelationIdToNodeId.put(relation.id, nodeId);
                        LoadedElement elem = mOsmDataMan.requestRelation("OverpassQL", relation.id, mRelationListener, mCalendar);
                        updateRelationList(elem);
                    }
                }
            }
            updateProgressBar();
        }
    }

    private void updateWayRelationIdList(LoadedElement element)
    {
        if (mOsmDataMan != null)
        {
            if (element != null) {
                if (element.getOsm() != null) {
                    long wayId = element.getOsmId();
                    for (Relation relation: element.getOsm().relations.values()) {
                        mRelationIdToWayId.put(relation.id, wayId);
                        LoadedElement elem = mOsmDataMan.requestRelation("OverpassQL", relation.id, mRelationListener, mCalendar);
                        updateRelationList(elem);
                    }
                }
            }
            updateProgressBar();
        }
    }

    private void updateRelationList(LoadedElement element)
    {
        // Without a view nothing is done, so relations delivered before onCreateView or after the
        // view is destroyed are not added to mRelations.
        View view = getView();
        if (view != null) {
            LinesListView linesListView = (LinesListView)view.findViewById(R.id.linesListView);

            if (element != null) {
                if (element.getOsm() != null) {
                    for (Relation relation: element.getOsm().relations.values()) {
                        if (! mRelations.contains(relation)) {
                            mRelations.add(relation);
                        }
                    }
                    // setRoutes sorts mRelations and rebuilds the buttons, so the ref count passed
                    // on reflects that rebuild.
                    linesListView.setRoutes(mRelations);
                    if (mListener != null) {
                        mListener.onRelationListChanged(mRelations, linesListView.getRefCount());
                    }
                }
            }
            updateProgressBar();
        }
    }

    private void updateProgressBar()
    {
        View v = getView();
        if (v != null)
        {
            LinesListView linesListView = (LinesListView)v.findViewById(R.id.linesListView);
            if (mOsmDataMan != null) {
                Set<OnUpdateListener> listeners = new HashSet<>();
                listeners.add(mNodeRelationIdsListener);
                listeners.add(mWayRelationIdsListener);
                listeners.add(mRelationListener);
                // True while the data manager still has loading work for any of this fragment's
                // three listeners.
                boolean inLoading = mOsmDataMan.listenerInvolveInLoading(listeners);
                linesListView.setProgressBarVisibitity(inLoading);
            }
        }
    }

    private LinesListView.Listener mOnClickRouteListener = new LinesListView.Listener()
    {
        public void onClick(Vector<Long> routeIds)
        {
            // routeIds are the relations sharing the tapped button's ref.
            RouteListDialogFragment f = RouteListDialogFragment.NewInstance(routeIds);
            f.setListener(mRouteListListener);
            f.show(getFragmentManager(), "dialog");
        }
    };

    private final RouteListDialogFragment.RouteListListener mRouteListListener = new RouteListDialogFragment.RouteListListener() {

        public void onRouteSelected(long routeId) {
            Intent intent = new Intent(getActivity(), RouteActivity.class);
            intent.putExtra(RouteActivity.sRouteId, routeId);
            // The node link wins when a relation was found through both a node and a way; if
            // neither is known, RouteActivity gets only the route ID.
            if (mRelationIdToNodeId.containsKey(routeId)) {
                long nodeId = mRelationIdToNodeId.get(routeId);
                intent.putExtra(RouteActivity.sNodeId, nodeId);
            }
            else if (mRelationIdToWayId.containsKey(routeId)) {
                long wayId = mRelationIdToWayId.get(routeId);
                intent.putExtra(RouteActivity.sWayId, wayId);
            }
            startActivity(intent);
        }
    };

}
