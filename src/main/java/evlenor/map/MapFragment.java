/*
 * Hosts a map screen inside a drawer activity: a map view with three overlays for transit data,
 * the user's location and a scale. It restores the map's center, zoom and chosen map from a
 * private preferences file when the view is created, and saves them again on pause. Location
 * updates are requested in onResume and removed in onPause. Services bound from onCreateView
 * deliver a bookmark service and an OSM data manager. The data manager drives the balloon, the
 * overlay and any pending jump to a node or way. User map actions are kept in a short buffer,
 * which is checked when settings is opened and can toggle whether debug settings are shown.
 */
package evlenor.map;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import evlenor.bookmark.VBookmarkService;
import evlenor.depboard.DepartureBoardFragment;
import evlenor.depboard.R;
import evlenor.depboard.VDepBoardActivity;
import evlenor.settings.SettingsActivity;
import evlenor.sncf.SncfDepBoardFragment;
import evlenor.utils.FineProgressBar;

/**
 * Most fields that hold views or overlays are set in onCreateView and set back to null in
 * onDestroyView, so callbacks check them for null before use.
 */
@SuppressLint("DefaultLocale")
public class MapFragment extends VDepBoardActivity.DrawerFragment
{
	/**
	 * Set and cleared only by the service binding callbacks below, and passed on to the data
	 * overlay whenever it exists.
	 */
	private VBookmarkService mBookmarkService  = null;
	/**
	 * Stays null until VDataService connects. While it is null, goToNode and goToWay only record
	 * the requested id.
	 */
	private VOsmDataManager  mOsmDataMan       = null;
	private VMapView         mMapView          = null;
	/**
	 * Info view inside the map view. Its tag holds the element that was shown, and mBallonListener
	 * reads that tag to open the element's details.
	 */
	private View             mBalloon          = null;	
	private Menu             mMenu             = null;
	/**
	 * Kept so that onCreateView can apply a margin that was set before the view existed.
	 */
	private int              mOverlayMarginTop = 0;
	
	private VTlseDataOverlay     mOverlay         = null;
	private VMyLocationOverlay   mLocationOverlay = null;
	private MapScaleOverlay      mMapScaleOverlay = null;
	
	/**
	 * Only the fine listener is registered, in onResume, and removed, in onPause.
	 */
	private LocationListener mLocationListenerCoarse = new VMLocationListener();
	private LocationListener mLocationListenerFine   = new VMLocationListener();
	/**
	 * Becomes true in onResume once any fine-accuracy provider exists, enabled or not. The
	 * location button uses it to choose which toast to show.
	 */
	private boolean mLocationRequested = false;
	
	/**
	 * Pending navigation targets. Zero means nothing is pending, and a nonzero id is kept until
	 * its element has loaded and the map has moved to it.
	 */
	private long        mCurrentNodeId   = 0;
	private long        mCurrentWayId    = 0;
	
	/**
	 * Sliding window of the last nine user action codes: 0 means the map was moved, 1 zoom out, 2
	 * zoom in and 3 a click on the location button.
	 */
	private Vector<Integer> mMagicBuffer = new Vector<Integer>();

	///////////////////////////////////////////////////////////////////////////
	
