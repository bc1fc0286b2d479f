package evlenor.lines;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import evlenor.bookmark.VBookmarkService;
import evlenor.depboard.R;
import evlenor.map.MapFragment;
import evlenor.map.Node;
import evlenor.map.OsmElemActivity;
import evlenor.map.OsmElemListFragment;
import evlenor.map.OsmElement;
import evlenor.map.Relation;
import evlenor.map.VDataService;
import evlenor.map.VHelper;
import evlenor.map.VLoadingManager;
import evlenor.map.VMapView;
import evlenor.map.VOsmDataManager;
import evlenor.map.VOsmResponseParser;
import evlenor.map.Way;
import evlenor.map.WayWithNodes;
import evlenor.settings.SettingsActivity;
import evlenor.tisseo.MessagesFragment;
import evlenor.utils.EasyBinderActivity;
import evlenor.utils.FineProgressBar;

/**
 * Implements RouteListListener itself and also holds the anonymous mRouteListListener with the
 * same body; the route header click registers the anonymous one with the dialog.
 */
public class RouteActivity 
    extends EasyBinderActivity
    implements RouteListDialogFragment.RouteListListener
{
    /**
     * Intent extra keys read in onCreate; sRouteId is also reused as the suffix of the preference
     * key that remembers the last route chosen for a route master.
     */
    public static String sRouteMasterId = "RouteMasterId";
    public static String sRouteId = "RouteId";
    public static String sNodeId = "NodeId";
    public static String sWayId = "WayId";

    /**
     * Null until the data service connects and again after it disconnects or unbinds; every
     * request path checks it, so before connection the update methods only clear views and show
     * placeholders.
     */
    private VOsmDataManager  mOsmDataMan = null;
    private VBookmarkService mBookmarkService = null;

    private ViewSwitcher mViewAnimator = null;
    private Menu mMenu = null;
    private MenuItem mMapAndListItem = null;

    /**
     * The current route relation, set by updateNodeList on each pass; the by-index comparator
     * reads it, so sorting by appearance only orders elements once this relation is loaded.
     */
    private Relation mRelation = null;
    private OsmElemListFragment mOsmElementListFragment = null;
    /**
     * Ids of the nodes and ways already handed to the list fragment, so that repeated listener
     * callbacks never add an element twice; they are cleared together with the fragment and
     * mWayNodes whenever the route or route master is reloaded.
     */
    private Vector<Long> mNodeListOfAdapter = new Vector<Long>();
    private Vector<Long> mWayListOfAdapter = new Vector<Long>();
    /**
     * Merged node map of every platform way added so far; the list's map button passes it to goTo
     * so a way's position can be computed from its nodes.
     */
    private Map<Long,Node> mWayNodes = new HashMap<Long,Node>();

    private Comparator<OsmElement> mOsmElemComparatorByName = new VHelper.OsmElemNameComparator();
    /**
     * Set only by updateOrder to one of the two comparators; the rest of the class tests which
     * sort is active by identity against mOsmElemComparatorByIndex.
     */
    private Comparator<OsmElement> mCurrentComparator = null;

    /**
     * Zero means unknown: with no route master id the screen first asks for the relations that
     * contain the current route and looks for a route_master among them.
     */
    private long mRouteMasterId = 0;
    private long mCurrentRouteId = 0;
    /**
     * Element from the intent to jump to on the map once it enters the list; goTo resets both to
     * zero after it has centred the map, so the jump happens once.
     */
    private long mCurrentTargetNodeId = 0;
    private long mCurrentTargetWayId = 0;

    /**
     * Null until the user refreshes; then it holds the refresh moment and is passed to every later
     * request and to the map view.
     */
    private Calendar mCalendarToRefresh = null; 

    /**
     * Tracks which child of the switcher is on screen; it flips on each showNext in
     * switchMapAndList and drives the menu items shown in onPrepareOptionsMenu.
     */
    private boolean mMapViewIsVisible = false;
    private RouteMapView mRouteMapView = null;

    /**
     * The saved scroll position is applied only once, when loading first goes idle, and the scroll
     * listener cancels it as soon as the user scrolls first.
     */
    private boolean mNeedRestoreScrollPosition = true;
       
    /**
     * Owner of the parent-relations request; when the answer arrives it re-runs the route master
     * search.
     */
    private VOsmDataManager.OnUpdateListener
    mRouteMasterIdListener = new VOsmDataManager.OnUpdateListener()
    {
        public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource)
        {
            findRouteMasterId(pElement);
        }
    };

    /**
     * This and the next three listeners each own one kind of request and simply re-run the
     * matching update method when its data arrives, so a late answer rebuilds that part of the
     * screen.
     */
    private VOsmDataManager.OnUpdateListener
        mRouteMasterListener = new VOsmDataManager.OnUpdateListener()
    {
        public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource)
        {
            updateViewAboutRouteMaster();
        }
    };

    private VOsmDataManager.OnUpdateListener
        mRouteListener = new VOsmDataManager.OnUpdateListener()
    {
        public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource)
        {
            updateViewAboutRoute();
        }
    };

    private VOsmDataManager.OnUpdateListener
        mListenerToUpdateNodeList = new VOsmDataManager.OnUpdateListener()
    {
        public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource)
        {
            updateNodeList();
        }
    };

    private VOsmDataManager.OnUpdateListener
        mNodeListener = new VOsmDataManager.OnUpdateListener()
    {
        public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource)
        {
            // A single stop arrived: it is added if new, then the whole list is re-sorted because
            // the index order depends on its position in the route.
            Node lNode = pElement.getNode();

            tryToAddChild(lNode, null);
            mOsmElementListFragment.sort(mCurrentComparator);
            updateProgressBar();
        }
    };

    private VOsmDataManager.OnUpdateListener
        mWayListener = new VOsmDataManager.OnUpdateListener()
    {
        public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource)
        {
            // The way comes with its own Osm response, whose node map tryToAddChild needs to build
            // the WayWithNodes entry.
            Way lWay = pElement.getWay();

            tryToAddChild(lWay, pElement.getOsm());
            mOsmElementListFragment.sort(mCurrentComparator);
            updateProgressBar();
        }
    };

    private final View.OnClickListener
        mBalloonClickListener = new View.OnClickListener()
    {
        public void onClick(View pView)
        {
            // The balloon's tag holds the element it shows; a node or a way opens the element
            // screen with the matching id extra, any other element opens it with no id.
            OsmElement lOsmElem = (OsmElement)pView.getTag();
            
            if (lOsmElem != null)
            {
                Intent lIntent = new Intent(RouteActivity.this, OsmElemActivity.class);
                if (lOsmElem instanceof Node)
                {
                    lIntent.putExtra(OsmElemActivity.sNodeId, lOsmElem.id);
                }
                else if (lOsmElem instanceof Way)
                {
                    lIntent.putExtra(OsmElemActivity.sWayId, lOsmElem.id);
                }
                RouteActivity.this.startActivity(lIntent);
            }
        }
    };

    private final View.OnClickListener
        mRouteItemListener = new View.OnClickListener()
    {
        public void onClick(View pButton)
        {
            // The dialog receives both ids so it can list the master's routes and mark the current
            // one.
            RouteListDialogFragment lFragment = RouteListDialogFragment.NewInstance(mRouteMasterId, mCurrentRouteId);
            lFragment.setListener(mRouteListListener);
            lFragment.show(getSupportFragmentManager(), "dialog");
        }
    };

    private final RouteListDialogFragment.RouteListListener
        mRouteListListener = new RouteListDialogFragment.RouteListListener()
    {
        public void onRouteSelected(long pRouteId)
        {
            // The id goes first so the map view switches route too; the three id collections and
            // the fragment must be emptied before reloading, or the old route's members would stay
            // and block re-adding by id.
            RouteActivity.this.setCurrentRouteId(pRouteId);

            mNodeListOfAdapter.clear();
            mWayListOfAdapter.clear();
            mWayNodes.clear();
            mOsmElementListFragment.clear();

            RouteActivity.this.updateViewAboutRoute();
        }
    };
        
    //
    // Interface RouteListListener
    //
    
    public void onRouteSelected(long pRouteId)
    {
        // Same sequence as the anonymous route list listener: set the route, drop every collected
        // member, then reload the header, title and member list for the new route.
        setCurrentRouteId(pRouteId);

        mNodeListOfAdapter.clear();
        mWayListOfAdapter.clear();
        mWayNodes.clear();
        mOsmElementListFragment.clear();

        updateViewAboutRoute();                         
    }

    ////////////////////////////////////////////////////////////////////////
    // 
    // Gestion du cycle de vie de cette activité et de ses services
    //
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle pSavedInstanceState)
    {        
        Log.d("vvv", getTaskId() + " RouteMasterActivity.onCreate()");
        // Intent extras are read before initView because initView already runs
        // updateViewAboutRouteMaster with these ids; the services are registered last, so this
        // first pass has no data manager.
        super.onCreate(pSavedInstanceState);
        setContentView(R.layout.route);

        // Zero when the extra is missing; updateAll then resolves the master from the route
        // instead.
        mRouteMasterId = getIntent().getLongExtra(sRouteMasterId, 0);

        setCurrentRouteId(getIntent().getLongExtra(sRouteId, 0));

        mCurrentTargetNodeId = getIntent().getLongExtra(sNodeId, 0);
        mCurrentTargetWayId = getIntent().getLongExtra(sWayId, 0);
        
        ActionBar lActionBar = getSupportActionBar();
        lActionBar.setDisplayHomeAsUpEnabled(true);

        // Initial colour only; updateViewAboutRoute replaces it with the line's own colour once
        // the route is known.
        int lActionBarBackgroundColor = getResources().getColor(R.color.actionbar_background);
        lActionBar.setBackgroundDrawable(new ColorDrawable(lActionBarBackgroundColor));

        initView();

        // The service handles come back through onServiceConnected, which starts the real loading.
        addServiceToBind(VDataService.class);
        addServiceToBind(VBookmarkService.class);
    }

    @Override
    public void onBackPressed()
    {
        // Every request owned by this screen, including the map view's, is cancelled before
        // leaving so no answer is delivered to a closed screen.
        Collection<VOsmDataManager.OnUpdateListener> lListeners = getEveryListener();
        
        if (mOsmDataMan != null)
        {
            mOsmDataMan.CancelAllElementRequestOf(lListeners);
        }

        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() 
    {
        // This method is called when the up button is pressed. Just the pop back stack.
        onBackPressed();
        
        return true;
    }
    
    // This function is called by clic in layout file
    public void onValidityInfo(View pView)
    {
        // Opens the dialog that explains the validity warning shown under the line attributes.
        showValidityInfo();
    }

    // This function is called in layout file
    public void toastDescription(View pView)
    {
        // Shows the view's content description, such as the wheelchair text set in
        // updateWheelchair, as a long toast.
        Toast.makeText(this, pView.getContentDescription(), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStart()
    {
        Log.d("vvv", getTaskId() + " RouteMasterActivity.onStart()");
        super.onStart();
    }

    @Override
    protected void onResume() 
    {
        Log.d("vvv", getTaskId() + " RouteMasterActivity.onResume() ");
        super.onResume();

        // Re-read on every resume so that changes made in the settings screen reach the map;
        // nothing happens while the map view has not been created.
        initializeDebugSettings();
    }

    @Override
    protected void onPause()
    {
        Log.d("vvv", getTaskId() + " RouteMasterActivity.onPause()");

        // Everything below is keyed by the route master id, so each line keeps its own route
        // choice, scroll position and map state.
        SharedPreferences lPrefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor lEditor = lPrefs.edit();

        // For example master 1234 stores the route under "1234_RouteId";
        // updateViewAboutRouteMaster reads it back when no route was given.
        lEditor.putLong(SettingKey(mRouteMasterId, sRouteId), mCurrentRouteId);

        ListView lListView = (ListView)findViewById(R.id.listview);
        // Position of the first visible row plus the pixel offset of its top, zero for an empty
        // list; restoreScrollPosition passes both to setSelectionFromTop.
        int lFirstVisiblePosition = lListView.getFirstVisiblePosition();
        View lChildView = lListView.getChildAt(0);
        int lTop = (lChildView == null) ? 0 : lChildView.getTop();
        lEditor.putInt(SettingKey(mRouteMasterId, "FirstVisiblePosition"), lFirstVisiblePosition);
        lEditor.putInt(SettingKey(mRouteMasterId, "Top"), lTop);

        if (mRouteMapView != null)
        {
            VMapView lMapView = mRouteMapView.getMapView();
            // Latitude and longitude are stored as floats, so the restored centre loses double
            // precision.
            lEditor.putFloat(SettingKey(mRouteMasterId, "CentralLatLon_Lat"), (float)lMapView.getCurrentCentralLatLon()[0]);
            lEditor.putFloat(SettingKey(mRouteMasterId, "CentralLatLon_Lon"), (float)lMapView.getCurrentCentralLatLon()[1]);
            lEditor.putFloat(SettingKey(mRouteMasterId, "ZoomLevel"), (float)lMapView.getZoomLevel());
            lEditor.putBoolean(SettingKey(mRouteMasterId, "UseBBox"), mRouteMapView.getUseBBox());

            // The map name goes to MapFragment's shared preferences, not to the per-line keys, so
            // the last chosen map is shared with other screens that read those preferences.
            SharedPreferences lMapPrefs = MapFragment.GetSharedPreferences(this);
            SharedPreferences.Editor lMapEditor = lMapPrefs.edit();
            lMapEditor.putString("MapName", lMapView.getCurrentMapName());
            lMapEditor.commit();
        }

        // Written synchronously before the activity is paused.
        lEditor.commit();

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        Log.d("vvv", getTaskId() + " RouteMasterActivity.onStop()");
        // A screen that goes away without Back (finish, rotation) cancels its requests too, before
        // the data service is unbound, so that no answer reaches it after onDestroy.
        if (mOsmDataMan != null && (isFinishing() || isChangingConfigurations()))
        {
            mOsmDataMan.CancelAllElementRequestOf(getEveryListener());
        }
        super.onStop();
    }

    // Appelé par la classe mère
    protected void onServiceConnected(Class<?> pClass, IBinder pBinder)
    {
        // The data service triggers a full load without refresh; the bookmark service is only
        // handed to the list fragment and the map view.
        if (pClass.equals(VDataService.class))
        {
            VDataService.VDataBinder lBinder = (VDataService.VDataBinder)pBinder;
            setOsmDataMan(lBinder.getOsmDataMan());

            updateAll(false);
        }
        else if (pClass.equals(VBookmarkService.class))
        {
            VBookmarkService.VBookmarkBinder lBinder = (VBookmarkService.VBookmarkBinder)pBinder;
            setBookmarkService(lBinder.getService());
        }
    }

    // Appelé par la classe mère
    protected void onServiceDisconnected(Class<?> pClass)
    {
        if (pClass.equals(VDataService.class))
        {
            // The map view is told too through setOsmDataMan, so neither keeps using the old
            // manager.
            setOsmDataMan(null);
        }
        else if (pClass.equals(VBookmarkService.class))
        {
            setBookmarkService(null);
        }
    }

    // Appelé par la classe mère
    protected void onUnbindService(Class<?> pClass)
    {
        if (pClass.equals(VDataService.class))
        {
            // Unbinding clears the handles the same way as a lost connection.
            setOsmDataMan(null);
        }
        else if (pClass.equals(VBookmarkService.class))
        {
            setBookmarkService(null);
        }
    }

    @Override
    public void onDestroy()
    {
        Log.d("vvv", getTaskId() + " RouteMasterActivity.onDestroy()");

        // References are released in order; the map view is removed from the switcher before it is
        // finalized, and only then is the switcher reference dropped.
        mOsmDataMan = null;
        mBookmarkService = null;

        mMenu = null;
        mMapAndListItem = null;

        mRelation = null;
        mOsmElementListFragment = null;

        mNodeListOfAdapter.clear();
        mNodeListOfAdapter = null;

        mWayListOfAdapter.clear();
        mWayListOfAdapter = null;

        mWayNodes.clear();
        mWayNodes = null;

        mOsmElemComparatorByName = null;
        mCurrentComparator = null;

        mCalendarToRefresh = null;

        if (mRouteMapView != null)
        {
            mViewAnimator.removeView(mRouteMapView);
            mRouteMapView.finalize();
            mRouteMapView = null;
        }
        mViewAnimator = null;

        mRouteMasterIdListener = null;
        mRouteMasterListener = null;
        mRouteListener = null;
        mListenerToUpdateNodeList = null;
        mNodeListener = null;
        mWayListener = null;
        mMapViewListener = null;
        mListenerToChangeMap = null;
        mListenerToPrepareMapList = null;
        mListenerToSort = null;
        mOsmElemComparatorByIndex = null;

        super.onDestroy();
    }

    private static String SettingKey(long pRouteMasterId, String pKey)
    {
        // Joins id and name with an underscore, e.g. (42, "Top") gives "42_Top"; screens opened
        // without a master id all share the "0_" prefix.
        String lKey = String.format("%s_%s", Long.toString(pRouteMasterId), pKey);

        return lKey;
    }

    private void initView()
    {
        // Half-second fade in and fade out used when the switcher swaps the list and the map.
        final int lDuration = 500;

        mViewAnimator = (ViewSwitcher) this.findViewById(R.id.viewSwitcher);
        AlphaAnimation lInAnimation = new AlphaAnimation(0f, 1.0f);
        lInAnimation.setDuration(lDuration);
        mViewAnimator.setInAnimation(lInAnimation);
        AlphaAnimation lOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        lOutAnimation.setDuration(lDuration);        
        mViewAnimator.setOutAnimation(lOutAnimation);
                        
        ((TextView)findViewById(R.id.urlTextView)).setText("");
        
        boolean lByIndex = true;
        SharedPreferences lPrefs = getPreferences(MODE_PRIVATE);
        // Default order is by appearance in the route; the sort menu writes this flag.
        lByIndex = lPrefs.getBoolean("SortByIndex", true);
        // Safe this early because all field initializers, including the index comparator declared
        // further down, run before onCreate; the list is sorted later when elements arrive.
        updateOrder(lByIndex);

        FragmentManager lManager = getSupportFragmentManager();
        FragmentTransaction lTransaction = lManager.beginTransaction();

        mOsmElementListFragment = new OsmElemListFragment();
        lTransaction.add(R.id.nodeListContainer, mOsmElementListFragment, "nodeList");

        MessagesFragment lMessagesFragment = new MessagesFragment();
        lMessagesFragment.setUseLineRef(true);
        lTransaction.replace(R.id.messagesFragmentContainer, lMessagesFragment, "messages");

        // The commit only schedules the transaction; the setters below act on the fragment object
        // created above.
        lTransaction.commit();

        mOsmElementListFragment.setOnClickMapListener(mListenerToShowMap);
        mOsmElementListFragment.setOnScrollListener(mOnScrollListener);

        mOsmElementListFragment.setLineListEnabled(false);

        View lRouteItem = findViewById(R.id.routeitem);
        lRouteItem.setOnClickListener(mRouteItemListener);

        // By default the line validity information is hidden
        View lValidityTextView = findViewById(R.id.validityTextView);
        lValidityTextView.setVisibility(View.GONE);

        // With no data manager yet this clears the list and, when a route id was given, fills the
        // header with ellipsis placeholders and a provisional title.
        updateViewAboutRouteMaster();
    }

    /**
     * Only picks the comparator and swaps the two order indicator images; callers must sort the
     * fragment themselves.
     */
    private void updateOrder(boolean pByIndex)
    {
        View lAppearImage = findViewById(R.id.appearanceImage);
        View lAlphaImage = findViewById(R.id.alphabeticalImage);

        if (pByIndex)
        {
            mCurrentComparator = mOsmElemComparatorByIndex;
            lAppearImage.setVisibility(View.VISIBLE);
            lAlphaImage.setVisibility(View.GONE);
        }
        else
        {
            mCurrentComparator = mOsmElemComparatorByName;
            lAppearImage.setVisibility(View.GONE);
            lAlphaImage.setVisibility(View.VISIBLE);
        }
    }

    private void requestRouteMasterId()
    {
        // The list is emptied first because the route master, once found, rebuilds it from
        // scratch.
        mNodeListOfAdapter.clear();
        mWayListOfAdapter.clear();
        mWayNodes.clear();
        mOsmElementListFragment.clear();

        if (mOsmDataMan != null)
        {
            VOsmDataManager.LoadedElement lElem = null;

            // Asks for the relations that contain the current route; the returned element may
            // already hold them, otherwise the listener calls findRouteMasterId again on arrival.
            lElem = mOsmDataMan.requestRelationsOfRelation("openstreetmap.org/api/0.6",
                                                           mCurrentRouteId, 
                                                           mRouteMasterIdListener, 
                                                           mCalendarToRefresh, 
                                                           true);

            findRouteMasterId(lElem);
        }
    }

    private void findRouteMasterId(VOsmDataManager.LoadedElement pElement)
    {
        // No element or no response means not loaded yet, so only the progress bar is updated.
        if (pElement == null
            || pElement.getOsm() == null)
        {
            updateProgressBar();
        }
        else
        {
            // The first relation tagged type=route_master wins, in the iteration order of the
            // response's relation map; if none matches, mRouteMasterId stays zero.
            ArrayList<Relation> lRelations = new ArrayList<Relation>(pElement.getOsm().relations.values());

            for(Relation lRelation : lRelations)
            {
                if (lRelation.keyToValue.containsKey("type"))
                {
                    if (lRelation.keyToValue.get("type").equals("route_master"))
                    {
                        mRouteMasterId = lRelation.id;
                        break;
                    }
                }
            }
            // Runs even when no master was found; then updateViewAboutRoute shows the route's own
            // attributes instead.
            updateViewAboutRouteMaster();
        }
    }

    private void updateViewAboutRouteMaster()
    {
        // Each pass clears the members because updateViewAboutRoute below re-adds them; this keeps
        // repeated listener calls from stacking stale elements.
        mNodeListOfAdapter.clear();
        mWayListOfAdapter.clear();
        mWayNodes.clear();
        mOsmElementListFragment.clear();

        VOsmDataManager.LoadedElement lElem = null;
        Relation lRouteMasterRel = null;
        
        if (mRouteMasterId != 0)
        {
            if (mOsmDataMan != null)
            {
                lElem = mOsmDataMan.requestRelation("OverpassQL",
                                                    mRouteMasterId,
                                                    mRouteMasterListener,
                                                    mCalendarToRefresh,
                                                    true);
                // Null while the relation is still loading; the listener repeats this method when
                // it comes.
                lRouteMasterRel = lElem.getRelation();
            }
        }

        if (lRouteMasterRel == null)
        {
            updateProgressBar();
        }
        else
        {
            // Line attributes come from the master relation; the route relation's own tags are
            // used only when there is no master.
            updateUrl(lRouteMasterRel);
            updateAirConditioning(lRouteMasterRel);
            updateWheelchair(lRouteMasterRel);
            updateValidityMessage(lRouteMasterRel);

            Vector<Long> lRelationIds = lRouteMasterRel.getMemberIds(OsmElement.TYPE_RELATION);
                
            // A route is picked only when none is set: the one saved for this master if it is
            // still a member, else the first relation member; e.g. members 11 and 12 with 13 saved
            // gives 11.
            if (mCurrentRouteId == 0 && lRelationIds.size() > 0)
            {
                SharedPreferences lPrefs = getPreferences(MODE_PRIVATE);
                long lRouteId = lPrefs.getLong(SettingKey(mRouteMasterId, sRouteId), 0);
                if (lRelationIds.contains(lRouteId) == false)
                {
                    lRouteId = lRelationIds.iterator().next();
                }
                
                setCurrentRouteId(lRouteId);
            }
        }

        updateViewAboutRoute();
    }

    private void updateViewAboutRoute()
    {
        // Nothing happens until a route is known.
        if (mCurrentRouteId != 0)
        {
            VOsmDataManager.LoadedElement lElem = null;
            View lRouteItem = findViewById(R.id.routeitem);
            // The header is loaded with mRouteListener, so its arrival re-runs this whole method
            // and refreshes title, colour and list too.
            UpdateRouteItem(lRouteItem,
                            mCurrentRouteId, 
                            mRouteListener,
                            true, 
                            mOsmDataMan,
                            mCalendarToRefresh);

            Relation lRouteRel = null;
            if (mOsmDataMan != null)
            {
                lElem = mOsmDataMan.requestRelation("OverpassQL",
                                                    mCurrentRouteId,
                                                    mRouteListener,
                                                    mCalendarToRefresh,
                                                    true);
                lRouteRel = lElem.getRelation();
            }

            // Loading state only; the rest still runs so the title and colour show placeholders.
            if (lRouteRel == null)
            {
                updateProgressBar();
            }

            // Attributes come from the route only when no route master exists, otherwise
            // updateViewAboutRouteMaster has already set them.
            if (mRouteMasterId == 0 && lRouteRel != null)
            {
                updateUrl(lRouteRel);
                updateAirConditioning(lRouteRel);
                updateWheelchair(lRouteRel);
                updateValidityMessage(lRouteRel);
            }

            // Title text is "..." while loading and "unknown" when the relation has an empty ref;
            // a ref "A" gives the line string followed by " A".
            String lRef = "...";
            if (lRouteRel != null)
            {
                lRef = VHelper.GetRef(lRouteRel);
                if ("".equals(lRef))
                {
                    lRef = "unknown";
                }
            }

            // Called even with a null relation so the bar gets a colour during loading; the same
            // colour tints the action bar and the fine progress bar.
            int lColor = VHelper.GetColor(lRouteRel, this);
            String lTitle = getResources().getString(R.string.line) + " " + lRef;

            ActionBar lActionBar = getSupportActionBar();
            lActionBar.setBackgroundDrawable(new ColorDrawable(lColor));

            FineProgressBar lFineProgressBar = (FineProgressBar)findViewById(R.id.fineProgressBar);
            lFineProgressBar.setColor(lColor);
            getSupportActionBar().setTitle(lTitle);

            MessagesFragment lFragement = (MessagesFragment)getSupportFragmentManager().findFragmentByTag("messages");
            if (lFragement != null)
            {
                // The messages fragment is given this line's ref so it can keep to messages for
                // it.
                lFragement.addLineRef(lRef);
            }

            updateNodeList();
        }
    }

    private void updateNodeList()
    {            
        // Does nothing without a data manager; the route is requested with
        // mListenerToUpdateNodeList so this method runs again when the relation arrives.
        if (mOsmDataMan != null)
        {
            VOsmDataManager.LoadedElement lElem = null;

            lElem = mOsmDataMan.requestRelation("OverpassQL",
                                                mCurrentRouteId,
                                                mListenerToUpdateNodeList,
                                                mCalendarToRefresh);
            mRelation = lElem.getRelation();                               

            if (mRelation == null)
            {
                updateProgressBar();
            }
            else
            {
                // Each node member is requested with mNodeListener; ones already loaded are added
                // now, the rest arrive through the listener. The loop walks from last to first,
                // but the final order comes from the sort below.
                Vector<Long> lNodeIds = mRelation.getMemberIds(OsmElement.TYPE_NODE);
                for (int lIndex = lNodeIds.size() - 1 ; lIndex >= 0 ; --lIndex)
                {
                    final long lNodeId = lNodeIds.get(lIndex);

                    VOsmDataManager.LoadedElement lNodeElem = mOsmDataMan.requestNode("OverpassQL",
                                                                                      lNodeId,
                                                                                      mNodeListener,
                                                                                      mCalendarToRefresh,
                                                                                      true);
                    Node lNode = lNodeElem.getNode();

                    tryToAddChild(lNode, null);
                }

                // Only way members selected by the "platform" argument are listed, each loaded
                // together with its nodes so it can be placed on the map.
                Vector<Long> lWayIds = mRelation.getMemberIds(OsmElement.TYPE_WAY, "platform");
                for (int lIndex = lWayIds.size() - 1 ; lIndex >= 0 ; --lIndex)
                {
                    final long lWayId = lWayIds.get(lIndex);

                    VOsmDataManager.LoadedElement lNodeElem = mOsmDataMan.requestWayAndTheirNodes("OverpassQL",
                                                                                                  lWayId,
                                                                                                  mWayListener,
                                                                                                  mCalendarToRefresh,
                                                                                                  true,
                                                                                                  VLoadingManager.LoadingInfo.SavingMode.SAVE_AFTER_DOWNLOADING,
                                                                                                  VOsmDataManager.OutMode.BODY);
                    Way lWay = lNodeElem.getWay();
                    tryToAddChild(lWay, lNodeElem.getOsm());
                }

                // Progress and sorting run once after the whole batch rather than once per
                // element.
                updateProgressBar();
                mOsmElementListFragment.sort(mCurrentComparator);
            }
        }
    }

    private void tryToAddChild(OsmElement pOsmElement, VOsmResponseParser.Osm pOsm)
    {
        // A null element is one still loading; it is skipped here and added later by its listener.
        if (pOsmElement == null)
        {
            ;
        }
        else if (pOsmElement instanceof Node)
        {
            // Elements go in only once, and only when GetAElementFilter returns a filter; a
            // rejected element is not recorded, so it is checked again on the next pass.
            if (mNodeListOfAdapter.contains(pOsmElement.id) == false)
            {
                MapFragment.ElementFilter lElementFilter = VHelper.GetAElementFilter(pOsmElement);
                if (lElementFilter != null)
                {
                    mNodeListOfAdapter.add(pOsmElement.id);

                    mOsmElementListFragment.add(pOsmElement);

                    // The element named in the intent is jumped to as soon as it is added.
                    if (mCurrentTargetNodeId != 0 && mCurrentTargetNodeId == pOsmElement.id)
                    {
                        goTo(pOsmElement, null);
                    }
                }
            }
        }
        else if (pOsmElement instanceof Way)
        {
            if (mWayListOfAdapter.contains(pOsmElement.id) == false)
            {
                MapFragment.ElementFilter lElementFilter = VHelper.GetAElementFilter(pOsmElement);
                if (lElementFilter != null)
                {
                    mWayListOfAdapter.add(pOsmElement.id);

                    // A way that passes the filter needs its Osm response, whose nodes are merged
                    // into mWayNodes and wrapped with the way for the list.
                    mWayNodes.putAll(pOsm.nodes);
                    Way lWay = (Way)pOsmElement;
                    WayWithNodes lWayWithNodes = new WayWithNodes(lWay, pOsm.nodes);
                    mOsmElementListFragment.add(lWayWithNodes);

                    if (mCurrentTargetWayId != 0 && mCurrentTargetWayId == pOsmElement.id)
                    {
                        goTo(pOsmElement, pOsm.nodes);
                    }
                }
            }
        }
    }

    private void goTo(OsmElement pOsmElement, Map<Long,Node> pWayNodes)
    {
        // Show the map if necessary
        if (mMapViewIsVisible == false)
        {
            // The first switch creates the map view, so after it the map view exists whenever the
            // switcher does.
            switchMapAndList();
        }
        
        if (mRouteMapView != null)
        {
            // Turn of the Bbox like on the map view
            setUseBBox(false);
            
            // Taps the element on the route overlay, then centres the map on its position; for a
            // way the position is computed from the given node map.
            mRouteMapView.getRouteOverlay().onTap(pOsmElement, mRouteMapView.getMapView());

            double[] lLatLon = VHelper.GetGeoPosition(pOsmElement, pWayNodes);
            mRouteMapView.getMapView().setCurrentCentralLatLon(lLatLon);

            // The target element has been reached
            mCurrentTargetNodeId = 0;
            mCurrentTargetWayId = 0;
        }
    }

    private void updateUrl(Relation pRelation)
    {
        if (pRelation != null)
        {
            // A relation without a url tag gets an empty link.
            String lUrl = "";
            if (pRelation.keyToValue.containsKey("url"))
            {
                lUrl = pRelation.keyToValue.get("url");
            }

            TextView lUrlTextView = (TextView)findViewById(R.id.urlTextView);

            String lFileName = lUrl;
            if (lFileName.contains("/"))
            {
                String[] lSplit = lFileName.split("/");
                lFileName = lSplit[lSplit.length - 1];
            }
            if (lFileName.contains("\\"))
            {
                String[] lSplit = lFileName.split("\\\\");
                lFileName = lSplit[lSplit.length - 1];
            }

            lUrlTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // Both the href and the label are HTML-encoded before being placed in the anchor, and
            // LinkMovementMethod makes the link clickable.
            String lHtml = String.format("<a target=\"_blank\" href=\"%s\">%s</a>",
                                         TextUtils.htmlEncode(lUrl),
                                         TextUtils.htmlEncode(lFileName));
            lUrlTextView.setText(Html.fromHtml(lHtml));
        }
    }

    private void updateAirConditioning(Relation pRelation)
    {
        if (pRelation != null)
        {
            // A missing tag counts as "no"; only the exact value "yes" shows the icon.
            String lAirconditioning = "no";
            if (pRelation.keyToValue.containsKey("air_conditioning"))
            {
                lAirconditioning = pRelation.keyToValue.get("air_conditioning");
            }

            ImageView lAirconditioningView = (ImageView)findViewById(R.id.airconditioning);
            if (lAirconditioning.equals("yes"))
            {
                lAirconditioningView.setVisibility(View.VISIBLE);
            }
            else
            {
                lAirconditioningView.setVisibility(View.GONE);
            }
        }
    }

    private void updateWheelchair(Relation pRelation)
    {
        if (pRelation != null)
        {
            // "yes" and "limited" each set their own icon and content description, which
            // toastDescription shows on tap; any other value, including a missing tag, hides the
            // icon.
            String lWheelchair = "no";
            if (pRelation.keyToValue.containsKey("wheelchair"))
            {
                lWheelchair = pRelation.keyToValue.get("wheelchair");
            }
            
            ImageView lWheelchairView = (ImageView)findViewById(R.id.wheelchair);
            if (lWheelchair.equals("yes"))
            {
                lWheelchairView.setVisibility(View.VISIBLE);
                lWheelchairView.setImageResource(R.drawable.wheelchair);
                lWheelchairView.setContentDescription(getResources().getString(R.string.wheelchair));
            }
            else if (lWheelchair.equals("limited"))
            {
                lWheelchairView.setVisibility(View.VISIBLE);
                lWheelchairView.setImageResource(R.drawable.wheelchair_limited);
                lWheelchairView.setContentDescription(getResources().getString(R.string.wheelchair_limited));
            }
            else
            {
                lWheelchairView.setVisibility(View.GONE);
            }
        }
    }

    private void updateValidityMessage(Relation pRelation)
    {
        // The warning stays hidden for a null relation, for subway lines and for ref "C";
        // otherwise it reports a missing, malformed or passed end_date.
        TextView lValidityTextView = (TextView)findViewById(R.id.validityTextView);

        if (pRelation == null)
        {
            lValidityTextView.setVisibility(View.GONE);
        }
        else
        {
            // The kind is read from route_master first and falls back to route, so this works for
            // both master and route relations.
            String lRouteMaster = "";
            if (pRelation.keyToValue.containsKey("route_master"))
            {
                lRouteMaster = pRelation.keyToValue.get("route_master");
            }
            else if (pRelation.keyToValue.containsKey("route"))
            {
                lRouteMaster = pRelation.keyToValue.get("route");
            }

            // May be null; "C".equals handles that without an exception.
            String lRef = pRelation.keyToValue.get("ref");

            if (lRouteMaster.equals("subway") || "C".equals(lRef))
            {
                lValidityTextView.setVisibility(View.GONE);
            }
            else if (pRelation.keyToValue.containsKey("end_date"))
            {
                String lEndDateString = pRelation.keyToValue.get("end_date");

                // find accepts the year-month-day form anywhere in the value, with one or two
                // digits for month and day; the range check below catches values such as month 13.
                Pattern lPatern = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
                Matcher lMatcher = lPatern.matcher(lEndDateString);

                if (lMatcher.find() == false)
                {
                    String lMsg = getResources().getString(R.string.validity_date_bad_format);
                    lMsg += getResources().getString(R.string.try_to_refresh_or_comment);
                    lValidityTextView.setText(lMsg);
                    lValidityTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    int lYear = Integer.parseInt(lMatcher.group(1));
                    int lMonth = Integer.parseInt(lMatcher.group(2));
                    int lDay = Integer.parseInt(lMatcher.group(3));

                    if (lMonth < 1 || lMonth > 12
                        || lDay < 1 || lDay > 31)
                    {
                        String lMsg = getResources().getString(R.string.validity_date_bad_format);
                        lMsg += getResources().getString(R.string.try_to_refresh_or_comment);
                        lValidityTextView.setText(lMsg);
                        lValidityTextView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // Starts from the current moment and replaces year, month and day;
                        // Calendar months are zero-based, so month m is stored as m - 1. A result
                        // before the current moment shows the expired message with the raw tag
                        // value.
                        Calendar lEndDate = Calendar.getInstance();
                        lEndDate.set(Calendar.YEAR, lYear);
                        lEndDate.set(Calendar.MONTH, lMonth - 1);
                        lEndDate.set(Calendar.DAY_OF_MONTH, lDay);

                        if (lEndDate.before(Calendar.getInstance()))
                        {
                            String lMsg = getResources().getString(R.string.validity_date_out_of);
                            lMsg += " " + lEndDateString;
                            lMsg += getResources().getString(R.string.try_to_refresh_or_comment);
                            lValidityTextView.setText(lMsg);
                            lValidityTextView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            lValidityTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            else
            {
                // No end_date tag at all also shows a warning, with the not-found text.
                String lMsg = getResources().getString(R.string.validity_date_not_found);
                lMsg += getResources().getString(R.string.try_to_refresh_or_comment);
                lValidityTextView.setText(lMsg);
                lValidityTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    public static boolean UpdateRouteItem(View pRouteItem,
                                          long pRelationId, 
                                          VOsmDataManager.OnUpdateListener pListener,
                                          boolean pIsComboBoxItem, 
                                          VOsmDataManager pOsmDataMan,
                                          Calendar pCalendar)
    {
        // Public and static, it fills any route item view from relation pRelationId: the radio
        // button is always hidden, the combo box marker follows pIsComboBoxItem and the via row
        // shows only for a non-empty via tag. It always returns true.
        ImageView lRouteMasterImageView = (ImageView)pRouteItem.findViewById(R.id.routeImageView);
        TextView lFromTextView = (TextView)pRouteItem.findViewById(R.id.fromTextView);
        TextView lViaTextView = (TextView)pRouteItem.findViewById(R.id.viaTextView);
        TextView lToTextView = (TextView)pRouteItem.findViewById(R.id.toTextView);
        TextView lViaTitleTextView = (TextView)pRouteItem.findViewById(R.id.viaTitleTextView);
        View lComboBoxItem =  pRouteItem.findViewById(R.id.comboBoxItem);
        View lRadioButton =  pRouteItem.findViewById(R.id.radioButton);

        lRadioButton.setVisibility(View.GONE);

        if (pIsComboBoxItem)
        {
            lComboBoxItem.setVisibility(View.VISIBLE);
        }
        else
        {
            lComboBoxItem.setVisibility(View.GONE);
        }
        
        lViaTextView.setVisibility(View.GONE);
        lViaTitleTextView.setVisibility(View.GONE);

        // The tag holds the relation id so a click handler can tell which route the item stands
        // for.
        pRouteItem.setTag(pRelationId);

        Relation lRel = null;
        if (pOsmDataMan != null)
        {
            VOsmDataManager.LoadedElement lElem = null;
                        
            lElem = pOsmDataMan.requestRelation("OverpassQL",
                                                pRelationId,
                                                pListener,
                                                pCalendar,
                                                true);

            // A null relation means loading; the ellipsis placeholders and an invisible icon stand
            // in until pListener fires.
            lRel = lElem.getRelation();
        }

        if (lRel == null)
        {
            lRouteMasterImageView.setVisibility(View.INVISIBLE);
            lFromTextView.setText("\u2026");
            lViaTextView.setText("\u2026");
            lToTextView.setText("\u2026");
        }
        else
        {
            String lRouteMaster = "";
            if (lRel.keyToValue.containsKey("route"))
            {
                lRouteMaster = lRel.keyToValue.get("route");
            }

            lRouteMasterImageView.setVisibility(View.VISIBLE);
            // subway and tram have their own icons, train reuses the tram image, and any other
            // route value shows the bus icon.
            if (lRouteMaster.equals("subway"))
            {
                lRouteMasterImageView.setImageResource(R.drawable.subway);
            }
            else if (lRouteMaster.equals("tram"))
            {
                lRouteMasterImageView.setImageResource(R.drawable.tram);
            }
            else if (lRouteMaster.equals("train"))
            {
                lRouteMasterImageView.setImageResource(R.drawable.tram);
            }
            else // routeMaster.equals("bus")
            {
                lRouteMasterImageView.setImageResource(R.drawable.bus);
            }

            String lFrom = "";
            if (lRel.keyToValue.containsKey("from"))
            {
                lFrom = lRel.keyToValue.get("from");
            }
            lFromTextView.setText(ReduceName(lFrom));

            String lVia = "";
            if (lRel.keyToValue.containsKey("via"))
            {
                lVia = lRel.keyToValue.get("via");
            }
            // The via row and its title become visible only when the tag has text; the text is
            // still set in both cases.
            if (lVia.equals("") == false)
            {
                lViaTextView.setVisibility(View.VISIBLE);
                lViaTitleTextView.setVisibility(View.VISIBLE);
            }
            lViaTextView.setText(ReduceName(lVia));

            String lTo = "";
            if (lRel.keyToValue.containsKey("to"))
            {
                lTo = lRel.keyToValue.get("to");
            }
            lToTextView.setText(ReduceName(lTo));
        }



        return true;
    }

    private static String ReduceName(String pString)
    {
        // Plain substring replacements applied in order to shorten stop names, e.g. "Place
        // Saint-Pierre" becomes "Pl. St-Pierre".
        String lString = pString;
        lString = lString.replace("Saint-", "St-");
        lString = lString.replace("Université ", "Univ. ");
        lString = lString.replace("Place ", "Pl. ");
        lString = lString.replace("Toulouse", "Tlse");
        return lString;
    }

    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener()
    {
        public void onScrollStateChanged(AbsListView pView, int pScrollState)
        {
            // As soon as the scrolling is started it stop the restore.
            mNeedRestoreScrollPosition = false;
        } 
        
        public void onScroll(AbsListView pView, int firstVisibleItem, 
                             int visibleItemCount, int totalItemCount)
        {
            ;
        }
    };

    ////////////////////////////////////////////////////////////////////////
    // 
    // Gestion des vues
    //
    ////////////////////////////////////////////////////////////////////////

    private VMapView.OnEventListener mMapViewListener = new VMapView.OnEventListener()
    {
        @Override
        public void onMapMoveByUser()
        {
            // A user pan or zoom turns off the bbox mode; the mode is saved per line in onPause.
            setUseBBox(false);
        }

        @Override
        public void onMapZoomByUser(boolean pZoomIn)
        {
            setUseBBox(false);
        }

        @Override
        public void onLoadingValueChanged(int pCurrentValue, int pMaxValue)
        {
            if (mRouteMapView != null)
            {
                FineProgressBar lFineProgressBar = (FineProgressBar)mRouteMapView.findViewById(R.id.mapProgressBar);
            
                // Both numbers are shifted by one so the bar never has a zero maximum: 2 of 5
                // shows as 3 of 6, and 0 of 0 as a full 1 of 1, which is then hidden.
                lFineProgressBar.setMax(pMaxValue + 1);
                lFineProgressBar.setValue(pCurrentValue + 1);
            
                if (pCurrentValue < pMaxValue)
                {
                    lFineProgressBar.setVisibility(View.VISIBLE);
                }
                else
                {
                    lFineProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    private MenuItem.OnMenuItemClickListener
        mListenerToChangeMap = new MenuItem.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem pItem)
        {
            // Returns false when there is no map view so the menu handles the item itself.
            boolean lResult = false;
            
            if (mRouteMapView != null)
            {
                if (mRouteMapView.getMapView() != null)
                {
                    // The item title is the map name, as the map list menu builds it; the
                    // about-map item is then updated for the new map.
                    mRouteMapView.getMapView().setCurrentMapByName((String) pItem.getTitle());
                }
                    
                MapFragment.UpdateAboutMapItem(mMenu, mRouteMapView.getMapView());
                    
                lResult = true;
            }

            return lResult;
        }
    };

    private MenuItem.OnMenuItemClickListener
        mListenerToPrepareMapList = new MenuItem.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem pItem)
        {
            boolean lResult = false;

            if (mRouteMapView != null)
            {
                if (mRouteMapView.getMapView() != null)
                {
                    // Fills the item's submenu with the available maps, each wired to
                    // mListenerToChangeMap.
                    MapFragment.PrepareMapListMenu(pItem, mRouteMapView.getMapView(), mListenerToChangeMap);

                    lResult = true;
                }
            }

            return lResult;
        }
    };

    private MenuItem.OnMenuItemClickListener
        mListenerToSort = new MenuItem.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem pItem) 
        {
            boolean lByIndex = false;

            // Unknown ids keep the current order, yet the list is still re-sorted and the flag
            // saved.
            switch(pItem.getItemId()) 
            {
            case R.id.appearance:
                updateOrder(true);
                break;
            case R.id.alphabetical:
                updateOrder(false);
                break;
            default:
                break;
            }

            mOsmElementListFragment.sort(mCurrentComparator);

            SharedPreferences lPrefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor lEditor = lPrefs.edit();
            // The saved flag is derived from which comparator is now active, so it always matches
            // the indicator images.
            if (mCurrentComparator == mOsmElemComparatorByIndex)
            {
                lByIndex = true;
            }
            lEditor.putBoolean("SortByIndex", lByIndex);
            lEditor.commit();

            return true;
        }
    };

    private final View.OnClickListener
        mListenerToShowMap = new View.OnClickListener()
    {
        public void onClick(View pItemView)
        {
            // The row's tag holds its element; the merged mWayNodes lets goTo place a platform
            // way.
            OsmElement lOsmElem = (OsmElement)pItemView.getTag();
            
            goTo(lOsmElem, mWayNodes);
        }
    };

    private Comparator<OsmElement> mOsmElemComparatorByIndex = new Comparator<OsmElement>()
    {
        public int compare(OsmElement pOsmElemt1, OsmElement pOsmElem2)
        {
            // Orders by position in the current route's member list, so the list follows the
            // route; while the route is not loaded every pair compares equal and the order stays
            // as added.
            return ((mRelation == null) ?
                    0  
                    : mRelation.indexOf(pOsmElemt1) - mRelation.indexOf(pOsmElem2));
        }
    };

    private void updateProgressBar()
    {
        // No-op without a data manager; every count covers all listeners of this screen and of the
        // map view.
        if (mOsmDataMan != null)
        {
            Collection<VOsmDataManager.OnUpdateListener> lListeners = getEveryListener();
                
            boolean lInLoading = mOsmDataMan.listenerInvolveInLoading(lListeners);
            int lRequestCount = mOsmDataMan.requestCount(lListeners);

            FineProgressBar lFineProgressBar = (FineProgressBar)findViewById(R.id.fineProgressBar);
            // Maximum is the number of requests, value the finished ones; e.g. 10 requests with 3
            // still loading shows 7 of 10.
            lFineProgressBar.setMax(lRequestCount);
            lFineProgressBar.setValue(lRequestCount - mOsmDataMan.inLoadingCount(lListeners));

            if (lInLoading)
            {
                lFineProgressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                lFineProgressBar.setVisibility(View.INVISIBLE);

                // When nothing is loading the bar hides and the counts reset, so the next batch
                // starts again from zero.
                mOsmDataMan.resetCount(lListeners);
            }

            // The first time loading goes idle, and unless the user has already scrolled, the
            // saved list position is restored.
            if (lInLoading == false
                && mNeedRestoreScrollPosition)
            {
                mNeedRestoreScrollPosition = false;
                restoreScrollPosition();
            }
        }
    }

    private void restoreScrollPosition()
    {
        // Restore indices
        SharedPreferences lPrefs = getPreferences(MODE_PRIVATE);
        // Defaults 0 and 0 put the list at its top when nothing was saved for this line.
        int lFirstVisiblePosition = lPrefs.getInt(SettingKey(mRouteMasterId, "FirstVisiblePosition"), 0);
        int lTop = lPrefs.getInt(SettingKey(mRouteMasterId, "Top"), 0);
        ListView lListView = (ListView)findViewById(R.id.listview);
        lListView.setSelectionFromTop(lFirstVisiblePosition, lTop);
    }

    private void setOsmDataMan(VOsmDataManager pOsmDataMan)
    {
        // A map view created later gets the manager in switchMapAndList instead.
        mOsmDataMan = pOsmDataMan;

        if (mRouteMapView != null)
        {
            mRouteMapView.setOsmDataManager(mOsmDataMan);
        }
    }

    private void setBookmarkService(VBookmarkService pBookmarkService)
    {
        mBookmarkService = pBookmarkService;
        
        // The list fragment gets the bookmark service too, so bookmark state can be shown in the
        // rows.
        mOsmElementListFragment.setBookmarkService(pBookmarkService);

        if (mRouteMapView != null)
        {
            mRouteMapView.setBookmarkService(mBookmarkService);
        }
    }

    private void setCurrentRouteId(long pRouteId)
    {
        // Use this instead of writing the field so the map view always shows the same route as the
        // list.
        mCurrentRouteId = pRouteId;

        if (mRouteMapView != null)
        {
            mRouteMapView.setCurrentRouteId(mCurrentRouteId);
        }
    }

    private void updateAll(boolean pRefresh)
    {
        // A refresh stamps the current time into mCalendarToRefresh, passes it to the map view and
        // redraws the map; every request made after this carries that time.
        if (pRefresh)
        {
            mCalendarToRefresh = Calendar.getInstance();
            if (mRouteMapView != null)
            {
                mRouteMapView.setCalendarToRefresh(mCalendarToRefresh);
                
                VMapView lMapView = mRouteMapView.getMapView();
                if (lMapView != null)
                {
                    lMapView.refresh();
                }
            }

        }
        
        // Without a master the route's parent relations are requested first; otherwise the
        // master's view is reloaded directly.
        if (mRouteMasterId == 0)
        {
            requestRouteMasterId();
        }
        else
        {
            updateViewAboutRouteMaster();
        }
    }

    private void setUseBBox(boolean pUse)
    {
        if (mRouteMapView != null)
        {
            mRouteMapView.setUseBBox(pUse);
        }
    }

    private void showValidityInfo()
    {
        final Dialog lDialog = new Dialog(this);
        lDialog.setContentView(R.layout.unreliable_info);

        // Reads an HTML text from the raw resources; if reading fails the dialog shows empty
        // content.
        InputStream lStream = getResources().openRawResource(R.raw.unreliable_info);
        String lContent = "";
        try
        {
            lContent = VHelper.InputStreamToString(lStream);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }

        TextView lTextView = (TextView)lDialog.findViewById(R.id.textViewContent);
        lTextView.setMovementMethod(LinkMovementMethod.getInstance());
        lTextView.setText(Html.fromHtml(lContent));
        
        Button lButton = (Button) lDialog.findViewById(R.id.buttonOk);
        // The OK button only dismisses the dialog; links in the text are clickable through
        // LinkMovementMethod.
        lButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) 
            {
                lDialog.dismiss();
            }
        });

        lDialog.setTitle(R.string.unreliable_information);
        lDialog.show();  
    }

    private void switchMapAndList()
    {
        if (mViewAnimator != null)
        {
            // The map view is built on the first switch only: it gets the current manager,
            // bookmark service, route id and listeners before its saved state is restored.
            if (mRouteMapView == null)
            {
                mRouteMapView = new RouteMapView(this);
                mRouteMapView.setOsmDataManager(mOsmDataMan);
                mRouteMapView.setBookmarkService(mBookmarkService);
                mRouteMapView.setCurrentRouteId(mCurrentRouteId);
                mRouteMapView.getMapView().setOnEventListener(mMapViewListener);

                mRouteMapView.setListener(new RouteOverlay.OnEventListener()
                {
                    @Override
                    public void onIsInvoleInLoadingChanged()
                    {
                        // Overlay loading changes feed the same progress bar, which counts the map
                        // view's listeners through getEveryListener.
                        updateProgressBar();
                    }
                });

                View lBalloon = mRouteMapView.findViewById(R.id.balloon);
                lBalloon.setOnClickListener(mBalloonClickListener);

                // Restauration des paramètres de la carte
                double[] lCentralLatLon = {0,0};
                SharedPreferences lPrefs = getPreferences(MODE_PRIVATE);
                // Saved state for this line, with defaults zoom 14, centre 0,0 and bbox mode on;
                // the map name comes from the shared map preferences.
                double lZoomLevel = lPrefs.getFloat(SettingKey(mRouteMasterId, "ZoomLevel"), 14);
                lCentralLatLon[0] = lPrefs.getFloat(SettingKey(mRouteMasterId, "CentralLatLon_Lat"), 0);
                lCentralLatLon[1] = lPrefs.getFloat(SettingKey(mRouteMasterId, "CentralLatLon_Lon"), 0);
                boolean lUseBBox = lPrefs.getBoolean(SettingKey(mRouteMasterId, "UseBBox"), true);
                String lMapName = MapFragment.GetSharedPreferences(this).getString("MapName", "Transport Map");

                VMapView lMapView = mRouteMapView.getMapView();
                lMapView.setZoomLevel(lZoomLevel);
                lMapView.setCurrentCentralLatLon(lCentralLatLon);
                lMapView.setCurrentMapByName(lMapName);
                setUseBBox(lUseBBox);
                
                mViewAnimator.addView(mRouteMapView);

                // Applies the debug, bbox and stretch settings now, since onResume ran before the
                // map view existed.
                initializeDebugSettings();

                MapFragment.UpdateAboutMapItem(mMenu, mRouteMapView.getMapView());
            }

            // With two children, showNext alternates between list and map, so the flag is flipped
            // with it.
            mViewAnimator.showNext();
            mMapViewIsVisible = ! mMapViewIsVisible;
            
            updateMapAndListItem();
        }
    }

    private void initializeDebugSettings()
    {
        if (mRouteMapView != null)
        {
            boolean lDebug = SettingsActivity.GetDebugInfoEnable(this);
            mRouteMapView.getMapView().setDebug(lDebug);

            boolean lRestrictMapEnable = SettingsActivity.GetRestrictMapEnable(this);
            // With the restriction on, the limits come from four string resources; otherwise the
            // whole world from -180 to 180 and -90 to 90 is allowed.
            if (lRestrictMapEnable)
            {
                float lLonLeft = VHelper.GetFloat(getResources(), R.string.bbox_lon_left);
                float lLonRight = VHelper.GetFloat(getResources(), R.string.bbox_lon_right);
                float lLatBottom = VHelper.GetFloat(getResources(), R.string.bbox_lat_bottom);
                float lLatTop = VHelper.GetFloat(getResources(), R.string.bbox_lat_top);

                mRouteMapView.getMapView().setBBox(lLonLeft, lLatBottom, lLonRight, lLatTop);
            }
            else
            {
                mRouteMapView.getMapView().setBBox(-180,-90,180,90);
            }

            double lStretch = SettingsActivity.GetMapStretch(this);
            mRouteMapView.getMapView().setStretch(lStretch);
        }
    }

    private void updateMapAndListItem()
    {
        if (mMapAndListItem != null)
        {
            // The item names the other view: while the map shows, it offers the list, and the
            // reverse.
            if (mMapViewIsVisible)
            {
                mMapAndListItem.setTitle(R.string.list);
                mMapAndListItem.setIcon(R.drawable.list);
            }
            else
            {
                mMapAndListItem.setTitle(R.string.map);
                mMapAndListItem.setIcon(R.drawable.map_32); 
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // 
    // Gestion du menu d'options
    //
    ////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu)
    {
        getMenuInflater().inflate(R.menu.main_option_menu, pMenu);

        // Kept so map handlers can update the about-map item later.
        mMenu = pMenu;

        pMenu.findItem(R.id.menu_item_map_and_list).setVisible(true);
        pMenu.findItem(R.id.menu_item_refresh).setVisible(true);

        mMapAndListItem = pMenu.findItem(R.id.menu_item_map_and_list);
        updateMapAndListItem();
        
        // The map list item fills its submenu on click through mListenerToPrepareMapList.
        MenuItem lItem = pMenu.findItem(R.id.map_list); 
        lItem.setOnMenuItemClickListener(mListenerToPrepareMapList);
        lItem.setVisible(true);

        pMenu.findItem(R.id.appearance).setOnMenuItemClickListener(mListenerToSort);
        pMenu.findItem(R.id.alphabetical).setOnMenuItemClickListener(mListenerToSort);

        return true;
    }      

    @Override
    public boolean onPrepareOptionsMenu(Menu pMenu)
    {
        // Sorting is offered only over the list, the map items only over the map, and the active
        // order is checked.
        pMenu.findItem(R.id.sort).setVisible(mMapViewIsVisible == false);
        pMenu.findItem(R.id.map_list).setVisible(mMapViewIsVisible);
        pMenu.findItem(R.id.menu_item_about_map).setVisible(mMapViewIsVisible);
        
        boolean lByIndex = (mCurrentComparator == mOsmElemComparatorByIndex);
        if (lByIndex)
        {
            pMenu.findItem(R.id.appearance).setChecked(true);
        }
        else
        {
            pMenu.findItem(R.id.alphabetical).setChecked(true);
        }

         if (mRouteMapView == null)
         {
             // Do nothing
         }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem)
    {
        boolean lResult = true;

        switch(pItem.getItemId()) 
        {
        case R.id.menu_item_map_and_list:
            switchMapAndList();
            break;

        case R.id.menu_item_refresh:
            // A full reload with a new refresh time.
            updateAll(true);
            break;

        case R.id.menu_item_about_map:
           // Only reachable while the map is visible, since the item is hidden otherwise, so the
           // map view exists here.
           MapFragment.ShowAboutMap(mRouteMapView.getMapView(), this);
            break;

        case R.id.menu_item_settings:
            Intent lIntent = new Intent(this, SettingsActivity.class);
            startActivity(lIntent);
            break;

        default:
            lResult = super.onOptionsItemSelected(pItem);
            break;
        }

        return lResult;
    }

    private Collection<VOsmDataManager.OnUpdateListener> getEveryListener()
    {
        // Collects the listener objects this screen passes with its requests, plus the map view's;
        // the data manager is given this set to cancel requests and to count progress, so it must
        // contain the same instances used in the requests.
        Collection<VOsmDataManager.OnUpdateListener> lListeners = 
            new HashSet<VOsmDataManager.OnUpdateListener>();
        
        lListeners.add(mRouteMasterIdListener);
        lListeners.add(mRouteMasterListener);
        lListeners.add(mRouteListener);
        lListeners.add(mListenerToUpdateNodeList);
        lListeners.add(mNodeListener);
        lListeners.add(mWayListener);

        if (mRouteMapView != null)
        {
            lListeners.addAll(mRouteMapView.getOnUpdateListeners());
        }

        return lListeners;
    }
   
}
