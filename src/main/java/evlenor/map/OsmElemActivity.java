/*
 * Shows one OSM node or way, chosen by an id extra in the launching intent, through a set of
 * fragments that each decide whether they apply to the element, with tab buttons once more than
 * one of them is visible. onCreate reads the ids, registers the fragments and their buttons, and
 * asks for the data and bookmark services to be bound. When the data service connects,
 * requestElement asks its manager for the element, and later changes come back through
 * mElemListener into the same updateElement path. updateElement stores the element with setNode or
 * setWay and calls updateView, which falls back to a bookmarked copy when nothing has loaded yet
 * and then hands the element to every fragment. The menu and the bookmark toggle stay hidden until
 * mOsmElement is set; setNode and setWay invalidate the menu so it is rebuilt.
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
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import evlenor.bookmark.VBookmarkService;
import evlenor.bookmark.VBookmarkService.VBookmarkBinder;
import evlenor.depboard.DepartureBoardFragment;
import evlenor.depboard.R;
import evlenor.map.SpecificViewService.SpecificNodeFragment;
import evlenor.map.VDataService.VDataBinder;
import evlenor.map.VLoadingManager.LoadingInfo;
import evlenor.map.VOsmDataManager.LoadedElement;
import evlenor.map.VOsmDataManager.OnUpdateListener;
import evlenor.map.VOsmDataManager.OutMode;
import evlenor.settings.SettingsActivity;
import evlenor.sncf.SncfDepBoardFragment;
import evlenor.utils.EasyBinderActivity;

/**
 * Display various informations about an OSM element (a node or a way) and it can orientate the user proposing him some applications to use the geo position of the element.
 * 
 * The intent launching this activity needs to specify a node identifier or a way identifier.
 * The element is displayed through some {@link SpecificNodeFragment}.
 * The {@link OsmSpecificFragment}, containing non specific informations about the OSM element, is added when the debug information is enabled.
 * The data of the element is provided by the {@link VDataService} and the {@link VBookmarkService}.
 * 
 * @see OsmSpecificFragment
 * @see SpecificNodeFragment
 */
@SuppressWarnings("deprecation")
public class OsmElemActivity extends EasyBinderActivity{

	/**
	 * Key to indicate the node identifier to display.
	 */
	public static String sNodeId = "NodeId";
	/**
	 * Key to indicate the way identifier to display.
	 */
	public static String sWayId = "WayId";

	/**
	 * Set only through setOsmDataManager; while it is null, requestElement does nothing.
	 */
	private VOsmDataManager mOsmDataMan = null;

	private VBookmarkService mBookmarkService = null;

	/**
	 * Null until a load or a bookmark produces an element; the contents view and all geo and
	 * bookmark menu items depend on it.
	 */
	private OsmElement mOsmElement = null;
	/**
	 * Node map of the displayed way, keyed by node id, used for the geo position and for
	 * bookmarking; setNode resets it to null.
	 */
	private Map<Long, Node> mWayNodes = null;

	/**
	 * Ids come from intent extras, where 0 means absent; when both are set, most methods check the
	 * node first, except isABookmark, which lets the way's answer win.
	 */
	private long mNodeId = 0;
	private long mWayId = 0;

	private MenuItem mBookmarkMapItem = null;

	/**
	 * Both maps share the fragment name as key, so each fragment has exactly one tab button under
	 * the same name.
	 */
	private Map<String, SpecificNodeFragment> mNameToSpecificFragment = new HashMap<String, SpecificNodeFragment>();
	private Map<String, View> mNameToTabButton = new HashMap<String, View>();

	/**
	 * Use to refresh the modules (download new data).
	 */
	Calendar mCalendarToRefresh = null;

	/**
	 * The data manager calls this when an element it is loading changes, which sends later results
	 * through the same path as the first request.
	 */
	private final OnUpdateListener mElemListener = new OnUpdateListener() {
		
		@Override
		public void onUpdate(LoadedElement pElement, int pSource) {
			updateElement(pElement);
		}
	};
	
