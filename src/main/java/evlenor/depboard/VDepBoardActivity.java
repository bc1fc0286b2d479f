/*
 * Runs the app's main screen: a navigation drawer whose entries either swap a fragment into the
 * content frame or open settings, an email form or an about dialog. onCreate starts five
 * background services, builds the drawer, opens the bookmarks or the map screen depending on a
 * "pin" preference, and registers two services for binding; onDestroy stops the same five
 * services. Once the departure-board service is bound, network messages are requested, and each
 * important one whose id was not seen before is shown, with seen ids kept in private preferences
 * as a semicolon-joined string. The action bar switches between an overlay mode and a solid mode,
 * and the top margins follow the action bar height, which is measured again on configuration
 * changes.
 */
package evlenor.depboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evlenor.bookmark.VBookmarkFragment;
import evlenor.bookmark.VBookmarkService;
import evlenor.lines.LinesFragment;
import evlenor.map.MapFragment;
import evlenor.map.SearchFragment;
import evlenor.map.SpecificViewService;
import evlenor.map.VDataService;
import evlenor.map.VHelper;
import evlenor.settings.SettingsActivity;
import evlenor.sncf.SncfDepBoardFragment;
import evlenor.sncf.SncfService;
import evlenor.tisseo.MessagesFragment;
import evlenor.tisseo.MessagesParser;
import evlenor.utils.EasyBinderActivity;
import evlenor.utils.EasyBinderFragment;

/**
 * Extends EasyBinderActivity, which supplies addServiceToBind and the onServiceConnected,
 * onServiceDisconnected and onUnbindService callbacks overridden below.
 */
public class VDepBoardActivity extends EasyBinderActivity
{
   /**
    * Private members
    */

   // Fragments management
   private ListView mDrawerList = null;
   /**
    * Besides feeding the drawer list, this acts as a readiness check: requestMessages does nothing
    * until it is set.
    */
   private DrawerAdapter mAdapter = null;
   private DrawerLayout mDrawerLayout = null;
   private ActionBarDrawerToggle mDrawerToggle = null;
   /**
    * Action bar height in pixels, refreshed by updateMarginTop; it becomes the top margin of the
    * drawer list and either the content frame margin or the fragment's overlay margin.
    */
   private int mActionBarHeight = 0;
   /**
    * Remembers the current mode so updateMarginTop can apply it again after the bar height
    * changes.
    */
   private boolean mActionBarOverlayEnable = false;
   /**
    * String resource restored as the action bar title when the drawer closes.
    */
   private int mCurrentTitle = R.string.app_name_depboard;
   /**
    * Fragment shown in the content frame; its options menu is turned off while the drawer is open
    * and back on when it closes.
    */
   private DrawerFragment mCurrentFragment = null;
   /**
    * Holds an action id, not a list position; -1 matches no row, so nothing is highlighted until
    * selectItem picks a screen.
    */
   private int mCurrentItem = -1;

   // Messages management
   private VDepBoardService mDepBoardService = null;
   /**
    * Ids of important messages already shown, as decimal strings; null until onCreate loads them,
    * and updateMessages returns early while it is null.
    */
   private List<String> mShownMessageIds = null;

   // Constructors
   // ***************************************

   /**
    * Constructor of {@link VDepBoardActivity}.
    */
   public VDepBoardActivity()
   {
   }

   // Class implementation
   // ***************************************

