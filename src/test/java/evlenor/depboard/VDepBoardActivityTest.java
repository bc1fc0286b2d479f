/*
 * Tests the main activity's start and back handling across four cases. The first case checks that
 * the drawer has eight items and that each service in AppHost.SERVICES receives a start. The
 * second case starts the activity twice in one test: the first start opens the drawer, shows the
 * news dialog and two message dialogs, and puts the map in content_frame, while the second start
 * shows none of this. The third case sets the bookmarks pin in shared preferences and expects the
 * bookmarks fragment first. The fourth case presses back and checks that only the positive button
 * finishes the activity. The start() helper keeps the needed order: services, then the build, then
 * a settle for the loads.
 */
package evlenor.depboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import evlenor.bookmark.VBookmarkFragment;
import evlenor.map.MapFragment;

@RunWith(RobolectricTestRunner.class)
public class VDepBoardActivityTest
{
    @Test
    public void startShowsTheEightDrawerItemsAndStartsTheServices()
    {
        AppHost.createServices();
        // No settle follows, since the service starts are recorded during setup.
        VDepBoardActivity lActivity = Robolectric.buildActivity(VDepBoardActivity.class).setup().get();

        ListView lDrawer = (ListView)lActivity.findViewById(R.id.left_drawer);
        assertEquals(8, lDrawer.getAdapter().getCount());

        Set<String> lServices = new HashSet<String>();
        Intent lIntent;
        // Each call pops one recorded startService intent until none is left. The set keeps class
        // names, so a service started twice counts once.
        while((lIntent = shadowOf(lActivity).getNextStartedService()) != null)
        {
            lServices.add(lIntent.getComponent().getClassName());
        }
        for(Class<?> lService : AppHost.SERVICES)
        {
            assertTrue(lService.getName(), lServices.contains(lService.getName()));
        }
    }

    @Test
    public void firstStartOpensTheDrawerShowsTheNewsAndTheImportantMessagesOnlyOnce() throws Exception
    {
        ActivityController<VDepBoardActivity> lApp = start();
        assertTrue(drawerIsOpen(lApp.get()));
        // Dialog titles are compared as one string, in the order the dialogs were shown.
        assertEquals("[What's new, Tram T1 : travaux à Prairie, Métro A : fermeture anticipée]",
                shownDialogTitles().toString());
        assertTrue(lApp.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MapFragment);

        lApp.pause().stop().destroy();
        // Clearing the shown dialogs makes the second start's list hold only its own dialogs.
        ShadowDialog.reset();
        lApp = start();
        // The second start in the same test finds the state the first one stored, so the drawer
        // stays closed and no dialog shows again.
        assertFalse(drawerIsOpen(lApp.get()));
        assertEquals("[]", shownDialogTitles().toString());
    }

    @Test
    public void bookmarksOpenFirstWhenPinned() throws Exception
    {
        // commit() writes the pin before start(), so the activity reads it while it is created.
        VBookmarkFragment.GetSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pin", true).commit();
        ActivityController<VDepBoardActivity> lApp = start();
        assertTrue(lApp.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VBookmarkFragment);
    }

    @Test
    public void backAsksBeforeQuittingAndOnlyYesQuits() throws Exception
    {
        VDepBoardActivity lActivity = start().get();
        lActivity.onBackPressed();
        AlertDialog lDialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(lActivity.getString(R.string.quit_app), shadowOf(lDialog).getMessage().toString());
        // The negative button must leave the activity running; the settle lets the click's work
        // run before isFinishing is read.
        lDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.settle(100);
        assertFalse(lActivity.isFinishing());

        lActivity.onBackPressed();
        ((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        assertTrue(lActivity.isFinishing());
    }

    private static ActivityController<VDepBoardActivity> start() throws Exception
    {
        AppHost.createServices();
        ActivityController<VDepBoardActivity> lApp = Robolectric.buildActivity(VDepBoardActivity.class).setup();
        AppHost.settle(3000);
        return lApp;
    }

    private static boolean drawerIsOpen(VDepBoardActivity pActivity)
    {
        DrawerLayout lLayout = (DrawerLayout)pActivity.findViewById(R.id.drawer_layout);
        return lLayout.isDrawerOpen(pActivity.findViewById(R.id.left_drawer));
    }

    /**
     * String.valueOf turns a dialog with no title into "null" rather than throwing.
     */
    private static List<String> shownDialogTitles()
    {
        List<String> lTitles = new ArrayList<String>();
        for(Dialog lDialog : ShadowDialog.getShownDialogs())
        {
            lTitles.add(String.valueOf(shadowOf(lDialog).getTitle()));
        }
        return lTitles;
    }
}
