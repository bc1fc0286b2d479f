/*
 * Robolectric tests that open OsmElemActivity for a bus stop, a train station node and a way, then
 * check what the user sees: the title, the tab row, each departure board, the Wikipedia link, the
 * OpenStreetMap tab and every options-menu action. Each test builds the activity through open (or
 * MapUser.openStop), which creates the app's services, runs the activity up to resumed and gives
 * its loads time to finish before any view is read. The second test writes a shared preference
 * before it opens the activity. The helpers row, text and optionsMenu read list rows, text views
 * and the action-bar menu the same way a user would reach them.
 */
package evlenor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayDeque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import evlenor.depboard.AppHost;
import evlenor.depboard.R;
import evlenor.sncf.SncfDepBoardFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OsmElemActivityTest
{
    // Stand-in data: stop node 1001 "Place du Marché" ref 1101 (shelter), on the bus line L2 only
    private static final double[] PLACE_DU_MARCHE = {43.6061, 1.4482};

    @Test
    public void aStopTappedOnTheMapShowsItsTisseoDepartureBoard() throws Exception
    {
        OsmElemActivity lActivity = MapUser.openStop(PLACE_DU_MARCHE);
        View lBoard = lActivity.getSupportFragmentManager().findFragmentByTag("Departure Board").getView();

        assertEquals("Place du Marché", lActivity.getSupportActionBar().getTitle().toString());
        // With debug info off, a stop that has only the Tisséo board shows no tab row.
        assertEquals(View.GONE, lActivity.findViewById(R.id.tabs).getVisibility());
        assertEquals("Ref: 1101", text(lBoard, R.id.refTextView));
        assertEquals(View.VISIBLE, lBoard.findViewById(R.id.shelter).getVisibility());
        assertEquals("See all stops named Place du Marché", text(lBoard, R.id.buttonSeeAllSameName));
        assertEquals("L2", text(lBoard.findViewById(R.id.layoutLineList), R.id.textView));
        // The one message about L2, and not those about other lines
        ListView lMessages = (ListView)lBoard.findViewById(R.id.messagesListView);
        // Exactly one message is expected, so a message about another line would make the count 2
        // and fail here.
        assertEquals(1, lMessages.getAdapter().getCount());
        assertEquals("Lignes L2 et 14 : arrêt Place du Marché déplacé", text(row(lMessages, 0), R.id.messageTitle));

        ListView lDepartures = (ListView)lBoard.findViewById(R.id.listview);
        // At least one row is required, so that the loop below cannot pass on an empty list.
        assertTrue(lDepartures.getAdapter().getCount() > 0);
        // Every row is checked, not only the first, so a single departure of another line or
        // direction fails the test.
        for(int lIt = 0; lIt < lDepartures.getAdapter().getCount(); lIt++)
        {
            assertEquals("L2", text(row(lDepartures, lIt), R.id.textView));
            assertEquals("Université Est (TOULOUSE)", text(row(lDepartures, lIt), R.id.destination));
        }
    }

    @Test
    public void theSncfStationShowsItsTrainsItsWikipediaRowAndWithDebugInfoTheOsmTab() throws Exception
    {
        // The preference is written before the activity is built, so debug info is already on when
        // the activity sets up its tabs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("keyDebugInfoEnable", true).commit();
        OsmElemActivity lActivity = open(OsmElemActivity.sNodeId, 1010L);

        // A new SncfDepBoardFragment is made only to read the name under which the activity tags
        // its board.
        View lBoard = lActivity.getSupportFragmentManager().findFragmentByTag(new SncfDepBoardFragment().getName()).getView();
        assertEquals(View.VISIBLE, lBoard.getVisibility());
        // The Tisséo board still exists for this node but stays hidden while the SNCF board is
        // shown.
        assertEquals(View.GONE, lActivity.getSupportFragmentManager().findFragmentByTag("Departure Board").getView().getVisibility());
        assertTrue(lBoard.findViewById(R.id.wikipediaLayout).isShown());
        assertEquals("TER", text(lBoard.findViewById(R.id.layoutLineList), R.id.textView));
        ListView lTrains = (ListView)lBoard.findViewById(R.id.listview);
        assertTrue(lTrains.getAdapter().getCount() > 0);
        String lDestination = text(row(lTrains, 0), R.id.destination);
        // The first train may run in either direction, so both destinations are accepted, and the
        // destination is the failure message.
        assertTrue(lDestination, lDestination.equals("Montauban") || lDestination.equals("Castelnaudary"));

        lBoard.findViewById(R.id.wikipediaLayout).performClick();
        // Robolectric records the started intent instead of launching it, so its data is the
        // article address built from the station name.
        assertEquals("https://fr.wikipedia.org/wiki/Gare de Toulouse-Faubourg",
                shadowOf(lActivity).getNextStartedActivity().getData().toString());

        // Debug info adds the OSM tab: tags of the node and its relations
        ViewGroup lTabs = (ViewGroup)lActivity.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, lTabs.getVisibility());
        // The OpenStreetMap tab is the third child of the tab row, and its label and fragment tag
        // are matched exactly as the app spells them.
        View lOsmTab = lTabs.getChildAt(2);
        assertEquals("OpenStreatMap", ((TextView)lOsmTab).getText().toString());
        lOsmTab.performClick();
        // Selecting the OSM tab hides the SNCF board and shows the OSM fragment in its place.
        assertEquals(View.GONE, lBoard.getVisibility());
        View lOsm = lActivity.getSupportFragmentManager().findFragmentByTag("OpenStreatMap").getView();
        assertEquals(View.VISIBLE, lOsm.getVisibility());
        // Only the "= value" part of a line is matched, so the key text and spacing before it may
        // change.
        assertTrue(text(lOsm, R.id.values_text_view).contains("= OCE87999001"));
        assertTrue(text(lOsm, R.id.rel_values_text_view).contains("= 3008"));
    }

    @Test
    public void menuBookmarksShowsOnTheMapAndToastsWhenNoAppOpensTheStop() throws Exception
    {
        OsmElemActivity lActivity = open(OsmElemActivity.sWayId, 2001L);
        assertEquals("Pont Vieux", lActivity.getSupportActionBar().getTitle().toString());
        MenuBuilder lMenu = optionsMenu(lActivity);

        // The first bookmark action adds the way: the item title switches to remove, and the
        // bookmark file is written in the app's files folder.
        lMenu.performItemAction(lMenu.findItem(R.id.bookmark), 0);
        assertEquals(lActivity.getString(R.string.remove_from_bookmarks), lMenu.findItem(R.id.bookmark).getTitle().toString());
        assertTrue(new java.io.File(lActivity.getFilesDir(), "NodeBookmarks.json").exists());
        // The second action toggles back, so the title returns to add.
        lMenu.performItemAction(lMenu.findItem(R.id.bookmark), 0);
        assertEquals(lActivity.getString(R.string.add_to_bookmarks), lMenu.findItem(R.id.bookmark).getTitle().toString());

        lMenu.performItemAction(lMenu.findItem(R.id.menu_item_map), 0);
        Intent lMap = shadowOf(lActivity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), lMap.getComponent().getClassName());
        // The default of 0 makes a missing way-id extra fail this assertion.
        assertEquals(2001L, lMap.getLongExtra(MapActivity.sWayId, 0));

        // No app here handles street view, geo or navigation links
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for(int lItem : new int[]{R.id.menu_item_street_view, R.id.menu_item_google_maps, R.id.menu_item_navigation})
        {
            // Resetting first ensures that the toast read below comes from this item and not from
            // the one before it.
            ShadowToast.reset();
            lMenu.performItemAction(lMenu.findItem(lItem), 0);
            assertEquals(lActivity.getString(R.string.can_not_be_lauched), ShadowToast.getTextOfLatestToast());
        }

        lMenu.performItemAction(lMenu.findItem(R.id.menu_item_refresh), 0);
        // After the refresh, the board for this way shows stop 1303 on line T1.
        AppHost.settle(3000);
        View lBoard = lActivity.getSupportFragmentManager().findFragmentByTag("Departure Board").getView();
        assertEquals("Ref: 1303", text(lBoard, R.id.refTextView));
        assertEquals("T1", text(row((ListView)lBoard.findViewById(R.id.listview), 0), R.id.textView));
        // The status line stays hidden, so the refresh reported no error.
        assertFalse(lActivity.findViewById(R.id.variousTextView).getVisibility() == View.VISIBLE);
    }

    private static OsmElemActivity open(String pExtra, long pId) throws InterruptedException
    {
        // Services are created before every activity, because the activity and its boards use them
        // from their first call.
        AppHost.createServices();
        Intent lIntent = new Intent(RuntimeEnvironment.getApplication(), OsmElemActivity.class).putExtra(pExtra, pId);
        // setup() takes the activity through create, start, post-create, resume and visible.
        OsmElemActivity lActivity = Robolectric.buildActivity(OsmElemActivity.class, lIntent).setup().get();
        AppHost.settle(4000);
        return lActivity;
    }

    /** The menu of the action bar, as the user opens it. */
    private static MenuBuilder optionsMenu(OsmElemActivity pActivity)
    {
        // Walks the view tree breadth-first from the decor view and stops at the first
        // ActionMenuView found, so the menu must already be on screen.
        ArrayDeque<View> lViews = new ArrayDeque<View>();
        lViews.add(pActivity.getWindow().getDecorView());
        while(!(lViews.peek() instanceof ActionMenuView))
        {
            View lView = lViews.poll();
            // Leaf views add no children, because the ViewGroup test sits inside the loop
            // condition.
            for(int lIt = 0; lView instanceof ViewGroup && lIt < ((ViewGroup)lView).getChildCount(); lIt++)
            {
                lViews.add(((ViewGroup)lView).getChildAt(lIt));
            }
        }
        // The support library builds this menu as a MenuBuilder, which gives performItemAction to
        // trigger items the way a tap would.
        return (MenuBuilder)((ActionMenuView)lViews.peek()).getMenu();
    }

    private static View row(ListView pList, int pPosition)
    {
        ListAdapter lAdapter = pList.getAdapter();
        // A null convertView makes the adapter inflate a fresh row, so any position can be read,
        // whether it is laid out on screen or not.
        return lAdapter.getView(pPosition, null, pList);
    }

    private static String text(View pParent, int pId)
    {
        // Throws if the id is missing under pParent or the view found is not a TextView.
        return ((TextView)pParent.findViewById(pId)).getText().toString();
    }
}