   /**
    * {@inheritDoc}.
    */
   @Override
   public void onCreate(Bundle pSavedInstanceState)
   {
      Log.d("vvv", "VDepBoardActivity.onCreate()");

      // Window features must be requested before content is set, so this comes before
      // super.onCreate and setContentView; it lets content draw under the action bar, which the
      // overlay mode relies on.
      getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

      super.onCreate(pSavedInstanceState);
      setContentView(R.layout.home);

      // Save default preferences values
      SettingsActivity.InitializeSettings(this);

      // Autostart services
      {
         // Started services keep running regardless of bindings until onDestroy stops them;
         // binding to them is registered separately at the end of onCreate.
         Intent lDepBoardIntent = new Intent(this, VDepBoardService.class);
         startService(lDepBoardIntent);

         Intent lSncfDepBoardIntent = new Intent(this, SncfService.class);
         startService(lSncfDepBoardIntent);

         Intent lBookmarkIntent = new Intent(this, VBookmarkService.class);
         startService(lBookmarkIntent);

         Intent lDataIntent = new Intent(this, VDataService.class);
         startService(lDataIntent);

         Intent lSpecificViewIntent = new Intent(this, SpecificViewService.class);
         startService(lSpecificViewIntent);
      }

      {
         // The first value is the action id that selectItem switches on, not the list position;
         // Search is second in the list but carries id 8.
         List<DrawerItem> lList = new ArrayList<DrawerItem>();
         lList.add(new DrawerItem(1, R.drawable.map_32, R.string.map));
         lList.add(new DrawerItem(8, R.drawable.ic_action_search, R.string.search));
         lList.add(new DrawerItem(2, R.drawable.lines_32, R.string.lines));
         lList.add(new DrawerItem(3, R.drawable.bookmarks_white_32, R.string.bookmarks));
         lList.add(new DrawerItem(4, R.drawable.network_info_32, R.string.network_info));
         lList.add(new DrawerItem(5, R.drawable.ic_action_settings, R.string.settings));
         lList.add(new DrawerItem(6, R.drawable.mail_32, R.string.comments));
         lList.add(new DrawerItem(7, R.drawable.ic_action_about, R.string.about));

         // The row layout given here is not used for rows, since getView inflates home_item
         // itself.
         mAdapter = new DrawerAdapter(this, android.R.layout.simple_list_item_1, lList);

         // Set the list's click listener
         mDrawerList = (ListView)findViewById(R.id.left_drawer);
         mDrawerList.setAdapter(mAdapter);
         mDrawerList.setOnItemClickListener(mOnItemClickListener);
      }

      mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
      mDrawerToggle =
      new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.about,R.string.about)
      {
         @Override
         public void onDrawerSlide(View pDrawerView, float pSlideOffset)
         {
            // An offset of 0 means the drawer is fully closed: the screen's title comes back and
            // the fragment gets its menu items again.
            if(pSlideOffset == 0) // Drawer closed
            {
               getSupportActionBar().setTitle(mCurrentTitle);
               if(mCurrentFragment != null)
               {
                  mCurrentFragment.setHasOptionsMenu(true);
               }
               supportInvalidateOptionsMenu();
            }
            else if(mCurrentFragment != null && mCurrentFragment.hasOptionsMenu())
            {
               getSupportActionBar().setTitle(R.string.app_name_depboard);
               if(mCurrentFragment != null)
               {
                  mCurrentFragment.setHasOptionsMenu(false);
               }
               supportInvalidateOptionsMenu();

               // Hide IME
               InputMethodManager lInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
               View lFocus = getCurrentFocus();
               if(lFocus != null)
               {
                  IBinder lBinder = lFocus.getWindowToken();
                  lInputManager.hideSoftInputFromWindow(lBinder, InputMethodManager.HIDE_NOT_ALWAYS);
               }
            }

            // The superclass call keeps the drawer indicator animating with the slide.
            super.onDrawerSlide(pDrawerView, pSlideOffset);
         }
      };
      mDrawerLayout.setDrawerListener(mDrawerToggle);

      {
         ActionBar lActionBar = getSupportActionBar();
         lActionBar.setDisplayHomeAsUpEnabled(true);
         lActionBar.setHomeButtonEnabled(true);
      }

      // Set the top margin of the drawer list
      updateMarginTop();

