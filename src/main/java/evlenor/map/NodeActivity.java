/*
 * Displays a single map node, whose id arrives as an intent extra, in a screen made of
 * interchangeable per-node fragments, with an action bar menu for bookmarking and for opening
 * external map apps. The base class binds a data service and a bookmark service. When the data
 * service connects, the node is requested, and both the immediate result and later listener
 * callbacks go through updateNode and then updateView. updateView sets the title, shows each
 * fragment that accepts the node, and shows the tab row only when more than one fragment is
 * visible. Every setNode call invalidates the options menu, so menu items stay hidden until a node
 * is known.
 */
package evlenor.map;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import evlenor.bookmark.VBookmarkService;
import evlenor.depboard.DepartureBoardFragment;
import evlenor.depboard.R;
import evlenor.settings.SettingsActivity;
import evlenor.sncf.SncfDepBoardFragment;
import evlenor.utils.EasyBinderActivity;

public class NodeActivity extends EasyBinderActivity
{
	/**
	 * Intent extra key for the node id; onCreate reads it with a default of 0 when absent.
	 */
	static public String sNodeId = "NodeId";
	
	private VOsmDataManager mOsmDataMan = null;
    private VBookmarkService mBookmarkService = null;

	private Node mNode = null;
	private long mNodeId = 0;
	private MenuItem mBookmarkMapItem = null;
	/**
	 * Keyed by each fragment's getName(), which is also its fragment tag and its tab button text.
	 * The tab click handler finds fragments through the button text, so names must be unique and
	 * match that text.
	 */
	private Map<String, SpecificViewService.SpecificNodeFragment> mNameToSpecificFragment = new HashMap<>();
	private Map<String, View> mNameToTabButton = new HashMap<>();
	/**
	 * Only assigned in refresh() and not reset here, so every later updateView pass refreshes
	 * visible fragments again with that same instant.
	 */
	Calendar mCalendarToRefresh = null;
	
