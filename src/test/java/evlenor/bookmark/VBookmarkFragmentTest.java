/*
 * Bookmarks a stop node and a way from the stop screen, opens the bookmarks page from the drawer,
 * pins it, and restarts the activity to check that the rows and the pinned page come back from
 * storage. It then opens a row and removes both bookmarks through their confirm dialogs, and
 * checks that the empty list also survives a restart. Every build of VDepBoardActivity follows
 * AppHost.createServices(), so that bindService() finds fresh binders. AppHost.settle() runs the
 * main looper so that loads, dialogs and list refreshes finish before the views are read.
 */
package evlenor.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import evlenor.depboard.AppHost;
import evlenor.depboard.R;
import evlenor.depboard.VDepBoardActivity;
import evlenor.map.MapUser;
import evlenor.map.OsmElemActivity;

@RunWith(RobolectricTestRunner.class)
public class VBookmarkFragmentTest
{
    @Test
    public void bookmarksAddedFromTheStopScreenAreListedKeptPinnedAndRemoved() throws Exception
    {
        AppHost.createServices();
        ActivityController<VDepBoardActivity> lApp = Robolectric.buildActivity(VDepBoardActivity.class).setup();
        bookmark(OsmElemActivity.sNodeId, 1003L);
        bookmark(OsmElemActivity.sWayId, 2001L);
        ListView lList = openBookmarks(lApp.get());
        // The node 1003 was added first, yet the way sits at position 0 and the node at position
        // 1; the row check and the removals below rely on this order.
        assertRows(lList, "Pont Vieux", "Rue des Tisserands");

        // Pinned, and kept through a restart of the app in files/NodeBookmarks.json
        shadowOf(lApp.get()).clickMenuItem(R.id.pin);
        // The old activity and its services are destroyed, so the rows after this line can only
        // come from what the bookmark service stored.
        lApp = restart(lApp);
        // With the pin set, the new activity puts the bookmarks fragment in content_frame at
        // start, with no tap on the drawer.
        assertTrue(lApp.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VBookmarkFragment);
        lList = (ListView)lApp.get().findViewById(R.id.listview);
        assertRows(lList, "Pont Vieux", "Rue des Tisserands");

        // A row opens to its departures and its map and more buttons
        View lRow = lList.getChildAt(1);
        // Row 1 is the node 1003, so opening it must lead to that node's departures and buttons.
        MapUser.assertRowOpens(lApp.get(), lRow, 1003L);

        // Removing, each with its confirm: the node after the way, then the way
        remove(lList, 1);
        assertRows(lList, "Pont Vieux");
        remove(lList, 0);
        assertRows(lList);
        lApp = restart(lApp);
        assertRows((ListView)lApp.get().findViewById(R.id.listview));
        // After the last removal and a restart, the adapter is empty and the empty-state text is
        // shown.
        assertEquals(View.VISIBLE, lApp.get().findViewById(R.id.emptyTextView).getVisibility());
    }

    /**
     * Builds the stop screen with pExtra naming a node or way id and waits for its loads before
     * tapping bookmark. It then runs the screen through pause, stop and destroy so that it does
     * not outlive the call.
     */
    private static void bookmark(String pExtra, long pId) throws Exception
    {
        Intent lIntent = new Intent().putExtra(pExtra, pId);
        ActivityController<OsmElemActivity> lStop = Robolectric.buildActivity(OsmElemActivity.class, lIntent).setup();
        AppHost.settle(3000);
        shadowOf(lStop.get()).clickMenuItem(R.id.bookmark);
        lStop.pause().stop().destroy();
    }

    /**
     * Drawer position 3 is checked by its label before the click, so a reordered drawer fails on
     * that label rather than opening some other page.
     */
    private static ListView openBookmarks(VDepBoardActivity pActivity) throws Exception
    {
        ListView lDrawer = (ListView)pActivity.findViewById(R.id.left_drawer);
        View lRow = lDrawer.getAdapter().getView(3, null, lDrawer);
        assertEquals(pActivity.getString(R.string.bookmarks), ((TextView)lRow.findViewById(R.id.textView)).getText().toString());
        lDrawer.performItemClick(lRow, 3, 3);
        AppHost.settle(1000);
        return (ListView)pActivity.findViewById(R.id.listview);
    }

    private static ActivityController<VDepBoardActivity> restart(ActivityController<VDepBoardActivity> pApp) throws Exception
    {
        pApp.pause().stop().destroy();
        // Services are rebuilt as a new process would have them, which also clears the loads that
        // the destroyed activity left running.
        AppHost.createServices();
        ActivityController<VDepBoardActivity> lApp = Robolectric.buildActivity(VDepBoardActivity.class).setup();
        AppHost.settle(1000);
        return lApp;
    }

    private static void remove(ListView pList, int pPosition) throws Exception
    {
        // The click goes to the check box's container, and it raises the confirm dialog rather
        // than unticking at once.
        pList.getChildAt(pPosition).findViewById(R.id.bookmarksCheckBoxContainer).performClick();
        AlertDialog lDialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
        assertEquals(pList.getContext().getString(R.string.bookmarks_remove_title), shadowOf(lDialog).getTitle().toString());
        lDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 500 ms settle lets the removal reach the list before assertRows reads its children.
        AppHost.settle(500);
    }

    /**
     * Checks the count on the adapter and each name and ticked box on the laid-out children; with
     * no names it only checks that the adapter is empty.
     */
    private static void assertRows(ListView pList, String... pNames)
    {
        assertEquals(pNames.length, pList.getAdapter().getCount());
        for(int i = 0; i < pNames.length; i++)
        {
            assertEquals(pNames[i], ((TextView)pList.getChildAt(i).findViewById(R.id.nodeName)).getText().toString());
            assertTrue(pNames[i] + " reads as bookmarked", ((CheckBox)pList.getChildAt(i).findViewById(R.id.bookmarksCheckBox)).isChecked());
        }
    }
}