      // Open the bookmarks if pinned, the map otherwise
      SharedPreferences lPrefs = VBookmarkFragment.GetSharedPreferences(this);
      // The "pin" flag lives in the bookmark fragment's preferences; true opens bookmarks (id 3),
      // otherwise the map (id 1).
      if(lPrefs.getBoolean("pin", false) == true)
      {
         selectItem(3);
      }
      else
      {
         selectItem(1);
      }


      // Open the drawer on first execution
      SharedPreferences lPrivatePrefs = getPreferences(Context.MODE_PRIVATE);
      // Defaults to true, so the drawer opens on the first launch; the flag is then written false
      // so later launches skip it.
      if(lPrivatePrefs.getBoolean("openNavigationDrawer", true) == true)
      {
         mDrawerLayout.openDrawer(mDrawerList);

         SharedPreferences.Editor lEditor = lPrivatePrefs.edit();
         lEditor.putBoolean("openNavigationDrawer", false);
         lEditor.commit();
      }

      // Show the dialog of new version
      String lPreviousLaunchedVersion = lPrivatePrefs.getString("previousLaunchedVersion", "");
      String lCurrentVersionName = getResources().getString(R.string.version_name);
      // The versions dialog appears whenever the stored name differs from the current one, and the
      // current name is stored right after, so it shows once per version.
      if(lPreviousLaunchedVersion.equals(lCurrentVersionName) == false)
      {
         SettingsActivity.ShowVersionsDialog(this);
         SharedPreferences.Editor lEditor = lPrivatePrefs.edit();
         lEditor.putString("previousLaunchedVersion", lCurrentVersionName);
         lEditor.commit();
      }

      // Get ids of shown messages
      String[] lShownMessageIds = lPrivatePrefs.getString("shownMessageIds", "").split(";");
      // Copied into an ArrayList because Arrays.asList returns a fixed-size list and
      // updateMessages appends to it.
      mShownMessageIds = new ArrayList<String>(Arrays.asList(lShownMessageIds));

