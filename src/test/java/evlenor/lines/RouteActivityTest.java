/*
 * Drives the route screen through Robolectric the way a user reaches it: the main activity is
 * built, its drawer opens the Lines grid, and a grid tap's started intent is handed to a freshly
 * built RouteActivity. AppHost.settle lets the looper and background loads run before each check.
 * The Lines helper keeps the main activity, so one test can open several routes from the same
 * grid. header, stops, text and menu read the screen back as strings, stop ids and the action
 * menu. The checks cover the header, stop order and sorting, messages, the route picker, the drawn
 * route and a tapped balloon, the validity notice, and the lifecycle while the map reloads.
 */
package evlenor.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import evlenor.depboard.AppHost;
import evlenor.depboard.R;
import evlenor.depboard.VDepBoardActivity;
import evlenor.map.OsmElemActivity;
import evlenor.map.OsmElement;
import evlenor.map.VMapView;
import evlenor.tisseo.MessagesParser;

/** The route screen, opened as the app opens it: from the Lines page or from a stop screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteActivityTest
{
    @Test
    public void aLineShowsItsRouteHeaderStopsAndMessagesAndSwitchesRouteAndOrder() throws Exception
    {
        // Position 1 of the Lines grid opens T1; open returns only after three seconds of
        // settling, so the header, stops and messages read below are already loaded.
        RouteActivity lRoute = openLines().open(1);
        assertEquals("Line T1", lRoute.getSupportActionBar().getTitle());
        assertEquals("Jardin d'Hiver / Prairie / Pont Vieux", header(lRoute));
        assertEquals("plan-ligne-T1.pdf", text(lRoute, R.id.urlTextView));
        assertEquals(View.VISIBLE, lRoute.findViewById(R.id.wheelchair).getVisibility());
        assertEquals(View.VISIBLE, lRoute.findViewById(R.id.airconditioning).getVisibility());
        assertEquals(View.GONE, lRoute.findViewById(R.id.validityTextView).getVisibility());
        // The first route runs from Jardin d'Hiver to Pont Vieux, so it starts with 2003, the
        // Jardin d'Hiver platform that the map test taps, and ends with 2001.
        assertEquals("[2003, 2002, 1008, 1005, 2001]", stops(lRoute).toString());
        ListView lMessages = (ListView)lRoute.findViewById(R.id.messagesListView);
        List<String> lTitles = new ArrayList<String>();
        // The messages adapter holds MessagesParser.Message items; only their titles are compared,
        // in adapter order.
        for(int lIndex = 0; lIndex < lMessages.getAdapter().getCount(); lIndex++)
        {
            lTitles.add(((MessagesParser.Message)lMessages.getAdapter().getItem(lIndex)).title);
        }
        assertEquals("[Tram T1 : travaux à Prairie, Fête de la musique : service prolongé]", lTitles.toString());

        // The route picker lists the line's two routes; the other one is shown once picked
        lRoute.findViewById(R.id.routeitem).performClick();
        // Settling lets the click's dialog appear before ShadowDialog reads the latest one.
        AppHost.settle(1000);
        Dialog lPicker = ShadowDialog.getLatestDialog();
        assertEquals("Line T1", ((TextView)lPicker.findViewById(R.id.titleTextView)).getText().toString());
        ListView lRoutes = (ListView)lPicker.findViewById(R.id.routesListView);
        assertEquals(2, lRoutes.getAdapter().getCount());
        // Building row 1's view and clicking it picks the other route as a tap would; the route
        // then reloads, hence the longer settle.
        lRoutes.getAdapter().getView(1, null, lRoutes).performClick();
        AppHost.settle(3000);
        assertEquals("Pont Vieux / Prairie / Jardin d'Hiver", header(lRoute));
        // The return route has four stops, not five: 1005 appears only on the first route.
        assertEquals("[2001, 1008, 2002, 2003]", stops(lRoute).toString());

        // Sorted by name, then back to the route's order
        menu(lRoute).performIdentifierAction(R.id.alphabetical, 0);
        // With J before P, Jardin d'Hiver (2003) now leads and Pont Vieux (2001) follows; the
        // appearance item then restores the route's own order.
        assertEquals("[2003, 2001, 1008, 2002]", stops(lRoute).toString());
        menu(lRoute).performIdentifierAction(R.id.appearance, 0);
        assertEquals("[2001, 1008, 2002, 2003]", stops(lRoute).toString());
    }

    @Test
    public void theMapDrawsTheRouteAndATappedStopOpensItsStopScreen() throws Exception
    {
        RouteActivity lRoute = openLines().open(1);
        // The map-and-list item flips the ViewSwitcher to its second child, the map.
        menu(lRoute).performIdentifierAction(R.id.menu_item_map_and_list, 0);
        AppHost.settle(3000);
        assertEquals(1, ((ViewSwitcher)lRoute.findViewById(R.id.viewSwitcher)).getDisplayedChild());

        VMapView lMap = (VMapView)lRoute.findViewById(R.id.map_view);
        // An off-screen bitmap the size of the map, so its pixels can be counted after drawing.
        Bitmap lBitmap = Bitmap.createBitmap(lMap.getWidth(), lMap.getHeight(), Bitmap.Config.ARGB_8888);
        // The first drawing centres the map on the route, as the screen's first frame does
        lMap.draw(new Canvas(lBitmap));
        // Settling between the two drawings lets the loads started by the first one finish before
        // the pixels are read.
        AppHost.settle(2000);
        lMap.draw(new Canvas(lBitmap));
        int lLinePixels = 0;
        for(int lX = 0; lX < lBitmap.getWidth(); lX++)
        {
            for(int lY = 0; lY < lBitmap.getHeight(); lY++)
            {
                // Only pixels exactly equal to the line's colour, full alpha included, are
                // counted; more than 20 of them shows the route line was drawn.
                lLinePixels += (lBitmap.getPixel(lX, lY) == 0xFF2F9E44) ? 1 : 0;
            }
        }
        assertTrue("pixels of the line's colour: " + lLinePixels, lLinePixels > 20);

        // A tap at the centre of the Jardin d'Hiver platform (way 2003), then on its balloon
        PointF lPoint = lMap.degToPix(new double[]{43.58010, 1.42010});
        long lTime = SystemClock.uptimeMillis();
        lMap.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, MotionEvent.ACTION_DOWN, lPoint.x, lPoint.y, 0));
        // Down and up 50 ms apart at one point make a tap; the settle lets the map handle it and
        // show the balloon.
        lMap.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime + 50, MotionEvent.ACTION_UP, lPoint.x, lPoint.y, 0));
        AppHost.settle(600);
        View lBalloon = lRoute.findViewById(R.id.balloon);
        assertEquals(View.VISIBLE, lBalloon.getVisibility());
        // The balloon shows the stop's name and, on a second line, its ref.
        assertEquals("Jardin d'Hiver\n1305", ((TextView)lBalloon.findViewById(R.id.balloonTextView)).getText().toString());
        lBalloon.performClick();
        // getNextStartedActivity hands back the intent that the balloon's click started; that
        // activity is not built here.
        Intent lStarted = shadowOf(lRoute).getNextStartedActivity();
        assertEquals(OsmElemActivity.class.getName(), lStarted.getComponent().getClassName());
        // A platform way is passed as sWayId, not as a node id; 0 is the default if the extra is
        // missing.
        assertEquals(2003L, lStarted.getLongExtra(OsmElemActivity.sWayId, 0));
    }

    @Test
    public void theValidityNoticeShowsForAPastOrMissingEndDateAndOpensItsDialog() throws Exception
    {
        // One Lines page serves all three opens, each tap building a new route screen from the
        // same grid.
        Lines lLines = openLines();
        RouteActivity lRoute = lLines.open(0);
        assertEquals(View.GONE, lRoute.findViewById(R.id.validityTextView).getVisibility());
        lRoute = lLines.open(3);
        // The notice is built by joining string resources, so the expected text is joined the same
        // way and follows the locale's strings.
        assertEquals(lRoute.getString(R.string.validity_date_not_found) + lRoute.getString(R.string.try_to_refresh_or_comment),
                text(lRoute, R.id.validityTextView));
        lRoute = lLines.open(2);
        assertEquals(lRoute.getString(R.string.validity_date_out_of) + " 2020-06-30" + lRoute.getString(R.string.try_to_refresh_or_comment),
                text(lRoute, R.id.validityTextView));

        // Clicking the notice opens a dialog titled with unreliable_information, whose content
        // starts with the English explanation.
        lRoute.findViewById(R.id.validityTextView).performClick();
        Dialog lDialog = ShadowDialog.getLatestDialog();
        assertEquals(lRoute.getString(R.string.unreliable_information), shadowOf(lDialog).getTitle().toString());
        assertTrue(((TextView)lDialog.findViewById(R.id.textViewContent)).getText().toString().startsWith("The validity dates of the routes"));
    }

    @Test
    public void aRouteOpenedForAPlatformWayShowsItOnceAndNotAgainOnReload() throws Exception
    {
        // The platform way 2001, found by its ref, opens its stop screen; its T1 button opens the route
        AppHost.createServices();
        VDepBoardActivity lApp = Robolectric.buildActivity(VDepBoardActivity.class).setup().get();
        AppHost.clickDrawerItem(lApp, 1);
        AppHost.find(lApp.getWindow().getDecorView(), SearchView.class).setQuery("1303", true);
        AppHost.settle(3000);
        // The first result row is the platform; fixLayout expands it, and layoutMore starts its
        // stop screen.
        View lRow = ((ListView)lApp.findViewById(R.id.listview)).getChildAt(0);
        lRow.findViewById(R.id.fixLayout).performClick();
        lRow.findViewById(R.id.layoutMore).performClick();
        // The stop screen is built from the intent the row started, as the system would build it.
        OsmElemActivity lStop = Robolectric.buildActivity(OsmElemActivity.class, shadowOf(lApp).getNextStartedActivity()).setup().get();
        AppHost.settle(4000);
        ((ViewGroup)lStop.findViewById(R.id.layoutLineList)).getChildAt(0).performClick();
        AppHost.settle(1000);
        // Row 0 of the picker is chosen; the intent it starts carries the platform's way id, so
        // the route screen can point at that platform.
        ListView lRoutes = (ListView)ShadowDialog.getLatestDialog().findViewById(R.id.routesListView);
        lRoutes.getAdapter().getView(0, null, lRoutes).performClick();
        Intent lIntent = shadowOf(lStop).getNextStartedActivity();
        assertEquals(2001L, lIntent.getLongExtra(RouteActivity.sWayId, 0));
        RouteActivity lRoute = Robolectric.buildActivity(RouteActivity.class, lIntent).setup().get();
        AppHost.settle(4000);

        ViewSwitcher lSwitcher = (ViewSwitcher)lRoute.findViewById(R.id.viewSwitcher);
        // Opened for a way, the route screen starts on its map with that platform's balloon
        // showing, not on the list.
        assertEquals(1, lSwitcher.getDisplayedChild());
        assertEquals("Pont Vieux\n1303", ((TextView)lRoute.findViewById(R.id.balloonTextView)).getText().toString());
        menu(lRoute).performIdentifierAction(R.id.menu_item_map_and_list, 0);
        // Back to the list, then a refresh: after the reload the screen stays on the list, so the
        // way is shown only on the first load.
        menu(lRoute).performIdentifierAction(R.id.menu_item_refresh, 0);
        AppHost.settle(3000);
        assertEquals(0, lSwitcher.getDisplayedChild());
    }

    @Test
    public void aRouteLeftWhileItsMapReloadsComesBackWholeAndOnceFinishedHearsNoMoreOfIt() throws Exception
    {
        Lines lLines = openLines();
        // mApp is read directly because this test needs the ActivityController, which Lines.open
        // does not return.
        GridView lGrid = (GridView)lLines.mApp.findViewById(R.id.listview);
        lGrid.performItemClick(lGrid.getAdapter().getView(1, null, lGrid), 1, 1);
        // Keeping the controller lets the test drive pause, stop, restart, resume and destroy
        // itself.
        ActivityController<RouteActivity> lController = Robolectric.buildActivity(RouteActivity.class, shadowOf(lLines.mApp).getNextStartedActivity()).setup();
        RouteActivity lRoute = lController.get();
        AppHost.settle(3000);
        menu(lRoute).performIdentifierAction(R.id.menu_item_map_and_list, 0);
        AppHost.settle(2000);
        VMapView lMap = (VMapView)lRoute.findViewById(R.id.map_view);
        Bitmap lBitmap = Bitmap.createBitmap(lMap.getWidth(), lMap.getHeight(), Bitmap.Config.ARGB_8888);
        // The first drawing centres the map on the route
        lMap.draw(new Canvas(lBitmap));

        // Left for another app while the map reloads, then back: the route is drawn again
        menu(lRoute).performIdentifierAction(R.id.menu_item_refresh, 0);
        // The screen is stopped while the refresh's loads are still pending, and the settle lets
        // them end during the stop.
        lController.pause().stop();
        AppHost.settle(3000);
        lController.restart().resume();
        AppHost.settle(3000);
        lMap.draw(new Canvas(lBitmap));
        // Counts pixels as the other test does, but through one getPixels array and a stream
        // filter.
        int[] lPixels = new int[lBitmap.getWidth() * lBitmap.getHeight()];
        lBitmap.getPixels(lPixels, 0, lBitmap.getWidth(), 0, 0, lBitmap.getWidth(), lBitmap.getHeight());
        assertTrue(Arrays.stream(lPixels).filter(pPixel -> pPixel == 0xFF2F9E44).count() > 20);

        // Finished by the app, not by Back, while it reloads: the answers then arrive after onDestroy
        menu(lRoute).performIdentifierAction(R.id.menu_item_refresh, 0);
        lRoute.finish();
        lController.pause().stop();
        // Robolectric reports the unbinding as a disconnection; it comes before onDestroy
        shadowOf(Looper.getMainLooper()).idle();
        // Destroyed while the refresh is still pending; the settle after it lets late answers
        // arrive, and the test passes only if handling them throws nothing.
        lController.destroy();
        AppHost.settle(3000);
    }

    /** The Lines page of the app; open(n) taps its n-th line and builds the route screen it starts. */
    private static final class Lines
    {
        /**
         * The main activity holding the Lines grid; each open reads the intent that its tap
         * started from it.
         */
        final VDepBoardActivity mApp;

        Lines(VDepBoardActivity pApp)
        {
            mApp = pApp;
        }

        /**
         * pPosition serves as both item position and id in performItemClick and must be below the
         * grid adapter's count.
         */
        RouteActivity open(int pPosition) throws Exception
        {
            GridView lGrid = (GridView)mApp.findViewById(R.id.listview);
            lGrid.performItemClick(lGrid.getAdapter().getView(pPosition, null, lGrid), pPosition, pPosition);
            // Taking the next started intent consumes it, so a later open reads the intent of its
            // own tap.
            RouteActivity lRoute = Robolectric.buildActivity(RouteActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
            AppHost.settle(3000);
            return lRoute;
        }
    }

    /**
     * AppHost.createServices runs before the activity is built; drawer item 2 opens the Lines
     * grid, and four seconds of settling let it load.
     */
    private static Lines openLines() throws Exception
    {
        AppHost.createServices();
        VDepBoardActivity lApp = Robolectric.buildActivity(VDepBoardActivity.class).setup().get();
        AppHost.clickDrawerItem(lApp, 2);
        AppHost.settle(4000);
        return new Lines(lApp);
    }

    /**
     * Joins the route header as from / via / to, the form the assertions compare.
     */
    private static String header(RouteActivity pRoute)
    {
        View lItem = pRoute.findViewById(R.id.routeitem);
        return text(lItem, R.id.fromTextView) + " / " + text(lItem, R.id.viaTextView) + " / " + text(lItem, R.id.toTextView);
    }

    private static List<Long> stops(RouteActivity pRoute)
    {
        // The node list fragment is found by its tag and has a ListView as its root; the ids of
        // its OsmElement items are collected in adapter order.
        ListView lList = (ListView)pRoute.getSupportFragmentManager().findFragmentByTag("nodeList").getView();
        List<Long> lIds = new ArrayList<Long>();
        for(int lIndex = 0; lIndex < lList.getAdapter().getCount(); lIndex++)
        {
            lIds.add(((OsmElement)lList.getAdapter().getItem(lIndex)).id);
        }
        return lIds;
    }

    private static String text(RouteActivity pRoute, int pId)
    {
        // Searches the whole window, so the id must be unique on the screen.
        return text(pRoute.getWindow().getDecorView(), pId);
    }

    private static String text(View pParent, int pId)
    {
        return ((TextView)pParent.findViewById(pId)).getText().toString();
    }

    private static Menu menu(RouteActivity pRoute)
    {
        // The action bar's ActionMenuView supplies the options menu, and performIdentifierAction
        // runs any item of it by id, whether or not the item is shown.
        return AppHost.find(pRoute.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    }
}
