package evlenor.bookmark;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import evlenor.depboard.R;
import evlenor.depboard.VDepBoardActivity;
import evlenor.map.MapActivity;
import evlenor.map.Node;
import evlenor.map.OsmElemListFragment;
import evlenor.map.OsmElement;
import evlenor.map.VHelper;
import evlenor.map.Way;
import evlenor.map.WayWithNodes;
import evlenor.settings.SettingsActivity;

/**
 * Drawer page that lists bookmarked nodes and ways from VBookmarkService. The list layout stays
 * hidden until the service is bound and updateList has filled it.
 */
public class VBookmarkFragment extends VDepBoardActivity.DrawerFragment
{
  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle pSavedInstanceState)
  {
    super.onCreate(pSavedInstanceState);
    // The base class binds this service; the list is filled in onServiceConnected, not here.
    addServiceToBind(VBookmarkService.class);
  } // End of onCreate()

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
   */
  @Override
  public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
  {
    // Inflate the layout for this fragment
    View lView = pInflater.inflate(R.layout.bookmarks, pContainer, false);

    initialize(lView);

    return lView;
  } // End of onCreateView()

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onStart()
   */
  @Override
  public void onStart()
  {
    super.onStart();
  } // End of onStart()

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onResume()
   */
  @Override
  public void onResume()
  {
    super.onResume();
  } // End of onResume()

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onPause()
   */
  @Override
  public void onPause()
  {
    // Saves the scroll position under the keys that restoreScrollPosition reads, so the list
    // reopens where the user left it.
    if (mOsmElemListFragment != null)
    {
      SharedPreferences lPrefs = GetSharedPreferences(getActivity());
      SharedPreferences.Editor lEditor = lPrefs.edit();

      int lFirstVisiblePosition = mOsmElemListFragment.getFirstVisiblePosition();
      int lTop = mOsmElemListFragment.getTop();

      lEditor.putInt("FirstVisiblePosition", lFirstVisiblePosition);
      lEditor.putInt("Top", lTop);
      lEditor.commit();
    }

    super.onPause();
  } // End of onPause()

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onStop()
   */
  @Override
  public void onStop()
  {
    Log.d("vvv", "VBookmarkFragment.onStop()");
    super.onStop();
  } // End of onStop()

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
   */
  @Override
  public void onCreateOptionsMenu(Menu pMenu, MenuInflater pMenuInflater)
  {
    pMenuInflater.inflate(R.menu.main_option_menu, pMenu);

    MenuItem lRefreshItem = pMenu.findItem(R.id.menu_item_refresh);
    // The shared main menu has a refresh item, which this page hides.
    lRefreshItem.setVisible(false);

    SharedPreferences lPrefs = GetSharedPreferences(getActivity());
    // The pin state is re-read from preferences each time the menu is built. Passing false to
    // updatePinItem only sets the title and icon; it neither stores the value nor shows a toast.
    mPin = lPrefs.getBoolean("pin", false);

    mPinItem = pMenu.findItem(R.id.pin);
    mPinItem.setVisible(true);
    updatePinItem(mPin, false);
  } // End of onCreateOptionsMenu()

  /* (non-Javadoc)
   * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem pItem)
  {
    boolean lResult = true;
    int lId = pItem.getItemId();
    switch (lId)
    {
      case R.id.pin:
      {
        // mPin changes only through updatePinItem with saving on. That happens inside its mPinItem
        // null check, so a toggle made before the menu exists is not stored.
        boolean lNewPin = !mPin;
        updatePinItem(lNewPin, true);

        break;
      }
      case R.id.menu_item_settings:
      {
        Intent lIntent = new Intent(getActivity(), SettingsActivity.class);
        startActivity(lIntent);
        break;
      }
      default:
      {
        lResult = super.onOptionsItemSelected(pItem);
      }
    }
    return lResult;
  } // End of onOptionsItemSelected()

  private VBookmarkService mBookmarkService = null;
  private MenuItem mPinItem = null;
  private OsmElemListFragment mOsmElemListFragment = null;
  private final Comparator<OsmElement> mComparator = new VHelper.OsmElemNameComparator();
  private boolean mPin = false;

  private final View.OnClickListener mListenerToShowMap = new View.OnClickListener()
  {
    @Override
    public void onClick(View pView)
    {
      // The row tag holds the element. A node or way adds its id under the matching extra; any
      // other type opens the map with no extra.
      OsmElement lOsmElem = (OsmElement) pView.getTag();
      Intent lIntent = new Intent(getActivity(), MapActivity.class);

      if (lOsmElem instanceof Node)
      {
        lIntent.putExtra(MapActivity.sNodeId, lOsmElem.id);
      }
      else
      if (lOsmElem instanceof Way)
      {
        lIntent.putExtra(MapActivity.sWayId, lOsmElem.id);
      }

      startActivity(lIntent);
    }
  };

  private final View.OnClickListener mRemoveBookmarkListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View pView)
    {
      // The row tag is the bookmarked node or way.
      final OsmElement lNodeToRemove = (OsmElement) pView.getTag();
      CheckBox lRemoveNodeFromBookmarksCheckBox = (CheckBox) pView.findViewById(R.id.bookmarksCheckBox);
      // Keeps the check box checked while the dialog is open. Cancel does nothing else, so the row
      // still reads as bookmarked.
      lRemoveNodeFromBookmarksCheckBox.setChecked(true);

      AlertDialog.Builder lBuilder = new AlertDialog.Builder(getActivity());
      lBuilder.setTitle(R.string.bookmarks_remove_title).setIcon(R.drawable.bookmarks_32);
      lBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          if (lNodeToRemove != null)
          {
            nodeBookmarksRemove(lNodeToRemove);
          }
        }
      });
      lBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
        }
      });

      AlertDialog lDialog = lBuilder.create();
      lDialog.show();
    }
  };

  /**
   * Removes the node or way from bookmarks.
   * @param pOsmElement The node or way.
   */
  public void nodeBookmarksRemove(OsmElement pOsmElement)
  {
    // Before the service is bound or the list exists, this does nothing.
    if (mBookmarkService != null && mOsmElemListFragment != null)
    {
      OsmElement lNodeToRemove = mBookmarkService.remove(pOsmElement);
      // The service is changed first; the list then drops the instance the service returned.
      mOsmElemListFragment.remove(lNodeToRemove);

      // The empty text is recomputed from the service's maps, not from the list.
      updateEmptyTextView(getView());
    }
  } // End of nodeBookmarksRemove()

  /* (non-Javadoc)
   * @see evlenor.depboard.VDepBoardActivity.DrawerFragment#setOverlayMarginTop(int)
   */
  @Override
  public void setOverlayMarginTop(int pMarginTop)
  {
  } // End of setOverlayMarginTop()

  /**
   * This function returns the shared preferences of bookmarks.
   * @param pContext The context.
   * @return The shared preferences of bookmarks.
   */
  public static SharedPreferences GetSharedPreferences(Context pContext)
  {
    // One private preferences file holds both the scroll position and the pin flag.
    SharedPreferences lSettings = pContext.getSharedPreferences("bookmark", Context.MODE_PRIVATE);
    return lSettings;
  } // End of GetSharedPreferences()

  /* (non-Javadoc)
   * @see evlenor.depboard.VDepBoardActivity.DrawerFragment#onServiceConnected(java.lang.Class, android.os.IBinder)
   */
  @Override
  protected void onServiceConnected(Class<?> pClass, IBinder pBinder)
  {
    if (pClass.equals(VBookmarkService.class))
    {
      VBookmarkService.VBookmarkBinder lBinder = (VBookmarkService.VBookmarkBinder)pBinder;
      mBookmarkService = lBinder.getService();

      // getView() is null before onCreateView, and then updateList does nothing.
      updateList(getView());
    }
  } // End of onServiceConnected()

  /* (non-Javadoc)
   * @see evlenor.depboard.VDepBoardActivity.DrawerFragment#onServiceDisconnected(java.lang.Class)
   */
  @Override
  protected void onServiceDisconnected(Class<?> pClass)
  {
    if (pClass.equals(VBookmarkService.class))
    {
      // With the service cleared, removal and list refresh become no-ops until it reconnects.
      mBookmarkService = null;
    }
  } // End of onServiceDisconnected()

  /* (non-Javadoc)
   * @see evlenor.depboard.VDepBoardActivity.DrawerFragment#onUnbindService(java.lang.Class)
   */
  @Override
  protected void onUnbindService(Class<?> pClass)
  {
    if (pClass.equals(VBookmarkService.class))
    {
      mBookmarkService = null;
    }
  }

  /**
   * Do some initialization for the bookmark fragment.
   * @param pView The view of the fragment.
   */
  private void initialize(View pView)
  {
    initView(pView);
  } // End of initialize()

  /**
   * Hide the bookmark layout and set up the list fragment of the bookmarks.
   * @param pView The bookmarks fragment's view.
   */
  private void initView(View pView)
  {
    if (pView != null)
    {
      View lView = pView.findViewById(R.id.bookmarkLayout);
      // Hidden here and shown by updateList once the service has connected.
      lView.setVisibility(View.GONE);

      mOsmElemListFragment = new OsmElemListFragment();
      // A new list fragment is made on every view creation and replaces any earlier one tagged
      // "nodeList" in the container.
      FragmentTransaction lTransaction = getFragmentManager().beginTransaction();
      lTransaction.replace(R.id.nodeListContainer, mOsmElemListFragment, "nodeList");
      lTransaction.commit();

      mOsmElemListFragment.setOnClickMapListener(mListenerToShowMap);
      mOsmElemListFragment.setOnClickBookmarkListener(mRemoveBookmarkListener);
    }
  } // End of initView()

  /**
   * Update the bookmark list.
   * @param pView The bookmark fragment layout view.
   */
  private void updateList(View pView)
  {
    if (mBookmarkService != null && pView != null)
    {
      View lView = pView.findViewById(R.id.bookmarkLayout);
      lView.setVisibility(View.VISIBLE);

      // Cleared first so that a reconnect does not add every bookmark twice.
      mOsmElemListFragment.clear();

      // Add nodes to the list.
      List<Node> lNodeList = new ArrayList<Node>(mBookmarkService.getNodes());
      Iterator<Node> lNodeIt = lNodeList.iterator();
      while (lNodeIt.hasNext())
      {
        Node lNode = lNodeIt.next();
        mOsmElemListFragment.add(lNode);
      }

      // Add ways to the list.
      Collection<Way> lWayCollection = mBookmarkService.getWays();
      for (Way lWay : lWayCollection)
      {
        Map<Long, Node> lWayNodes = mBookmarkService.getWayNodes(lWay.id);
        WayWithNodes lWayWithNodes = new WayWithNodes(lWay, lWayNodes);
        mOsmElemListFragment.add(lWayWithNodes);
      }

      // Nodes and ways end up in one list, ordered by name.
      mOsmElemListFragment.sort(mComparator);

      // Restored after filling and sorting, so the saved index points into the final order.
      restoreScrollPosition(pView);
      updateEmptyTextView(pView);
    }
  } // End of updateList()

  /**
   * Update the empty text view if there is no bookmarks.
   * @param pView The view to get the empty text view.
   */
  private void updateEmptyTextView(View pView)
  {
    if (mBookmarkService != null && pView != null)
    {
      View lEmptyTextView = pView.findViewById(R.id.emptyTextView);

      // Show empty text view if there is not any bookmark.
      if (mBookmarkService.getNodes().isEmpty() && mBookmarkService.getWays().isEmpty())
      {
        lEmptyTextView.setVisibility(View.VISIBLE);
      }
      else
      {
        lEmptyTextView.setVisibility(View.GONE);
      }
    }
  } // End of updateEmptyTextView()

  private void restoreScrollPosition(View pView)
  {
    if (mOsmElemListFragment != null)
    {
      SharedPreferences lPrefs = GetSharedPreferences(getActivity());
      int lFirstVisiblePosition = lPrefs.getInt("FirstVisiblePosition", 0);
      int lTop = lPrefs.getInt("Top", 0);
      // With nothing saved, both values default to 0, which is the top of the list.
      mOsmElemListFragment.setSelectionFromTop(lFirstVisiblePosition, lTop);
    }
  } // End of restoreScrollPosition()

  /**
   * Update the pin menu item.
   * @param pPin The value of the pin item.
   * @param pSaveValue Flag, set to true to save the given pin value.
   */
  private void updatePinItem(boolean pPin, boolean pSaveValue)
  {
    if (mPinItem != null)
    {
      if (pPin)
      {
        mPinItem.setTitle(R.string.bookmarks_not_show_in_first);
        mPinItem.setIcon(R.drawable.pin_checked);
      }
      else
      {
        mPinItem.setTitle(R.string.bookmarks_show_in_first);
        mPinItem.setIcon(R.drawable.pin);
      }

      if (pSaveValue)
      {
        mPin = pPin;

        SharedPreferences lPrefs = GetSharedPreferences(getActivity());
        SharedPreferences.Editor lEditor = lPrefs.edit();
        lEditor.putBoolean("pin", pPin);
        lEditor.commit();

        if (pPin)
        {
          Toast.makeText(getActivity(), R.string.bookmarks_show_bookmark_in_first, Toast.LENGTH_LONG).show();
        }
        else
        {
          Toast.makeText(getActivity(), R.string.bookmarks_not_show_bookmark_in_first, Toast.LENGTH_LONG).show();
        }
      }
    }
  } // End of updatePinItem()
}