	/**
	 * Receives later load results for the requested node and sends them down the same updateNode
	 * path as the synchronous result of requestNode.
	 */
	private final VOsmDataManager.OnUpdateListener mNodeListener = new VOsmDataManager.OnUpdateListener()
	{
		@Override
		public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource)
		{
			updateNode(pElement);
		}
	};

    /**
     * Builds a geo URI from the node position; for example, lat 48.85 and lon 2.35 give
     * "geo:0,0?q=48.85,2.35". The view argument is unused, which lets onOptionsItemSelected call
     * it with null.
     */
    private View.OnClickListener mListenerToUseGeo = new View.OnClickListener()
    {
        @Override
        public void onClick(View pView)
        {
            if(mNode != null)
            {
                String lUri = "geo:0,0?q=" + mNode.lat +","+ mNode.lon;
                try
                {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(lUri)));
                }
                catch(ActivityNotFoundException pException)
                {
                    Toast.makeText(NodeActivity.this, getResources().getString(R.string.can_not_be_lauched), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private View.OnClickListener mListenerToGoToStreetView = new View.OnClickListener()
    {
        @Override
        public void onClick(View pView)
        {
            if(mNode != null)
            {
                String lUri = "google.streetview:cbll=" + mNode.lat +","+ mNode.lon;
                try
                {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(lUri)));
                }
                catch(ActivityNotFoundException pException)
                {
                    Toast.makeText(NodeActivity.this, getResources().getString(R.string.can_not_be_lauched), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private View.OnClickListener mListenerToGoToNavigation = new View.OnClickListener()
    {
        @Override
        public void onClick(View pView)
        {
            if(mNode != null)
            {
                String lUri = "google.navigation:q=" + mNode.lat +","+ mNode.lon;
                try
                {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(lUri)));
                }
                catch(ActivityNotFoundException pException)
                {
                    Toast.makeText(NodeActivity.this, getResources().getString(R.string.can_not_be_lauched), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Title changes from fragments are ignored, because the activity sets the title itself from
     * the node; only subtitles reach the action bar.
     */
    private SpecificViewService.SpecificNodeFragment.Listener mFragmentListener = new SpecificViewService.SpecificNodeFragment.Listener()
    {
        @Override
        public void onTitleChanged(String pTitle)
        {
        }

        @Override
        public void onSubtitleChanged(String pSubtitle)
        {
	        getSupportActionBar().setSubtitle(pSubtitle);
        }
    };

    final private View.OnClickListener mListenerToRefresh = new View.OnClickListener()
    {
        @Override
        public void onClick(View pView)
        {
            refresh();
        }
    };
    
    @Override
    public void onCreate(Bundle pSavedInstanceState)
    {
		Log.d("vvv", getTaskId()+" NodeActivity.onCreate()");
	    // Window features must be requested before the content view is set. This one backs the
	    // setProgressBarIndeterminateVisibility call in updateNode.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(pSavedInstanceState);
	    setContentView(R.layout.node);

        mNodeId = getIntent().getLongExtra(sNodeId, 0);        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Holds the "not available" message. It starts hidden, updateNode shows it when loading
        // ends without a node, and tapping it retries through refresh().
        View lVariousTextView = findViewById(R.id.variousTextView);
        lVariousTextView.setVisibility(View.GONE);
        lVariousTextView.setOnClickListener(mListenerToRefresh);

        // Each addSpecificView call also appends a tab button. The fragments are added here,
        // before any node exists, and updateView decides their visibility later.
        DepartureBoardFragment lDepartureBoard = new DepartureBoardFragment();
        addSpecificView(lDepartureBoard);
        lDepartureBoard.setLitener(mFragmentListener);

        SncfDepBoardFragment lSncfDepBoard = new SncfDepBoardFragment();
        addSpecificView(lSncfDepBoard);
        lSncfDepBoard.setLitener(mFragmentListener);

	    // The raw OSM view is added only when the debug setting is on. It gets no listener, so its
	    // subtitles are not shown.
	    boolean lDebug = SettingsActivity.GetDebugInfoEnable(this);
	    if(lDebug)
	    {
		    OsmSpecificFragment lOsmSpecificView = new OsmSpecificFragment();
		    addSpecificView(lOsmSpecificView);
	    }

        initView();
        
        // Binding is done by the base class, which reports back through onServiceConnected; until
        // then mOsmDataMan and mBookmarkService stay null.
        addServiceToBind(VDataService.class);
        addServiceToBind(VBookmarkService.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu)
    {
		Log.d("vvv", getTaskId()+" NodeActivity.onCreateOptionsMenu()");
        MenuInflater lMenuInflater = getMenuInflater();
    	lMenuInflater.inflate(R.menu.node_menu, pMenu);
		// Kept so that switchBookmark can later change this item's icon and title.
		mBookmarkMapItem = pMenu.findItem(R.id.bookmark);
        // Without a node, every node-dependent item is hidden. setNode invalidates the menu, so
        // this method runs again once a node arrives.
        if(mNode == null)
        {
        	mBookmarkMapItem.setVisible(false);
			pMenu.findItem(R.id.menu_item_map).setVisible(false);
			pMenu.findItem(R.id.menu_item_street_view).setVisible(false);
			pMenu.findItem(R.id.menu_item_google_maps).setVisible(false);
			pMenu.findItem(R.id.menu_item_navigation).setVisible(false);
        }
        else if(mBookmarkService == null)
        {
        	mBookmarkMapItem.setVisible(false);
        }
        else
        {
        	// pOnlyUI is true, so the icon and title match the stored state without adding or
        	// removing anything.
        	boolean lContains = mBookmarkService.containsNode(mNodeId);
        	switchBookmark(lContains, true);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu pMenu)
    {
    	Log.d("vvv", "NodeActivity.onPrepareOptionsMenu()");
		// Returning false keeps the menu from showing at all until a node is set.
		return mNode != null;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem)
    {
        boolean lResult = true;
        switch (pItem.getItemId())
        {
        	case R.id.menu_item_refresh:
        	{
		        refresh();
        	}
	        break;
            case R.id.bookmark:
            {
                if(mBookmarkService != null)
                {
                    // The toggle is inverted from the current stored state: a bookmarked node is
                    // removed, otherwise it is added.
                    boolean lContains = mBookmarkService.containsNode(mNodeId);
                    switchBookmark(!lContains, false);
                }
            }
            break;
			case R.id.menu_item_map:
			{
                showMap();
			}
			break;
            case R.id.menu_item_street_view:
            {
                // The button listeners are reused here; passing null is fine because they ignore
                // the view.
                mListenerToGoToStreetView.onClick(null);
            }
            break;
            case R.id.menu_item_google_maps:
            {
                mListenerToUseGeo.onClick(null);
            }
            break;
            case R.id.menu_item_navigation:
            {
                mListenerToGoToNavigation.onClick(null);
            }
            break;
            default:
                lResult = super.onOptionsItemSelected(pItem);
                break;
        }
        return lResult;
    }

	@Override
	public boolean onSupportNavigateUp()
	{
		// Up goes back to whichever screen opened this one instead of to a fixed parent.
		onBackPressed();
		return true;
	}

	@Override
    protected void onPause()
	{
		Log.d("vvv", getTaskId()+" NodeActivity.onPause()");
		if(mOsmDataMan != null)
        {
            // Persists the data manager cache whenever the activity leaves the foreground.
            mOsmDataMan.saveCache();
        }
        super.onPause();
    }

	@Override
	protected void onServiceConnected(Class<?> pClass, IBinder pBinder)
	{
		if(pClass.equals(VDataService.class))
		{
			VDataService.VDataBinder lBinder = (VDataService.VDataBinder) pBinder;
			setOsmDataManager(lBinder.getOsmDataMan());
			// A null calendar asks for the node without the refresh time set by refresh().
			requestNode(null);
        }
		else if(pClass.equals(VBookmarkService.class))
        {
            VBookmarkService.VBookmarkBinder lBinder = (VBookmarkService.VBookmarkBinder) pBinder;
            mBookmarkService = lBinder.getService();
	        // Even before any data arrives, updateView can show the copy of the node kept in the
	        // bookmarks.
	        updateView();
        }
	}

	@Override
	protected void onServiceDisconnected(Class<?> pClass)
	{
		if(pClass.equals(VDataService.class))
		{
			setOsmDataManager(null);
		}
		else if(pClass.equals(VBookmarkService.class))
        {
            mBookmarkService = null;
        }
	}

	@Override
	protected void onUnbindService(Class<?> pClass)
	{
		if(pClass.equals(VDataService.class))
		{
			// Unbinding clears the references just as a disconnect does, so no method keeps using
			// a service after it is released.
			setOsmDataManager(null);
		}
		else if(pClass.equals(VBookmarkService.class))
        {
            mBookmarkService = null;
        }
	}

    private void initView()
    {
		// INVISIBLE keeps the layout space while the title shows a placeholder. Tabs stay hidden
		// until updateView counts visible fragments.
		findViewById(R.id.contents).setVisibility(View.INVISIBLE);
	    getSupportActionBar().setTitle("…");
	    LinearLayout lTabs = (LinearLayout) findViewById(R.id.tabs);
	    lTabs.setVisibility(View.GONE);
    }
    
    private void requestNode(Calendar pCalendar)
    {
        if(mOsmDataMan != null)
        {
            // Returns the element at once, which may still be loading; later results reach
            // mNodeListener. The refresh calendar, if any, is passed through.
            VOsmDataManager.LoadedElement lNodeElem = mOsmDataMan.requestNode("OverpassQL", mNodeId, mNodeListener, pCalendar);
            updateNode(lNodeElem);
        }
    }

	private void updateNode(VOsmDataManager.LoadedElement pNodeElem)
	{
		setNode(pNodeElem.getNode());
		setProgressBarIndeterminateVisibility(pNodeElem.isInLoading());
		// The error state is chosen only when loading has finished and still produced no node;
		// while loading, only the progress indicator shows.
		if(mNode == null && !pNodeElem.isInLoading())
        {
            findViewById(R.id.variousTextView).setVisibility(View.VISIBLE);
            findViewById(R.id.contents).setVisibility(View.GONE);
        }
        updateView();
	}
	
	private void updateView()
	{
        if(mNode == null)
        {
            // Fallback: if the data service has no node yet, the bookmarked copy is used so the
            // screen can still render.
            if(mBookmarkService != null)
            {
                if(mBookmarkService.containsNode(mNodeId))
                {
                    setNode(mBookmarkService.getNode(mNodeId));
                }
            }
        }
		if(mNode != null)
        {
            findViewById(R.id.variousTextView).setVisibility(View.GONE);
            findViewById(R.id.contents).setVisibility(View.VISIBLE);

            // Pour mettre à jour le bouton de l'ActionBar (bookmark/remove bookmark).
            supportInvalidateOptionsMenu();

			String lTitle;
            // Title comes from the "name" tag when present, otherwise from the numeric node id.
            if(mNode.keyToValue.containsKey("name"))
            {
                lTitle = mNode.keyToValue.get("name");
            }
            else
            {
                lTitle = String.valueOf(mNode.id);
            }
            getSupportActionBar().setTitle(lTitle);

            int lVisibleFragmentCount = 0;
            for(SpecificViewService.SpecificNodeFragment lFragment : mNameToSpecificFragment.values())
            {
				// setOsmElement is called on every fragment and returns whether that fragment
				// supports this node.
				boolean lShow = lFragment.setOsmElement(mNode, null);
                // Afficher la vue si le mNode est supporté par celle-ci, sinon la cacher.
                View lNodeView = lFragment.getView();
				final View lButton = mNameToTabButton.get(lFragment.getName());
                // A fragment whose view is not yet created (the add transaction is committed
                // asynchronously) is left unchanged and not counted.
                if(lNodeView != null)
                {
					if (lShow)
                	{
		                lNodeView.setVisibility(View.VISIBLE);
		                lButton.setVisibility(View.VISIBLE);
		                if (mCalendarToRefresh != null)
		                {
			                lFragment.refresh(mCalendarToRefresh);
		                }
                        lVisibleFragmentCount++;
	                }
		            else
	                {
		                lNodeView.setVisibility(View.GONE);
		                lButton.setVisibility(View.GONE);
	                }
                }
            }
	        LinearLayout lTabs = (LinearLayout) findViewById(R.id.tabs);
            // Tabs appear only with two or more visible fragments. For example, if only the
            // departure board accepts the node, the count is 1 and the tab row is hidden.
            if(lVisibleFragmentCount > 1)
            {
                lTabs.setVisibility(View.VISIBLE);
            }
            else
            {
                lTabs.setVisibility(View.GONE);
            }
        }
    }
    
    private void setOsmDataManager(VOsmDataManager pOsmDataMan)
    {        
        mOsmDataMan = pOsmDataMan;
    }

    private void addSpecificView(SpecificViewService.SpecificNodeFragment pSpecificFragment)
    {
        // The same name serves as fragment tag, map key and button label, which ties the tab
        // handler to the fragment.
        final String lNodeViewName = pSpecificFragment.getName();
        FragmentTransaction lTransaction = getSupportFragmentManager().beginTransaction();
        // Retirer le fragment déjà présent sous ce nom avant d'ajouter le nouveau.
        Fragment lFragment = getSupportFragmentManager().findFragmentByTag(lNodeViewName);
        // A fragment already registered under this tag, such as one restored by the fragment
        // manager after recreation, is removed in the same transaction so only the new instance
        // remains.
        if(lFragment != null)
        {
	        lTransaction.remove(lFragment);
        }
	        mNameToSpecificFragment.put(lNodeViewName, pSpecificFragment);
	        // Passing the intent extras gives each fragment the NodeId extra as well.
	        pSpecificFragment.setArguments(getIntent().getExtras());
	        lTransaction.add(R.id.contents, pSpecificFragment, lNodeViewName);
	        lTransaction.commit();

        Button lButton = new Button(this);
        lButton.setText(lNodeViewName);
        lButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View pView)
            {
                // Afficher la vue qui correspond à l'onglet qui a été cliqué, et cacher toutes les
                // autres.
	                for(Iterator<SpecificViewService.SpecificNodeFragment> lIt = mNameToSpecificFragment.values().iterator(); lIt.hasNext();)
	                {
		                SpecificViewService.SpecificNodeFragment lSpecificFragment = lIt.next();
		                if(lSpecificFragment.getView() != null)
		                {
			                lSpecificFragment.getView().setVisibility(View.GONE);
		                }
	                }
	                // Resolves the clicked tab through its label, which equals the fragment name
	                // used as the map key.
	                View lNodeView = mNameToSpecificFragment.get(((Button) pView).getText()).getView();
	                if(lNodeView != null)
	                {
		                lNodeView.setVisibility(View.VISIBLE);
	                }
            }
        });
	    LinearLayout lTabs = (LinearLayout) findViewById(R.id.tabs);
	    lTabs.addView(lButton);
        mNameToTabButton.put(lNodeViewName, lButton);
    }

	/**
	 * pAdd true with a node switches to the "remove" look and, unless pOnlyUI is set, stores the
	 * node. pAdd true without a node changes nothing. pAdd false removes by id unless pOnlyUI is
	 * set, then shows the "add" look.
	 */
	private void switchBookmark(boolean pAdd, boolean pOnlyUI)
	{
		if(mBookmarkService != null && mBookmarkMapItem != null)
        {
            if(pAdd)
            {
            	if(mNode != null)
                {
            		if(!pOnlyUI)
            		{
                        mBookmarkService.add(mNode, null);
		            }
                    mBookmarkMapItem.setIcon(R.drawable.bookmarks_32);
                	mBookmarkMapItem.setTitle(R.string.remove_from_bookmarks);
                }
            }
            else
            {
	            if(!pOnlyUI)
	            {
                    mBookmarkService.removeNode(mNodeId);
	            }
            	mBookmarkMapItem.setIcon(R.drawable.bookmarks_unchecked_32);
            	mBookmarkMapItem.setTitle(R.string.add_to_bookmarks);
            }
        }
	}

    public void showMap()
    {
        Intent lIntent = new Intent(this, MapActivity.class);
        // Only the node id is passed; MapActivity uses its own sNodeId key.
        lIntent.putExtra(MapActivity.sNodeId, mNodeId);
        startActivity(lIntent);
    }

	private void refresh()
	{
		// Stamps the current time and requests the node with it; updateView then hands the same
		// calendar to every visible fragment.
		mCalendarToRefresh = Calendar.getInstance();
		requestNode(mCalendarToRefresh);
	}
	
	private void setNode(Node pNode)
	{
		// Every node change invalidates the options menu, so onCreateOptionsMenu rebuilds its
		// items for the new state.
		mNode = pNode;
		supportInvalidateOptionsMenu();
	}
}