      // Messages are first requested from onServiceConnected, once this service is bound.
      addServiceToBind(VDepBoardService.class);
      addServiceToBind(SpecificViewService.class);
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      // The toggle needs the new configuration to update its drawer indicator.
      mDrawerToggle.onConfigurationChanged(newConfig);
      // The action bar height can change with the configuration, so both margins are recomputed.
      updateMarginTop();
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // The toggle takes home-button taps to open or close the drawer; any other item goes to the
      // superclass.
      return(mDrawerToggle.onOptionsItemSelected(item) ? true : super.onOptionsItemSelected(item));
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public void onBackPressed()
   {
      // Back asks for confirmation; only the positive button calls the inherited onBackPressed, so
      // the negative button or cancelling the dialog leaves the activity open.
      AlertDialog.Builder lBuilder = new AlertDialog.Builder(this);
      lBuilder.setMessage(R.string.quit_app);
      lBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
            // The qualified super call reaches the activity's inherited back handling from inside
            // the anonymous listener.
            VDepBoardActivity.super.onBackPressed();
         }
      });
      lBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int id)
         {
         }
      });

      // On cancel
      lBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
         }
      });

      AlertDialog lDialog = lBuilder.create();
      lDialog.show();
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   protected void onPostCreate(Bundle savedInstanceState)
   {
      super.onPostCreate(savedInstanceState);
      // Aligns the drawer indicator with the drawer's restored open or closed state.
      mDrawerToggle.syncState();
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   protected void onDestroy()
   {
      Log.d("vvv", "VDepBoardActivity.onDestroy()");

      // Stop services
      {
         // Stops the same five services started in onCreate.
         Intent lDepBoardIntent = new Intent(this, VDepBoardService.class);
         stopService(lDepBoardIntent);

         Intent lSncfDepBoardIntent = new Intent(this, SncfService.class);
         stopService(lSncfDepBoardIntent);

         Intent lBookmarkIntent = new Intent(this, VBookmarkService.class);
         stopService(lBookmarkIntent);

         Intent lDataIntent = new Intent(this, VDataService.class);
         stopService(lDataIntent);

         Intent lSpecificViewIntent = new Intent(this, SpecificViewService.class);
         stopService(lSpecificViewIntent);
      }

      super.onDestroy();
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   protected void onServiceConnected(Class<?> pClass, IBinder pBinder)
   {
      if(pClass.equals(VDepBoardService.class))
      {
         // The binder is cast to the type matching the class that identifies the connection.
         VDepBoardService.VDepartureBoardBinder lBinder = ((VDepBoardService.VDepartureBoardBinder)pBinder);
         mDepBoardService = lBinder.getService();

         // The first request does not force a refresh; what the service returns now is applied at
         // once, later results arrive through mMessagesListener.
         requestMessages(false);
      }
      else if(pClass.equals(SpecificViewService.class))
      {
         SpecificViewService.SpecificViewServiceBinder lBinder = ((SpecificViewService.SpecificViewServiceBinder)pBinder);
         SpecificViewService lService = lBinder.getService();

         // Register the specific node fragments
         if(lService.getSpecificNodeFragmentClassList().size() == 0)
         {
            lService.addSpecificNodeFragmentClass(DepartureBoardFragment.class);
            lService.addSpecificNodeFragmentClass(SncfDepBoardFragment.class);
         }
      }
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   protected void onServiceDisconnected(Class<?> pClass)
   {
      if(pClass.equals(VDepBoardService.class))
      {
         // Cleared so requestMessages stops calling a service that is no longer connected.
         mDepBoardService = null;
      }
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   protected void onUnbindService(Class<?> pClass)
   {
      if(pClass.equals(VDepBoardService.class))
      {
         // Same reset as on disconnection, for an explicit unbind.
         mDepBoardService = null;
      }
   }

   /**
    * Closes the drawer first in every case. Ids 1, 2, 3, 4 and 8 replace the fragment and update
    * title and highlight; 5, 6 and 7 open another screen and leave the current item unchanged; any
    * other id only closes the drawer.
    */
   private void selectItem(int pActionId)
   {
      mDrawerLayout.closeDrawer(mDrawerList);

      switch(pActionId)
      {
         case 1: // Map
         {
            setCurrentItem(pActionId);
            setCurrentTitle(R.string.map);

            MapFragment lFragment = new MapFragment();
            // The map is the only screen that uses the overlay mode.
            setCurrentFragment(lFragment, true);
            break;
         }

         case 8: // Search
         {
            setCurrentItem(pActionId);
            setCurrentTitle(R.string.search);

            SearchFragment lFragment = new SearchFragment();
            setCurrentFragment(lFragment, false);
            break;
         }

         case 2: // Lines
         {
            setCurrentItem(pActionId);
            setCurrentTitle(R.string.lines);

            LinesFragment lFragment = new LinesFragment();
            setCurrentFragment(lFragment, false);
            break;
         }

         case 3: // Bookmarks
         {
            setCurrentItem(pActionId);
            setCurrentTitle(R.string.bookmarks);

            VBookmarkFragment lFragment = new VBookmarkFragment();
            setCurrentFragment(lFragment, false);
            break;
         }

         case 4: // Network info
         {
            setCurrentItem(pActionId);
            setCurrentTitle(R.string.network_info);

            MessagesFragment lMessagesFragment = new MessagesFragment();
            setCurrentFragment(lMessagesFragment, false);
            break;
         }

         case 5: // Settings
         {
            Intent lIntent = new Intent(this, SettingsActivity.class);
            startActivity(lIntent);
            break;
         }

         case 6: // Comments
         {
            onComments();
            break;
         }

         case 7: // About
         {
            showAbout();
            break;
         }
      }

   }

   private void setCurrentItem(int pItem)
   {
      // notifyDataSetChanged makes getView redraw every row, moving the bold highlight to the new
      // item.
      mCurrentItem = pItem;

      if(mAdapter != null)
      {
         mAdapter.notifyDataSetChanged();
      }
   }

   private void setCurrentTitle(int pTitle)
   {
      mCurrentTitle = pTitle;
      // The stored title is reused by onDrawerSlide when the drawer closes.
      getSupportActionBar().setTitle(mCurrentTitle);
   }

   private void setCurrentFragment(DrawerFragment pFragment, boolean pActionBarOverlayEnable)
   {
      // Set before the transaction so setActionBarOverlayEnable hands the overlay margin to the
      // new fragment.
      mCurrentFragment = pFragment;

      if(mCurrentFragment != null)
      {
         // Init the fragment as if it is on top of hierarchy
         pFragment.setHasOptionsMenu(true);

         FragmentManager lFragmentManager = getSupportFragmentManager();
         FragmentTransaction lTransaction = lFragmentManager.beginTransaction();   
         // Replace removes whatever fragment was in content_frame; commit runs asynchronously, so
         // the overlay margin below reaches the fragment before it is attached.
         lTransaction.replace(R.id.content_frame, pFragment);
         lTransaction.commit();

         setActionBarOverlayEnable(pActionBarOverlayEnable);
      }
   }

   /**
    * Overlay mode keeps the frame at the top, insets the fragment by the bar height and uses the
    * transparent bar color; solid mode pushes the frame down and gives the fragment no inset. With
    * a 56-pixel bar, overlay gives frame 0 and fragment 56, solid gives frame 56 and fragment 0.
    */
   private void setActionBarOverlayEnable(boolean pEnable)
   {
      mActionBarOverlayEnable = pEnable;

      View lFrameLayout = findViewById(R.id.content_frame);
      if(lFrameLayout != null)
      {
         Resources lRes = getResources();
         int lMarginTop = 0;
         int lFragmentMarginTop = 0;
         int lActionBarBackgroundColor = 0;

         if(pEnable)
         {
            // Overlay the layout on the action bar
            lMarginTop = 0;
            lFragmentMarginTop = mActionBarHeight;
            lActionBarBackgroundColor = lRes.getColor(R.color.actionbar_background_transparent);
         }
         else
         {
            // Always show the action bar
            lMarginTop = mActionBarHeight;
            lFragmentMarginTop = 0;
            lActionBarBackgroundColor = lRes.getColor(R.color.actionbar_background);
         }

         ActionBar lActionBar = getSupportActionBar();
         lActionBar.setBackgroundDrawable(new ColorDrawable(lActionBarBackgroundColor));

         // The cast relies on content_frame being a direct child of the DrawerLayout.
         DrawerLayout.LayoutParams lParams = (DrawerLayout.LayoutParams)lFrameLayout.getLayoutParams();
         lParams.setMargins(0, lMarginTop, 0, 0);
         lFrameLayout.setLayoutParams(lParams);

         if(mCurrentFragment != null)
         {
            mCurrentFragment.setOverlayMarginTop(lFragmentMarginTop);
         }
      }
   }

   private void updateMarginTop()
   {
      // Places the drawer list just below the action bar using the freshly measured height.
      mActionBarHeight = VHelper.GetActionBarHeight(this);

      DrawerLayout.LayoutParams lParams = (DrawerLayout.LayoutParams)mDrawerList.getLayoutParams();
      lParams.setMargins(0, mActionBarHeight, 0, 0);
      mDrawerList.setLayoutParams(lParams);

      // Applies the current mode again so the content frame also picks up the new height.
      setActionBarOverlayEnable(mActionBarOverlayEnable);
   }

   private void onComments()
   {
      DisplayMetrics lMetrics = getResources().getDisplayMetrics();

      String lProvidersText = "";
      LocationManager lLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
      // False asks for every provider, including disabled ones, so the text reads like "gps=true,
      // network=false".
      List<String> lProviders = lLocationManager.getProviders(false/*enabledOnly*/);
      for(String lProvider : lProviders)
      {
         boolean lIsEnabled = lLocationManager.isProviderEnabled(lProvider);
         if(lProvidersText.length() > 0)
         {
            lProvidersText += ", ";
         }
         lProvidersText += lProvider + "=" + lIsEnabled;
      }

      Uri lUri = Uri.fromParts("mailto", getResources().getString(R.string.email), null);
      // ACTION_SENDTO with a mailto URI targets email apps, with the address and subject taken
      // from resources.
      Intent lEmailIntent = new Intent(Intent.ACTION_SENDTO, lUri);
      lEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject));

      // The body is pre-filled with device details, and the user writes below the last heading.
      String lMsg = "";
      lMsg += "# Configurations #";
      lMsg += "\napplication version: " + getResources().getString(R.string.version_name);
      lMsg += "\nandroid RELEASE: " + android.os.Build.VERSION.RELEASE;
      lMsg += "\nandroid DEVICE: " + android.os.Build.DEVICE;
      lMsg += "\nandroid MODEL: " + android.os.Build.MODEL;
      lMsg += "\nlocation providers: (" + lProvidersText + ")";
      lMsg += "\ndisplay density: " + lMetrics.density;
      lMsg += "\ndisplay resolution: " + lMetrics.widthPixels + "x" + lMetrics.heightPixels;
      // maxMemory is in bytes; dividing by 1024 gives the kio figure shown.
      lMsg += "\nmaximum memory: " + (Runtime.getRuntime().maxMemory() / 1024L) + " kio";
      lMsg += "\n\n# Commentaires #\n";
      lEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, lMsg);

      try
      {
         // With no app able to handle the intent, startActivity throws ActivityNotFoundException
         // and a toast is shown instead.
         startActivity(lEmailIntent);
      }
      catch(ActivityNotFoundException pException)
      {
         // No mail application is installed.
         Toast.makeText(this, R.string.can_not_be_lauched, Toast.LENGTH_SHORT).show();
      }
   }


   private void showAbout()
   {
      final Dialog lDialog = new Dialog(this);
      // The left icon feature has to be requested before setContentView.
      lDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
      lDialog.setContentView(R.layout.about);
      lDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_action_about);

      // Set the source
      TextView lTextView = (TextView)lDialog.findViewById(R.id.textViewContent);
      // The link movement method makes links in the HTML about text clickable.
      lTextView.setMovementMethod(LinkMovementMethod.getInstance());
      String lContent = getResources().getString(R.string.about_text);
      lTextView.setText(Html.fromHtml(lContent));

      // Register the "ok" button
      final Button lButton = (Button)lDialog.findViewById(R.id.buttonOk);
      lButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            lDialog.dismiss();
         }
      });

      lDialog.setTitle(R.string.about);
      lDialog.show();
   }

   private void requestMessages(boolean pRefresh)
   {
      // Needs both a bound service and a built adapter; the element returned now may be null,
      // which updateMessages ignores.
      if(mDepBoardService != null && mAdapter != null)
      {
         VDepBoardService.LoadedElement lElem =
         mDepBoardService.requestMessages(pRefresh, mMessagesListener);
         updateMessages(lElem);
      }
   }

   // Listeners
   // ***************************************

   /**
    * Parent items click listener.
    */
   private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
   {
      @Override
      public void onItemClick(AdapterView<?> pAdapterView, View pView, int pPosition, long pId)
      {
         // The tag set in getView holds the action id, since ids and list positions differ.
         Integer lActionId = (Integer)pView.getTag();

         if(lActionId != null)
         {
            selectItem(lActionId.intValue());
         }

         // Marks the tapped row as checked in the list view.
         mDrawerList.setItemChecked(pPosition, true);
      }
   };

   /**
    * Listener to get messages.
    */
   private final VDepBoardService.OnUpdateListener mMessagesListener = new VDepBoardService.OnUpdateListener()
   {
      @Override
      public void onUpdate(VDepBoardService.LoadedElement pElem)
      {
         // Called by the service when a message request completes.
         updateMessages(pElem);
      }
   };

   /**
    * Shows only important messages whose id is not yet stored, adds each shown id, then saves the
    * whole list whenever a message set is present. With stored "12;40" and important messages 40
    * and 57, only 57 is shown and "12;40;57" is saved.
    */
   private void updateMessages(VDepBoardService.LoadedElement pElem)
   {
      if(pElem == null || mShownMessageIds == null)
      {
         return;
      }

      MessagesParser.Messages lMessages = pElem.getMessages();
      if(lMessages != null)
      {
         for(final MessagesParser.Message lMessage : lMessages.messages)
         {
            if(lMessage.importanceLevel == MessagesParser.ImportanceLevel.important)
            {
               String lStringId = Long.toString(lMessage.id);
               if(mShownMessageIds.contains(lStringId) == false)
               {
                  MessagesFragment.ShowMessage(lMessage, this);

                  // Store this id
                  mShownMessageIds.add(lStringId);
               }
            }
         }

         // Save shown messages
         String lJoinedList = TextUtils.join(";", mShownMessageIds);
         SharedPreferences lPrivatePrefs = getPreferences(Context.MODE_PRIVATE);
         SharedPreferences.Editor lEditor = lPrivatePrefs.edit();
         lEditor.putString("shownMessageIds", lJoinedList);
         lEditor.commit();
      }
   }


   // Private classes
   // ***************************************

   /**
    * A drawer item.
    */
   private static class DrawerItem
   {
      /**
       * Action id dispatched by selectItem and compared with mCurrentItem for highlighting.
       */
      int mActionId = 0;
      int mDrawable = 0;
      int mText = 0;
      DrawerItem(int pActionId, int pDrawable, int pText)
      {
         mActionId = pActionId;
         mDrawable = pDrawable;
         mText = pText;
      }
   }

   /**
    * Drawer list view adapter.
    */
   private class DrawerAdapter extends ArrayAdapter<DrawerItem>
   {
      public DrawerAdapter(Context pContext, int pTextViewResourceId, List<DrawerItem> pOjects)
      {
         super(pContext, pTextViewResourceId, pOjects);
      }

      @Override
      public View getView(int pPosition, View pConvertView, ViewGroup pParent)
      {
         View lView = pConvertView;
         if(lView == null)
         {
            // A recycled view is reused as is; only a missing one is inflated.
            lView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.home_item, null);
         }

         final DrawerItem lItem = getItem(pPosition);
         // This tag is what mOnItemClickListener reads to find the action id.
         lView.setTag(Integer.valueOf(lItem.mActionId));

         ImageView lImageView = (ImageView)lView.findViewById(R.id.imageView);
         lImageView.setImageResource(lItem.mDrawable);

         TextView lTextView = (TextView)lView.findViewById(R.id.textView);
         lTextView.setText(lItem.mText);

         // Both branches set typeface and background because views are recycled and would
         // otherwise keep another row's highlight.
         if(mCurrentItem == lItem.mActionId)
         {
            lTextView.setTypeface(Typeface.DEFAULT_BOLD);
            lView.setBackgroundColor(0x30FFFFFF);
         }
         else
         {
            lTextView.setTypeface(Typeface.DEFAULT);
            lView.setBackgroundColor(0x00000000);
         }

         return lView;
      }
   }

   /**
    * Base class for drawer fragments.
    */
   public static abstract class DrawerFragment extends EasyBinderFragment
   {
      /**
       * Receives the top inset the fragment should leave for the action bar: the bar height in
       * overlay mode, 0 otherwise.
       */
      public abstract void setOverlayMarginTop(int pMarginTop);

      /**
       * {@inheritDoc}
       */
      @Override
      public void onCreate(Bundle pSavedInstanceState)
      {
         super.onCreate(pSavedInstanceState);
      }
   }
}