	/**
	 * The lat/lon pair is placed in a geo URI query; for example 48.85 and 2.35 give
	 * "geo:0,0?q=48.85,2.35". Nothing happens when no position can be computed.
	 */
	private OnClickListener mListenerToUseGeo = new OnClickListener() {

		@Override
		public void onClick(View pView) {
			
			// Get geoloc
			double[] lLatLon = VHelper.GetGeoPosition(mOsmElement, mWayNodes);
			if(lLatLon != null){
				// Start application
				String lUri = "geo:0,0?q="+lLatLon[0]+","+lLatLon[1];
				// ActivityNotFoundException means no installed app handles the URI; a short toast
				// reports it instead of crashing.
				try{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lUri)));
				}
				catch(ActivityNotFoundException pE){
					Toast.makeText(OsmElemActivity.this
								, getResources().getString(
										R.string.can_not_be_lauched)
								, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * Same flow as mListenerToUseGeo, but with the google.streetview scheme and its cbll
	 * parameter.
	 */
	private OnClickListener mListenerToGoToStreetView = new OnClickListener() {

		@Override
		public void onClick(View pView) {
			
			// Get geoloc
			double[] lLatLon = VHelper.GetGeoPosition(mOsmElement, mWayNodes);
			if(lLatLon != null){
				// Start application
				String lUri = "google.streetview:cbll="+lLatLon[0]+","+lLatLon[1];
				try{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lUri)));
				}
				catch(ActivityNotFoundException pE){
					Toast.makeText(OsmElemActivity.this
								, getResources().getString(
										R.string.can_not_be_lauched)
								, Toast.LENGTH_SHORT).show();
				}
			}				
		}
	};

	/**
	 * Same flow again, with the google.navigation scheme and q=lat,lon.
	 */
	private OnClickListener mListenerToGoToNavigation = new OnClickListener() {

		@Override
		public void onClick(View pView) {
			
			// Get geoloc
			double[] lLatLon = VHelper.GetGeoPosition(mOsmElement, mWayNodes);
			if(lLatLon != null){
				// Start application
				String lUri = "google.navigation:q="+lLatLon[0]+","+lLatLon[1];
				try{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lUri)));
				}
				catch(ActivityNotFoundException pE){
					Toast.makeText(OsmElemActivity.this
								, getResources().getString(
										R.string.can_not_be_lauched)
								, Toast.LENGTH_SHORT).show();
				}
			}				
		}
	};
	
	/**
	 * Subtitles from fragments go to the action bar; titles are ignored because updateView sets
	 * the title from the element.
	 */
	private SpecificNodeFragment.Listener mFragmentListener = new SpecificNodeFragment.Listener() {
		
		@Override
		public void onTitleChanged(String pTitle) {}
		@Override
		public void onSubtitleChanged(String pSubtitle) {
			getSupportActionBar().setSubtitle(pSubtitle);
		}
	};
	
	private final OnClickListener mListenerToRefresh = new OnClickListener(){
		@Override
		public void onClick(View pView) {
			refresh();
		}
	};
		
	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		Log.d("vvv",getTaskId() +" OsmElemActivity.onCreate()");
		
		// Android requires window features to be requested before any content is set, so this call
		// must stay ahead of super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);//Needed for setProgressBarIndeterminateVisibility()
		super.onCreate(pSavedInstanceState);
		
		// setContent
		setContentView(R.layout.node);
		
		// Intent
		mNodeId = getIntent().getLongExtra(sNodeId, 0);
		mWayId = getIntent().getLongExtra(sWayId, 0);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Text view allowing to retry the loading
	    View lVariousTextView =  findViewById(R.id.variousTextView);
	    // Stays hidden until a load ends with no element; tapping it calls refresh.
	    lVariousTextView.setVisibility(View.GONE);
		lVariousTextView.setOnClickListener(mListenerToRefresh);
		
		// Specific fragment
		DepartureBoardFragment lDepartureBoard = new DepartureBoardFragment();
		addSpecificView(lDepartureBoard);
		lDepartureBoard.setLitener(mFragmentListener);
		
		SncfDepBoardFragment lSncfDepBoard = new SncfDepBoardFragment();
		addSpecificView(lSncfDepBoard);
		lSncfDepBoard.setLitener(mFragmentListener);		
		
		// The debug fragment gets no listener, so it never changes the subtitle.
		boolean lDebug = SettingsActivity.GetDebugInfoEnable(this);
		if(lDebug){
			OsmSpecificFragment lOsmSpecificView= new OsmSpecificFragment();
			addSpecificView(lOsmSpecificView);
		}
		
		// Hides the contents and the tabs until an element is known.
		initView();

		// These two services drive loading: their connection callbacks below request and display
		// the element.
		addServiceToBind(VDataService.class);
		addServiceToBind(VBookmarkService.class);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) {
		Log.d("vvv", getTaskId() + " OsmElemActivity.onCreateOptionsMenu()");
		
		getMenuInflater().inflate(R.menu.node_menu, pMenu);
		mBookmarkMapItem = pMenu.findItem(R.id.bookmark);
		
		if(mOsmElement == null){//Do not allow to bookmark something not analyzed
			mBookmarkMapItem.setVisible(false);
			pMenu.findItem(R.id.menu_item_map).setVisible(false);
			pMenu.findItem(R.id.menu_item_street_view).setVisible(false);
			pMenu.findItem(R.id.menu_item_google_maps).setVisible(false);
			pMenu.findItem(R.id.menu_item_navigation).setVisible(false);
		}
		else{
			if(mBookmarkService == null){//Do not allow to bookmark something if no information can be saved
				mBookmarkMapItem.setVisible(false);
			}
			else{
				// pOnlyUI is true here, so only the icon and title are set to match the stored
				// state; the bookmark data is not touched.
				boolean lContains = isABookmark();
				switchBookmark(lContains, true);//lIsAdded
			}
		}
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu){
		Log.d("vvv","OsmElemActivity.onPrepareOptionsMenu()");
		// Returning false while there is no element keeps the menu from showing; setNode and
		// setWay invalidate it once one exists.
		return mOsmElement != null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem pItem){
		switch(pItem.getItemId()){
			case R.id.menu_item_refresh:
				refresh();
				return true;
			case R.id.bookmark:
				if(mBookmarkService != null){
					boolean lContains = isABookmark();
					// Inverts the current state with pOnlyUI false, so the service actually adds
					// or removes the element.
					switchBookmark(!lContains, false);//lIsAdded
				}
				return true;
			case R.id.menu_item_map : showMap(); return true;
			// Passing null works because none of these listeners reads its view argument.
			case R.id.menu_item_street_view : mListenerToGoToStreetView.onClick(null); return true;
			case R.id.menu_item_google_maps : mListenerToUseGeo.onClick(null); return true;
			case R.id.menu_item_navigation : mListenerToGoToNavigation.onClick(null); return true;
			default: return super.onOptionsItemSelected(pItem);
		}
	}
	
	@Override
	public boolean onSupportNavigateUp() {//For home button
		// The up button acts like back instead of opening a parent activity.
		onBackPressed();
	    return true;
	}

	@Override
	protected void onPause(){
		Log.d("vvv",getTaskId() +" OsmElemActivity.onPause()");
		super.onPause();
	}
	
	////////////
	// Binder //
	////////////
	
	@Override
	protected void onServiceConnected(Class<?> pClass, IBinder pBinder) {

		if(pClass.equals(VDataService.class)){
			// With the data manager available, the element is requested with a null calendar, so
			// no forced refresh happens.
			VDataBinder lBinder = (VDataBinder) pBinder;
			setOsmDataManager(lBinder.getOsmDataMan());
			requestElement(null);
		}
		else if(pClass.equals(VBookmarkService.class)){
			VBookmarkBinder lBinder = (VBookmarkBinder) pBinder;
			mBookmarkService = lBinder.getService();
			// If nothing has loaded yet, updateView can now fill the view from the bookmarked
			// copy.
			updateView();
		}
	}

	@Override
	protected void onServiceDisconnected(Class<?> pClass) {

		// Disconnect and unbind both drop the references, so no later request or bookmark call
		// reaches a gone service.
		if(pClass.equals(VDataService.class)){
			setOsmDataManager(null);
		}
		else if(pClass.equals(VBookmarkService.class)){
			mBookmarkService = null;
		}
	}

	@Override
	protected void onUnbindService(Class<?> pClass) {

		if(pClass.equals(VDataService.class)){
			setOsmDataManager(null);
		}
		else if(pClass.equals(VBookmarkService.class)){
			mBookmarkService = null;
		}
	}

	//////////
	// View //
	//////////

	private void initView(){
	    findViewById(R.id.contents).setVisibility(View.INVISIBLE);
	    // Placeholder title until updateView sets the element's name or id.
	    getSupportActionBar().setTitle("…");
	    findViewById(R.id.tabs).setVisibility(View.GONE);
	}
	
	//////////
	// Data //
	//////////

	private void requestElement(Calendar pCalendar){
		if(mOsmDataMan != null){
			LoadedElement lLoadedElem = null;
			if(mNodeId != 0){
				// The returned LoadedElement is shown at once through updateElement, so cached
				// data and the loading state appear before mElemListener reports changes.
				lLoadedElem = mOsmDataMan.requestNode("OverpassQL", mNodeId, mElemListener, pCalendar);
			}
			else if(mWayId != 0){
				lLoadedElem = mOsmDataMan.requestWayAndTheirNodes("OverpassQL", mWayId, mElemListener, pCalendar,
						false,
						LoadingInfo.SavingMode.SAVE_AFTER_DOWNLOADING,
						OutMode.BODY);
			}
			
			updateElement(lLoadedElem);
		}
	}
	
	private void updateElement(LoadedElement pLoadedElem){
		// A way's node map is taken from getOsm() when present and left null otherwise.
		if(mNodeId > 0){
			setNode(pLoadedElem.getNode());
		}
		else if(mWayId > 0){
			Map<Long, Node> lWayNodes = null;
			if(pLoadedElem.getOsm() != null){
				lWayNodes = pLoadedElem.getOsm().nodes;
			}
			setWay(pLoadedElem.getWay(), lWayNodes);
		}		
		// The title-bar spinner follows the loading state; it relies on the feature requested in
		// onCreate.
		setProgressBarIndeterminateVisibility(pLoadedElem.isInLoading());

	    // The retry text replaces the contents only once loading has ended with no element;
	    // updateView may still undo this with a bookmarked copy.
	    if(mOsmElement == null && !pLoadedElem.isInLoading()){
	    	findViewById(R.id.variousTextView).setVisibility(View.VISIBLE);
	    	findViewById(R.id.contents).setVisibility(View.GONE);
	    }
		
		updateView();
	}
	
	private void updateView(){
		// The bookmark fallback runs only while nothing has been loaded and the bookmark service
		// is bound.
		if(mOsmElement == null && mBookmarkService != null){
			// Reload from bookmark
			if(mNodeId > 0){
				if(mBookmarkService.containsNode(mNodeId)){
					setNode(mBookmarkService.getNode(mNodeId));
				}
			}
			else if(mWayId > 0){
				if(mBookmarkService.containsWay(mWayId)){
					Way lWay = mBookmarkService.getWay(mWayId);
	   		     	Map<Long, Node> lWayNodes = mBookmarkService.getWayNodes(mWayId);
					setWay(lWay, lWayNodes);
				}
			}
		}
		
		if(mOsmElement != null){
		    findViewById(R.id.variousTextView).setVisibility(View.GONE);
		    findViewById(R.id.contents).setVisibility(View.VISIBLE);
		    supportInvalidateOptionsMenu();//Allow to display correctly menu items
		    String lTitle;
			// Title is the "name" tag if there is one, else the numeric id; an unnamed element
			// with id 123 is titled "123".
			if(mOsmElement.keyToValue.containsKey("name")){
				lTitle = mOsmElement.keyToValue.get("name");
			}
			else{
				lTitle = String.valueOf(mOsmElement.id);
			}
		    getSupportActionBar().setTitle(lTitle);
		    
		    // setOsmElement returns whether the fragment applies to the element. Fragments whose
		    // view is not yet created still receive the element but are neither shown nor counted.
		    int lVisibleFragmentCount = 0;
		    for(SpecificNodeFragment lFragment:mNameToSpecificFragment.values()){
		    	boolean lShow = lFragment.setOsmElement(mOsmElement, mWayNodes);
				View lNodeView =  lFragment.getView();
				View lButton = mNameToTabButton.get(lFragment.getName());
				if(lNodeView != null){
					if(lShow){
						lNodeView.setVisibility(View.VISIBLE);
						lButton.setVisibility(View.VISIBLE);
						
						// mCalendarToRefresh stays set after refresh(), so every later updateView
						// pass asks visible fragments to refresh with it again.
						if(mCalendarToRefresh != null){
							lFragment.refresh(mCalendarToRefresh);
						}
						
						lVisibleFragmentCount++;
					}
					else{
						lNodeView.setVisibility(View.GONE);
						lButton.setVisibility(View.GONE);
					}
				}
			}
		    
		    LinearLayout lTabs = (LinearLayout)findViewById(R.id.tabs);
		    // Tabs appear only when there is a choice; with one visible fragment, for example,
		    // they stay hidden.
		    if(lVisibleFragmentCount > 1){
			    lTabs.setVisibility(View.VISIBLE);		    	
		    }
		    else{
		    	lTabs.setVisibility(View.GONE);		    	
		    }
		}
	}

	/////////////
	// Setters //
	/////////////

	private void setOsmDataManager(VOsmDataManager pOsmDataMan){
		mOsmDataMan = pOsmDataMan;
	}
	
	private void addSpecificView(SpecificNodeFragment pSpecificFragment){

		String lNodeViewName = pSpecificFragment.getName();
		FragmentTransaction lTransaction = getSupportFragmentManager().beginTransaction();
		// A fragment already registered under this tag, for example one restored after the
		// activity is recreated, is removed in the same transaction, so only one fragment is kept
		// per name.
		Fragment lFragment = getSupportFragmentManager().findFragmentByTag(lNodeViewName);//Remove a fragment already registered with this tag
	    if(lFragment != null){
	    	lTransaction.remove(lFragment);
	    }
		mNameToSpecificFragment.put(lNodeViewName, pSpecificFragment);
	    // Each fragment receives the intent extras, including the node or way id, as its
	    // arguments.
	    pSpecificFragment.setArguments(getIntent().getExtras());//Send arguments to the fragment
		lTransaction.add(R.id.contents, pSpecificFragment, lNodeViewName);
		lTransaction.commit();
		
		Button lButton = new Button(this);
		lButton.setText(lNodeViewName);
		// The click hides every fragment view and then shows the one whose name is the button
		// text, so the text must stay equal to the map key.
		lButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View pView) {
				for(Iterator<SpecificNodeFragment> lIt = mNameToSpecificFragment.values().iterator(); lIt.hasNext();){
					SpecificNodeFragment lSpecificFragment = lIt.next();
					if(lSpecificFragment.getView() != null){
						lSpecificFragment.getView().setVisibility(View.GONE);
					}
				}
				View lNodeView =  mNameToSpecificFragment.get(((Button)pView).getText()).getView();
				if(lNodeView != null){
					lNodeView.setVisibility(View.VISIBLE);
				}
			}
		});
		LinearLayout lTabs = (LinearLayout)findViewById(R.id.tabs);
		lTabs.addView(lButton);
		mNameToTabButton.put(lNodeViewName, lButton);
	}
	
	//////////////
	// Bookmark //
	//////////////	

	private boolean isABookmark(){
		// Returns false when no bookmark service is bound.
		boolean lContains = false;

		if(mBookmarkService != null){
			if(mNodeId != 0){
				lContains = mBookmarkService.containsNode(mNodeId);
			}
			if(mWayId != 0){
				lContains = mBookmarkService.containsWay(mWayId);
			}
		}
		return lContains;
	}
	
	/**
	 * 
	 * @param pAdd - true to add the element,  false to remove it
	 * @param pOnlyUI - true if the action is only at UI level, false if it needs to touch the data
	 */
	private void switchBookmark(boolean pAdd, boolean pOnlyUI){
		// The call is ignored before the menu exists or an element is loaded, so no bookmark
		// change happens while either is missing.
		if(mBookmarkService != null
				&& mBookmarkMapItem != null
				&& mOsmElement != null){
			if(pAdd){
				if(!pOnlyUI){
					// For a node mWayNodes is null, so only the element itself is stored.
					mBookmarkService.add(mOsmElement, mWayNodes);
				}
				mBookmarkMapItem.setIcon(R.drawable.bookmarks_32);
				mBookmarkMapItem.setTitle(R.string.remove_from_bookmarks);
			}
			else{
				if(!pOnlyUI){
					mBookmarkService.remove(mOsmElement);
				}
				mBookmarkMapItem.setIcon(R.drawable.bookmarks_unchecked_32);
				mBookmarkMapItem.setTitle(R.string.add_to_bookmarks);
			}
		}
	}
	
	///////////
	// Other //
	///////////
	
	public void showMap(){
		// Only a positive id is passed, node first; with neither, MapActivity starts without an
		// element id.
		Intent lIntent = new Intent(this, MapActivity.class);
		if(mNodeId > 0){
			lIntent.putExtra(MapActivity.sNodeId, mNodeId);
		}
		else if(mWayId > 0){
			lIntent.putExtra(MapActivity.sWayId, mWayId);
		}
		startActivity(lIntent);				
	}
	
	private void refresh(){
		// Ask change
		mCalendarToRefresh = Calendar.getInstance();
		requestElement(mCalendarToRefresh);
	}
	
	private void setNode(Node pNode) {
		// Clearing mWayNodes keeps a node from carrying a stale way node map into geo lookups or
		// bookmarks.
		mOsmElement = pNode;
		mWayNodes = null;
		supportInvalidateOptionsMenu();//Needed to display correctly the menu item
	}

	private void setWay(Way pWay, Map<Long, Node> pWayNodes) {
		mOsmElement = pWay;
		mWayNodes = pWayNodes;
		supportInvalidateOptionsMenu();//Needed to display correctly the menu item
	}
	
}