	private VOsmDataManager.OnUpdateListener mListenerToGoToNode = new VOsmDataManager.OnUpdateListener() {
		@Override
		public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource) {
			// Called when the requested node arrives. It retries with the id still pending, and
			// does nothing if that id has already been reset to 0.
			goToNode(mCurrentNodeId);
		}
	};
	
	private VOsmDataManager.OnUpdateListener mListenerToGoToWay = new VOsmDataManager.OnUpdateListener() {
		@Override
		public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource) {
			goToWay(mCurrentWayId);
		}
	};
	
	/**
	 * Ignores the update; requests made with it only ask the data manager to load the tapped
	 * element.
	 */
	private final VOsmDataManager.OnUpdateListener mElementListener = new VOsmDataManager.OnUpdateListener() {
		@Override
		public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource) {
			// Do nothing
		}
	};
	
	private VTlseDataOverlay.OnEventListener mOnOverlayEventListener = new VTlseDataOverlay.OnEventListener() {
		@Override
		public boolean onTap(OsmElement pElement, Map<Long, Node> pNodes) {			
			// The balloon is updated even for a null element, but true is returned only when an
			// element was actually tapped.
			boolean lReturnValue = false;
			
			// 1) Compute geo position
			double[] lLatLon = VHelper.GetGeoPosition(pElement, pNodes);
			
			// 2) Update Balloon
			VHelper.UpdateBalloon(mBalloon, pElement, lLatLon, mMapView);			

			// 3) return value
			if (pElement != null) {
				lReturnValue = true;
				
				if (mOsmDataMan != null) {					
					if (pElement instanceof Node) {						
						// Requests the tapped node from the data manager. The result is discarded
						// by mElementListener.
						mOsmDataMan.requestNode("OverpassQL", Long.valueOf(pElement.id), mElementListener);
					} else if (pElement instanceof  Way) {
						// For a way, its nodes are requested too, saved after downloading, with
						// BODY output.
						mOsmDataMan.requestWayAndTheirNodes("OverpassQL", pElement.id, mElementListener, null, false, VLoadingManager.LoadingInfo.SavingMode.SAVE_AFTER_DOWNLOADING, VOsmDataManager.OutMode.BODY);
					}
				}			
			}
						
			return lReturnValue;
		}

		@Override
		public void onZoomLevelTooLow() {
			// A null element and null position are passed so the balloon no longer shows an
			// element while data is hidden at this zoom.
			VHelper.UpdateBalloon(mBalloon, null, null, mMapView);
		}

		@Override
		public void onLoadingValueChanged(int pCurrentValue, int pMaxValue) {
			// Update progress bar
			View lView = MapFragment.this.getView();
			if (lView != null) {
				FineProgressBar lFineProgressBar = (FineProgressBar)lView.findViewById(R.id.overlayProgressBar);
				// Both values are shifted by one, so pMaxValue 0 gives a max of 1. For example,
				// current 2 of 5 shows 3/6 and visible; current 5 of 5 shows 6/6 and hides the
				// bar.
				lFineProgressBar.setMax(pMaxValue+1);
				lFineProgressBar.setValue(pCurrentValue+1);
				if (pCurrentValue < pMaxValue) {
					lFineProgressBar.setVisibility(View.VISIBLE);
				} else {
					lFineProgressBar.setVisibility(View.INVISIBLE);
				}
			}
		}
	};
	
	private VMapView.OnEventListener mMapViewListener = new VMapView.OnEventListener() {
		@Override
		public void onMapMoveByUser() {
			// Uncheck location
			View lView = MapFragment.this.getView();
			if (lView != null) {
				CheckBox lCheckBox = (CheckBox)lView.findViewById(R.id.checkboxLocation);
				// A drag by the user ends follow-my-location mode by unchecking the box, and
				// records action 0.
				lCheckBox.setChecked(false);
				addMagicAction(0);
			}			
		}

		@Override
		public void onMapZoomByUser(boolean pZoomIn) {
			// Zoom in is recorded as 2 and zoom out as 1; checkMagicCombinaison relies on these
			// codes.
			if (pZoomIn) {
				addMagicAction(2);
			} else{
				addMagicAction(1);
			}			
		}

		@Override
		public void onLoadingValueChanged(int pCurrentValue, int pMaxValue) {
			// Update progress bar
			View lView = MapFragment.this.getView();
			if (lView != null) {
				FineProgressBar lFineProgressBar = (FineProgressBar)lView.findViewById(R.id.mapProgressBar);
				// Same offset-by-one scheme as the overlay bar, applied to the map loading bar.
				lFineProgressBar.setMax(pMaxValue+1);
				lFineProgressBar.setValue(pCurrentValue+1);
				if (pCurrentValue < pMaxValue) {
					lFineProgressBar.setVisibility(View.VISIBLE);
				} else {
					lFineProgressBar.setVisibility(View.INVISIBLE);
				}
			}			
		}		
	};
	
	private View.OnClickListener mListenerToGoToLocation = new View.OnClickListener() {		
		@Override
		public void onClick(View pView) {			
			View lView = MapFragment.this.getView();
			if (lView != null) {
				// Recorded on every click, before any check, so it always counts toward the magic
				// sequence.
				addMagicAction(3);
				// No fine provider was found in onResume, so no fix can be expected.
				if (mLocationRequested == false) {
					Toast.makeText(MapFragment.this.getActivity(), R.string.no_location, Toast.LENGTH_SHORT).show();					
				}

				CheckBox lCheckBox = (CheckBox)lView.findViewById(R.id.checkboxLocation);
				
				// The click has already toggled the box, so isChecked is its new state. The dialog
				// appears only when follow mode is being turned on while GPS is off.
				if (lCheckBox.isChecked() && gpsIsDisable()) {
					AlertDialog.Builder lBuilder = new AlertDialog.Builder(MapFragment.this.getActivity());
					lBuilder.setTitle(R.string.location_disable);
					lBuilder.setMessage(R.string.you_can_activate);
					
					lBuilder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
					    	// Opens the system location source settings so the user can enable
					    	// GPS.
					    	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					    	startActivity(intent);
						}
					});
					
					// Cancel and back both simply close the dialog.
					lBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					
					lBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {						
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
					
					AlertDialog lDialog = lBuilder.create();
					lDialog.show();
				}
				
				// Reads the last fix held by the overlay, set either from the last known location
				// in onResume or by VMLocationListener.
				Location lLocation = mLocationOverlay.getLocation();
				
				if (lLocation == null) {
					// Without a fix, the box is unchecked so follow mode does not stay on. The
					// waiting toast appears only when updates were requested and GPS is on.
					lCheckBox.setChecked(false);
					// Tell the user to wait only if GPS is enabled
					if (mLocationRequested && gpsIsDisable() == false) {
						Toast.makeText(MapFragment.this.getActivity(), R.string.waiting_location, Toast.LENGTH_SHORT).show();
					}
				} else {				
					// Centers now; later fixes keep centering the map while the box stays checked.
					goToMyLocation(lLocation);
				}
			}
		}
	};

	private View.OnClickListener mZoomLevelToLowListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			Toast.makeText(MapFragment.this.getActivity(), R.string.zoomToDisplayStops, Toast.LENGTH_SHORT).show();
		}
	};
	
	private View.OnClickListener mBallonListener = new View.OnClickListener() {
		@Override
		public void onClick(View pView) {
			// The balloon's tag holds the element it currently shows; a null tag does nothing.
			OsmElement lElement = (OsmElement)pView.getTag();
			
			if (lElement != null) {
				Intent lIntent = new Intent(MapFragment.this.getActivity(), OsmElemActivity.class);
				// A node passes its id as a node extra and a way as a way extra; any other element
				// type starts the activity with no id.
				if (lElement instanceof Node) {
					lIntent.putExtra(OsmElemActivity.sNodeId, lElement.id);
				} else if (lElement instanceof  Way) {
					lIntent.putExtra(OsmElemActivity.sWayId, lElement.id);					
				}
				MapFragment.this.startActivity(lIntent);
			}
		}
	};

    private MenuItem.OnMenuItemClickListener mListenerToChangeMap = new MenuItem.OnMenuItemClickListener() {        
        @Override
        public boolean onMenuItemClick(MenuItem pItem) {
            boolean lReturnValue = false;
            
            if (mMapView != null) {
                // The item title is the map name, because PrepareMapListMenu uses names as titles
                // and gives every item the same id.
                mMapView.setCurrentMapByName((String)pItem.getTitle());
                UpdateAboutMapItem(mMenu, mMapView);
                lReturnValue = true;
            }
            
            return lReturnValue;
        }
    };
    
    private MenuItem.OnMenuItemClickListener mListenerToPrepareMapList = new MenuItem.OnMenuItemClickListener() {
        
        @Override
        public boolean onMenuItemClick(MenuItem pItem) {
            boolean lReturnValue = false;
            
            if (mMapView != null) {
                // The submenu is rebuilt on every click, so its checked entry always matches the
                // current map.
                PrepareMapListMenu(pItem, mMapView, mListenerToChangeMap);
                lReturnValue = true;
            }
            return lReturnValue;
        }
    };
    
    /**
     * Shows the current map's HTML info in a dialog titled with the map name. LinkMovementMethod
     * makes links in the text clickable. A null map view does nothing.
     */
    public static void ShowAboutMap(VMapView pMapView, final Context pContext) {
        if (pMapView != null) {
            final String lCurrentMapName = pMapView.getCurrentMapName();            
            String       lMapInfo        = pMapView.getAboutMap(lCurrentMapName);
            
            final Dialog lDialog = new Dialog(pContext);            
    	    lDialog.setContentView(R.layout.about_map);
    	    TextView lTextView = (TextView)lDialog.findViewById(R.id.textViewContent);
    	    lTextView.setMovementMethod(LinkMovementMethod.getInstance());
    	    lTextView.setText(Html.fromHtml(lMapInfo));
    	    
    	    Button lButton = (Button)lDialog.findViewById(R.id.buttonOk);
    	    
    	    lButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					lDialog.dismiss();
				}
			});
    	    
    	    lDialog.setTitle(lCurrentMapName);
    	    lDialog.show();           
        }
    }
    
    public static void UpdateAboutMapItem(Menu pMenu, VMapView pMapView) {
        if (pMenu != null && pMapView != null) {
            // The about item's title shows the current map name, and selecting it opens
            // ShowAboutMap.
            pMenu.findItem(R.id.menu_item_about_map).setTitle(pMapView.getCurrentMapName());
        }     
    }
    
    public static void PrepareMapListMenu(MenuItem pMapListItem, VMapView pMapView, MenuItem.OnMenuItemClickListener pListener) {
        if (pMapListItem != null && pMapView != null) {
            Menu lMapListMenu = pMapListItem.getSubMenu();
            // Cleared first so that repeated opens do not add duplicate entries.
            lMapListMenu.clear();
            Set<String> lMapNames = pMapView.getAvailableMapNames();
            
            Iterator<String> lIt = lMapNames.iterator();
            int lGoupId = 0;
            while (lIt.hasNext()) {
                String lMapName = lIt.next();
                // All items share group 0 and id 0, so only the title tells them apart.
                MenuItem lItem = lMapListMenu.add(lGoupId,  0,  0,  lMapName);
                lItem.setOnMenuItemClickListener(pListener);
                
                if (pMapView.getCurrentMapName().equals(lMapName)) {
                    lItem.setChecked(true);
                }
            }
            
            // An exclusive checkable group shows as single-choice, so only the current map appears
            // checked.
            lMapListMenu.setGroupCheckable(lGoupId, true, true);
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
	public interface ElementFilter {
		/**
		 * Filter for OSM elements: a validity test, colors for elements inside and outside the
		 * filter, and an operator filter string.
		 */
		int  getInColor();
		int  getOutColor();
		boolean elementIsValid(OsmElement pElement);
		String getOsmOperatorFilter();
	}
	
	public interface NodeFilter {
		/**
		 * Node-only counterpart of ElementFilter.
		 */
		int  getInColor();
		int  getOutColor();
		boolean nodeIsValid(Node pNode);
		String getOsmOperatorFilter();
	}
	
	///////////////////////////////////////////////////////////////////////////
	public static SharedPreferences GetSharedPreferences(Context pContex) {
        // Private preferences file read in onCreateView and written in onPause.
        final String PREF_FILE_NAME = "map";
   	    return pContex.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem pItem) {
		// Handled items return true; everything else is passed to the superclass.
		boolean lReturnValue = true;
		
		switch (pItem.getItemId()) {
		case R.id.menu_item_refresh:
			refresh();
			break;
			
		case R.id.menu_item_about_map:
			ShowAboutMap(mMapView, getActivity());
			break;
		
		case R.id.menu_item_settings:
			// The sequence is checked before settings opens, so a toggle is already stored when
			// the settings screen starts.
			checkMagicCombinaison();
		   	Intent lIntent = new Intent(getActivity(), SettingsActivity.class);
		   	startActivity(lIntent);
			break;
			
		default:
			lReturnValue = super.onOptionsItemSelected(pItem);
			break;
		}
		
		return lReturnValue;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu pMenu, MenuInflater pMenuInflater) {
		Log.d("vvv", "MapFragment.onCreateOptionsMenu()");

		pMenuInflater.inflate(R.menu.main_option_menu, pMenu);

		// Kept so mListenerToChangeMap can later update the about item's title.
		mMenu = pMenu;

		// Set listener on maplist menu item
		MenuItem lItem = pMenu.findItem(R.id.map_list);
		lItem.setOnMenuItemClickListener(mListenerToPrepareMapList);
		lItem.setVisible(true);

		// Update about_map menu item
		pMenu.findItem(R.id.menu_item_about_map).setVisible(true);
		// The menu may be created before the map view exists; UpdateAboutMapItem does nothing
		// while mMapView is null.
		UpdateAboutMapItem(pMenu, mMapView);
	} 
	
	@Override
	public void onPrepareOptionsMenu(Menu pMenu) {
		Log.d("vvv", "MapFragment.onPrepareOptionsMenu()");		
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	public void showSelectedDataInfoView(View pView) {
		// The view's tag is expected to hold a Node, or null.
		Node lNode = (Node)pView.getTag();
		
		if (lNode != null) {
			Intent lIntent = new Intent(getActivity(), OsmElemActivity.class);
			lIntent.putExtra(OsmElemActivity.sNodeId, lNode.id);
			startActivity(lIntent);
		}		
	}

	public void zoomLevelToLow(View pView) {
		Toast.makeText(getActivity(), "Zoomer pour afficher les arr\u00eats.", Toast.LENGTH_SHORT).show();
	}
	private void goToMyLocation(Location pLocation) {
		// Go to center on my location
		if (mMapView != null) {
			// Only the center moves; the zoom level is unchanged.
			double[] lLatLon = {pLocation.getLatitude(), pLocation.getLongitude()};
			mMapView.moveTo(lLatLon);					
		}		
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Override methods from Fragment
	/////////////////////////////////////////////////////////////////////////////

	@Override
	public void onConfigurationChanged(Configuration pNewConfig) {
		super.onConfigurationChanged(pNewConfig);
	}
	
	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
			Bundle pSavedInstanceState) {		
		Log.d("vvv", this + "onCreateView()");		
		// Not attached to the container, because the fragment returns the view itself.
		View lView = pInflater.inflate(R.layout.map, pContainer, false);
		
		// Binding results arrive later in onServiceConnected, which fills mBookmarkService and
		// mOsmDataMan.
		addServiceToBind(VBookmarkService.class);
		addServiceToBind(VDataService.class);
		
		// Retrieve map view
		mMapView = (VMapView)lView.findViewById(R.id.map_view);
		mBalloon = mMapView.findViewById(R.id.balloon);		
		mBalloon.setOnClickListener(mBallonListener);

		if (mMapView != null) {
			mLocationOverlay = new VMyLocationOverlay(getActivity());
			mMapView.getOverlays().add(mLocationOverlay);

			// Bounding box from resources
			float lLonLeft = VHelper.GetFloat(getResources(), R.string.bbox_lon_left);
			float lLonRight = VHelper
					.GetFloat(getResources(), R.string.bbox_lon_right);
			float lLatBottom = VHelper.GetFloat(getResources(),
					R.string.bbox_lat_bottom);
			float lLatTop = VHelper.GetFloat(getResources(),
					R.string.bbox_lat_top);
			// Initial bounds from resources; onResume replaces them according to the restrict-map
			// setting.
			mMapView.setBBox(lLonLeft, lLatBottom, lLonRight, lLatTop);

			mMapView.setOnEventListener(mMapViewListener);
		}		
		
		// Add Overlay to map
		int lDataZoomLevel = getActivity().getResources().getInteger(R.integer.dataZoomLevel);
		int lMinLevelToShowNode = getActivity().getResources().getInteger(R.integer.minLevelToShowNode);
		
		mOverlay = new VTlseDataOverlay(getActivity());
		mMapView.getOverlays().add(mOverlay);
		mOverlay.setOnEventListener(mOnOverlayEventListener);	        

		mMapScaleOverlay = new MapScaleOverlay(getActivity());
		mMapView.getOverlays().add(mMapScaleOverlay);
		
		LineView lLineView = (LineView)lView.findViewById(R.id.lineView);
		mOverlay.setLineView(lLineView);
		
		// Setup zoom level and filters for overlay
		View lZoomLevelTooLow = lView.findViewById(R.id.imageViewLevelTooLow);
		lZoomLevelTooLow.setOnClickListener(mZoomLevelToLowListener);
		lZoomLevelTooLow.setVisibility(View.GONE);
		mOverlay.setZoomLevelTooLowView(lZoomLevelTooLow);
		mOverlay.setDataZoomLevel(lDataZoomLevel);
		mOverlay.setMinLevelToShowNode(lMinLevelToShowNode);
		// The overlay receives the filters from both departure board fragments.
		mOverlay.addNodeFilter(DepartureBoardFragment.GetElementFilter());
		mOverlay.addNodeFilter(SncfDepBoardFragment.GetElementFilter());
		

	    View     lCheckBox          = lView.findViewById(R.id.checkboxLocation);
	    lCheckBox.setOnClickListener(mListenerToGoToLocation);
	    
	    View     lMapProgressBar = lView.findViewById(R.id.mapProgressBar);
	    // Both bars start hidden until a loading callback reports progress.
	    lMapProgressBar.setVisibility(View.INVISIBLE);
	    View     lOverlayProgressBar = lView.findViewById(R.id.overlayProgressBar);
	    lOverlayProgressBar.setVisibility(View.INVISIBLE);
	       
       /////////////////////////////
        // Load preferences
	    // --------------------------------
		double lCurrentCentralLatLon[] = {0.0f, 0.0f};        
        SharedPreferences lSettings = GetSharedPreferences(getActivity());
       	
        // Check settings id
       	int lSettingsVersion = lSettings.getInt("version", 1);

       	switch (lSettingsVersion) {
       	case 1:
       		
       		break;
       		
       	case 2: 
       		break;

		default:
			String lMsg = String.format("MapFragment.onCreateView(), Unknown settings version \"%d\".", lSettingsVersion);
			Log.e("vvv", lMsg);
       	}
       	
        // Stored as floats. The literal defaults apply when the file has no saved value, for
        // example on first run.
        lCurrentCentralLatLon[0] = lSettings.getFloat("CentralLatLon_Lat", 43.605762F);
        lCurrentCentralLatLon[1] = lSettings.getFloat("CentralLatLon_Lon", 1.448708F);
        double lCurrentZoomLevel = lSettings.getFloat("ZoomLevel", 18);
        String lCurrentMapName = lSettings.getString("MapName", "Transport Map");
        
        // --------------------------------
        if (mMapView != null) {
            // Center, map and zoom are applied in this order.
            mMapView.setCurrentCentralLatLon(lCurrentCentralLatLon);
            mMapView.setCurrentMapByName(lCurrentMapName);
            mMapView.setZoomLevel(lCurrentZoomLevel);
        }
        
        // ---------------------------------
        // Set the top margin of overlay view
        // ---------------------------------
        setOverlayMarginTop(mOverlayMarginTop, lView);
		// ---------------------------------
		
		return lView;
	}

	@Override
	public void onResume() {
		Log.d("vvv", this + "onResume()");
		super.onResume();
		
		if (mMapView != null) {
			LocationManager lLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
			
			// Logs each provider's enabled state; nothing else uses this loop.
			List<String> lProviders = lLocationManager.getProviders(false);
			Iterator<String> lIt = lProviders.iterator();
			
			while (lIt.hasNext()) {
				String lProvider = lIt.next();
				boolean lIsEnabled = lLocationManager.isProviderEnabled(lProvider);
				Log.v("vvv", lProvider + " " + lIsEnabled);				
			}
			
			Criteria lCriteriaCoarse = new Criteria();
			lCriteriaCoarse.setAccuracy(Criteria.ACCURACY_COARSE);
			Criteria lCriteriaFine = new Criteria();
			lCriteriaFine.setAccuracy(Criteria.ACCURACY_FINE);
			
			// With enabledOnly true, only an enabled fine provider is used. Its last known fix,
			// which may be null, is shown at once.
			String lBestProvider = lLocationManager.getBestProvider(lCriteriaFine, true);

			if (lBestProvider != null) {
				Location lLocation = lLocationManager.getLastKnownLocation(lBestProvider);
				mLocationOverlay.setLocation(lLocation);
				mMapView.invalidate();
			}
			
			lBestProvider = lLocationManager.getBestProvider(lCriteriaCoarse, false);
			
			// With enabledOnly false, a fine provider is found even if it is disabled. Updates are
			// requested every 1000 ms with no minimum distance.
			String bestAvailableFineProvider = lLocationManager.getBestProvider(lCriteriaFine, false);
			if (bestAvailableFineProvider != null) {
				mLocationRequested = true;
				
				lLocationManager.requestLocationUpdates(bestAvailableFineProvider, 1000, 0, mLocationListenerFine);
			}
			
			// Update debug info
            boolean lDebug = SettingsActivity.GetDebugInfoEnable(getActivity());
            // Settings may have changed while paused, so debug, bounds and stretch are reapplied
            // on each resume.
            mMapView.setDebug(lDebug);

            // Update bbox
            boolean lRestrictMapEnable = SettingsActivity.GetRestrictMapEnable(getActivity());
            
            if (lRestrictMapEnable) {
	            // Bounding box from resources
				float lLonLeft = VHelper.GetFloat(getResources(),
						R.string.bbox_lon_left);
				float lLonRight = VHelper
						.GetFloat(getResources(), R.string.bbox_lon_right);
				float lLatBottom = VHelper.GetFloat(getResources(),
						R.string.bbox_lat_bottom);
				float lLatTop = VHelper.GetFloat(getResources(),
						R.string.bbox_lat_top);
				mMapView.setBBox(lLonLeft, lLatBottom, lLonRight, lLatTop);
            } else {
            	// Without the restriction, the bounds cover the whole world, from -180 to 180
            	// longitude and -90 to 90 latitude.
            	mMapView.setBBox(-180, -90, 180, 90);
            }
            
            // Update stretch level
            double lStretch = SettingsActivity.GetMapStretch(getActivity());
            mMapView.setStretch(lStretch);
		}
	}
	
	@Override
	public void onPause() {		
       	Log.d("vvv", this + "onPause()");
       	
       	LocationManager lLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Stops the updates started in onResume, so no fixes arrive while paused.
		lLocationManager.removeUpdates(mLocationListenerFine);
		
		if (mMapView != null) {
            /////////////////////////////////////////////
            // Save variable state
            /////////////////////////////////////////////
            // --------------------------------------
	        SharedPreferences lSettings = GetSharedPreferences(getActivity());        
	        SharedPreferences.Editor lEditor = lSettings.edit();
	        // Version 2 is written, which onCreateView accepts.
	        lEditor.putInt("version", 2);
	        // Preferences only store floats, so the double coordinates and zoom are narrowed
	        // before saving.
	        lEditor.putFloat("CentralLatLon_Lat", (float)mMapView.getCurrentCentralLatLon()[0]);
	        lEditor.putFloat("CentralLatLon_Lon", (float)mMapView.getCurrentCentralLatLon()[1]);
	        lEditor.putFloat("ZoomLevel", (float)mMapView.getZoomLevel());
	        lEditor.putString("MapName", mMapView.getCurrentMapName());
	        // commit writes synchronously before the pause completes.
	        lEditor.commit();
	        // --------------------------------------
		}
		
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		Log.d("vvv", this + "onDestroyView()");
								
		// Release overlay
		if (mOverlay != null) {
			if (mMapView != null) {
				mMapView.getOverlays().remove(mOverlay);
			}
			mOverlay.finalize();
			mOverlay = null;
		}		
		
		// Release overlay
		if (mLocationOverlay != null) {
			if (mMapView != null) {
				mMapView.getOverlays().remove(mLocationOverlay);
			}
			mLocationOverlay.finalize();
			mLocationOverlay = null;
		}

		// Release overlay
		if (mMapScaleOverlay != null) {
			if (mMapView != null) {
				mMapView.getOverlays().remove(mMapScaleOverlay);
			}
			mMapScaleOverlay.finalize();
			mMapScaleOverlay = null;
		}		
						
		// Cleared so that listeners which check mMapView or mMenu stop acting after the view is
		// gone.
		mMapView  = null;
		mBalloon  = null;
		mMenu     = null;
		
		super.onDestroyView();
	}

	@Override
	public void setOverlayMarginTop(int pMarginTop) {
		// Without a current view, the margin is only stored until onCreateView applies it.
		setOverlayMarginTop(pMarginTop, getView());
	}
	
	/////////////////////////////////////////////////////////////////////////////
	
	public void goToNode(long pNodeId) {
		// Stores the id first, so a call made before the data manager connects is replayed by
		// onServiceConnected. An id of 0 does nothing.
		mCurrentNodeId = pNodeId;
		
		if (mCurrentNodeId != 0 && mOsmDataMan != null) {
			VOsmDataManager.LoadedElement lNodeElem = mOsmDataMan.requestNode("OverpassQL", Long.valueOf(pNodeId), mListenerToGoToNode);
			// If the node is already loaded, the map moves now and the pending id is cleared.
			// Otherwise mListenerToGoToNode retries once data arrives.
			Node lNode = lNodeElem.getNode();
			if (lNode != null) {
				goTo(lNode, null);
				mCurrentNodeId = 0;
			}
		}
	}
	
	public void goToWay(long pWayId) {
		mCurrentWayId = pWayId;
		
		if (mCurrentWayId != 0 && mOsmDataMan != null) {
			// Same flow as goToNode, but the way's nodes are needed to work out its position.
			VOsmDataManager.LoadedElement lElem = mOsmDataMan.requestWayAndTheirNodes("OverpassQL", pWayId, mListenerToGoToWay, null, false, VLoadingManager.LoadingInfo.SavingMode.SAVE_AFTER_DOWNLOADING, VOsmDataManager.OutMode.BODY);
			Way lWay = lElem.getWay();
			if (lWay != null) {
				// The node map of the loaded data is passed so GetGeoPosition can resolve the
				// way's node positions.
				goTo(lWay, lElem.getOsm().nodes);
				mCurrentWayId = 0;
			}
		}		
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Internal classes definition
	/////////////////////////////////////////////////////////////////////////////
	private class VMLocationListener implements LocationListener {

		/**
		 * Stores each fix in the overlay, follows it when the box is checked, and redraws the map.
		 */
		@Override
		public void onLocationChanged(Location pLocation) {
			if (mMapView != null) {
				View lView = getView();
				if (lView != null) {
					mLocationOverlay.setLocation(pLocation);
					
					CheckBox lCheckBox = (CheckBox)lView.findViewById(R.id.checkboxLocation);
					if (lCheckBox.isChecked() && pLocation != null) {
						goToMyLocation(pLocation);
					}
										
					mMapView.invalidate();
				}
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Any status change unregisters this listener, so no more fixes arrive until the next
			// onResume.
			FragmentActivity lActivity = getActivity();
			// Unregister on provider status change
			if (lActivity != null) {
				LocationManager lLocationManager = (LocationManager)MapFragment.this.getActivity().getSystemService(Context.LOCATION_SERVICE);
				lLocationManager.removeUpdates(this);
				Log.d("vvv", "MapFragment.onStatusChanged() " + provider);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
		
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// Service binding callbacks
	/////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onServiceConnected(Class<?> pClass, IBinder pBinder) {
		// Dispatches on the service class. Each service is handed to the overlay if it already
		// exists.
		if (pClass.equals(VBookmarkService.class)) {
			VBookmarkService.VBookmarkBinder lBinder = (VBookmarkService.VBookmarkBinder)pBinder;
			mBookmarkService = lBinder.getService();
			if (mOverlay != null) {
				mOverlay.setBookmarkService(mBookmarkService);
			}
		} else if (pClass.equals(VDataService.class)) {
			VDataService.VDataBinder lBinder = (VDataService.VDataBinder)pBinder;
			mOsmDataMan = lBinder.getOsmDataMan();
			if (mOverlay != null) {
				mOverlay.setOsmDataManager(mOsmDataMan);
			}
			// Replays navigation requested before the data manager was available.
			goToNode(mCurrentNodeId);
			goToWay(mCurrentWayId);
		}

		
	}

	@Override
	protected void onServiceDisconnected(Class<?> pClass) {
		// Disconnect and unbind clear the same references, so the overlay stops using a service
		// that is gone.
		if (pClass.equals(VBookmarkService.class)) {
			mBookmarkService = null;
			if (mOverlay != null) {
				mOverlay.setBookmarkService(null);
			}
		} else if (pClass.equals(VDataService.class)) {
			mOsmDataMan = null;
			if (mOverlay != null) {
				mOverlay.setOsmDataManager(null);
			}
		}
	}

	@Override
	protected void onUnbindService(Class<?> pClass) {
		// Same cleanup as onServiceDisconnected, run when this fragment unbinds.
		if (pClass.equals(VBookmarkService.class)) {
			mBookmarkService = null;
			if (mOverlay != null) {
				mOverlay.setBookmarkService(null);
			}
		} else if (pClass.equals(VDataService.class)) {
			mOsmDataMan = null;
			if (mOverlay != null) {
				mOverlay.setOsmDataManager(null);
			}
		}		
	}

	private void goTo(OsmElement pElement, Map<Long, Node> pNodes) {
		// Display balloon
		mOnOverlayEventListener.onTap(pElement, pNodes);

		// Move map to geo pos of element
		double[] lLatLon = VHelper.GetGeoPosition(pElement, pNodes);
		// Moves the center to the element's position.
		mMapView.moveTo(lLatLon);
	}
	
	private void addMagicAction(int pAction) {
		
		// Add at the end
		mMagicBuffer.add(pAction);
		// Remove at the beginning		
		if (mMagicBuffer.size() > 9) {
			mMagicBuffer.remove(0);
		}
	}

	// The last 9 user actions must match the sequence to toggle the debug settings visibility
	private void checkMagicCombinaison() {
		// Matches zoom out, zoom in, location click, three times in a row, with nothing in
		// between, before settings is opened.
		if (mMagicBuffer.size() == 9) {
			boolean lIsValid = true;
			lIsValid = ((lIsValid) && mMagicBuffer.get(0) == 1) ? true : false;
			lIsValid = ((lIsValid) && mMagicBuffer.get(1) == 2) ? true : false;
			lIsValid = ((lIsValid) && mMagicBuffer.get(2) == 3) ? true : false;
			lIsValid = ((lIsValid) && mMagicBuffer.get(3) == 1) ? true : false;
			lIsValid = ((lIsValid) && mMagicBuffer.get(4) == 2) ? true : false;
			lIsValid = ((lIsValid) && mMagicBuffer.get(5) == 3) ? true : false;
			lIsValid = ((lIsValid) && mMagicBuffer.get(6) == 1) ? true : false;
			lIsValid = ((lIsValid) && mMagicBuffer.get(7) == 2) ? true : false;
			lIsValid = ((lIsValid) && mMagicBuffer.get(8) == 3) ? true : false;
			
			if (lIsValid) {
				Log.v("vvv", "Magic Combinaison is valid !");
				
				boolean lVisible = SettingsActivity.GetDebugSettingsVisible(getActivity());
				// Flips whether debug settings are shown. When they were visible and are now
				// hidden, debug drawing on the map is turned off.
				SettingsActivity.SetDebugSettingsVisible(getActivity(), !lVisible);
				if (mMapView != null) {
					if (lVisible == true) {
						mMapView.setDebug(false);			
					}
				}				
				
			}
		}
	}
	
	private void refresh() {		
		if (mMapView != null) {
			// Refreshes the map view and the data overlay, skipping either one if it is gone.
			mMapView.refresh();
		}
		
		if (mOverlay != null) mOverlay.refresh();		
	}
	
	/**
	 * True only when the GPS provider is listed and disabled. A device with no GPS provider gives
	 * false.
	 */
	private boolean gpsIsDisable() {
		boolean lReturnValue = false;
		
		LocationManager lLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		List<String> lProviders = lLocationManager.getProviders(false);
		
		for (String lProvider : lProviders) {
			// Check if provider is enable
			boolean lIsEnabled = lLocationManager.isProviderEnabled(lProvider);
			
			if (lIsEnabled == false && lProvider.equals(LocationManager.GPS_PROVIDER)) {
				lReturnValue = true;
				break;
			}
		}
		
		return lReturnValue;
	}
	
	public void setOverlayMarginTop(int pMarginTop, View pView) {
		// The margin is always stored, but is applied only when a view is given.
		mOverlayMarginTop = pMarginTop;
		
		if (pView != null) {
			// Update UI
			View lOverlayView = pView.findViewById(R.id.overlay);
			// Assumes the overlay view's layout params support margins; only the top margin is
			// set.
			ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams) lOverlayView.getLayoutParams();
	        lParams.setMargins(0, pMarginTop, 0, 0);
	        lOverlayView.setLayoutParams(lParams);			
		}	
	}
}
