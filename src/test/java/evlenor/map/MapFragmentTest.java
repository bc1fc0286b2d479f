/*
 * Tests the map as the app shows it, under native graphics on a fixed small screen, so pixel
 * positions stay the same from run to run. Each test builds an activity through MapUser.openMap or
 * AppHost and drives the VMapView with MapUser's taps, drags and pinches. It moves the looper's
 * clock with pass or settle, then reads back drawn pixels, the centre and zoom, toasts, dialogs
 * and started intents. The cases cover a tapped stop's balloon and lines, gestures and zoom
 * buttons, the zoom-15 threshold, location following, the map menu with state kept across
 * recreate, and MapActivity centring on a node or a way.
 */
package evlenor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowZoomButtonsController;
import org.robolectric.util.ReflectionHelpers;

import evlenor.depboard.AppHost;
import evlenor.depboard.R;
import evlenor.depboard.VDepBoardActivity;
import evlenor.settings.SettingsActivity;

/**
 * The qualifiers fix the screen at 360 by 640 dp at mdpi, where one dp is one pixel, so the fixed
 * pixel coordinates below fall inside the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MapFragmentTest
{
    // Stand-in data: stop node 1001 "Place du Marché" ref 1101, on the bus line L2 only
    private static final double[] PLACE_DU_MARCHE = {43.6061, 1.4482};
    // The stand-in's plain tile colours
    private static final int TRANSPORT_MAP_TILE = 0xF4E8F2;
    /**
     * Colours are held as RGB only; callers mask each pixel with 0xFFFFFF to drop alpha before
     * comparing.
     */
    private static final int OPENSTREETMAP_TILE = 0xF2EFE9;

    @Test
    public void aTappedStopShowsItsBalloonAndLinesAndItsBalloonOpensTheStopScreen() throws Exception
    {
        VDepBoardActivity lActivity = MapUser.openMap();
        VMapView lMap = (VMapView)lActivity.findViewById(R.id.map_view);
        PointF lStop = lMap.degToPix(PLACE_DU_MARCHE);

        Bitmap lDrawn = MapUser.draw(lMap);
        // Pixel (5, 400) lies away from any stop, so it shows the plain tile colour of the default
        // map, Transport Map.
        assertEquals(TRANSPORT_MAP_TILE, lDrawn.getPixel(5, 400) & 0xFFFFFF);
        // At the stop's own pixel the colour differs, so a marker was drawn there.
        assertNotEquals(TRANSPORT_MAP_TILE, lDrawn.getPixel((int)lStop.x, (int)lStop.y) & 0xFFFFFF);

        // MapUser.tap sends down and up 50 ms apart and then passes 500 ms of looper time, so the
        // tap has been handled when it returns.
        MapUser.tap(lMap, lStop.x, lStop.y);
        View lBalloon = lMap.findViewById(R.id.balloon);
        assertEquals(View.VISIBLE, lBalloon.getVisibility());
        assertEquals("Place du Marché\n1101", text(lBalloon, R.id.balloonTextView));

        // The stop's lines load in the background; settling draws frames until the row container
        // is filled.
        MapUser.settle(lMap, 3000);
        ViewGroup lLines = (ViewGroup)lActivity.findViewById(R.id.rowContener);
        // One row, since the stop is served by L2 only; each row has the ref as its first child
        // and the destination as its second.
        assertEquals(1, lLines.getChildCount());
        assertEquals("L2", ((TextView)((ViewGroup)lLines.getChildAt(0)).getChildAt(0)).getText().toString());
        // L2's orange is light, so its ref is written in black on it
        assertEquals(Color.BLACK, ((TextView)((ViewGroup)lLines.getChildAt(0)).getChildAt(0)).getCurrentTextColor());
        assertEquals("Université Est", ((TextView)((ViewGroup)lLines.getChildAt(0)).getChildAt(1)).getText().toString());

        // Taps the centre of the balloon, found from its layout bounds inside the map.
        MapUser.tapBalloon(lMap);
        Intent lIntent = shadowOf(lActivity).getNextStartedActivity();
        assertEquals(OsmElemActivity.class.getName(), lIntent.getComponent().getClassName());
        // Stops are passed as sNodeId, unlike platform ways, which use sWayId.
        assertEquals(1001L, lIntent.getLongExtra(OsmElemActivity.sNodeId, 0));
    }

    @Test
    public void gesturesAndZoomButtonsMoveTheViewAndStopsNeedZoom15() throws Exception
    {
        VDepBoardActivity lActivity = MapUser.openMap();
        VMapView lMap = (VMapView)lActivity.findViewById(R.id.map_view);
        // The zoom buttons controller is a private field read by reflection; its shadow can
        // simulate clicks on the buttons.
        ShadowZoomButtonsController lZoom = Shadow.extract(ReflectionHelpers.getField(lMap, "mZoomButtonsControler"));

        // The scale bar's metric part: 40 px at least, rounded up to 20 m at zoom 18 here, drawn
        // from 5 px left of the right edge
        double[] lCentre = lMap.getCurrentCentralLatLon().clone();
        Bitmap lDrawn = MapUser.draw(lMap);
        // lBarY samples the bar 20 px above the map's bottom; a red value under 0x80 counts as the
        // bar's dark stroke rather than the light tile.
        int lRight = lMap.getWidth() - 5, lBarY = lMap.getHeight() - 20;
        assertTrue(Color.red(lDrawn.getPixel(lRight - 1, lBarY)) < 0x80);
        // metresToPixels(20, latitude) gives the bar's length in pixels; its left end must also be
        // dark, so the bar covers at least 20 m at this zoom.
        assertTrue(Color.red(lDrawn.getPixel((int)(lRight - lMap.metresToPixels(20, lCentre[0])), lBarY)) < 0x80);

        // A drag carries the point under the finger along with it
        MapUser.drag(lMap, 100, 100, 80, 60);
        // The drag moves 80 px right and 60 px down, so the former centre follows from (180, 320)
        // to (260, 380).
        assertPixel(260, 380, lMap.degToPix(lCentre));

        lZoom.simulateZoomOutButtonClick();
        MapUser.pass(1000);
        // One zoom-out click takes the level from 18 to 17; passing a second lets the change
        // finish before the level is read.
        assertEquals(17.0, lMap.getZoomLevel(), 1e-9);

        // A double tap zooms one level in around the tapped point
        double[] lTapped = lMap.pixToDeg(new double[]{100, 200});
        // The second tap comes 100 ms after the first, close enough to count as a double tap.
        MapUser.doubleTap(lMap, 100, 200);
        assertEquals(18.0, lMap.getZoomLevel(), 1e-9);
        // The degrees under (100, 200) before the double tap are still at that pixel after it,
        // within 1.5 px.
        assertPixel(100, 200, lMap.degToPix(lTapped));

        // Spreading two fingers zooms in (less than their gap's growth, which the detector
        // counts only once it has begun), around the point between them
        lZoom.simulateZoomOutButtonClick();
        MapUser.pass(1000);
        lTapped = lMap.pixToDeg(new double[]{150, 300});
        // The gap grows from 200 to 400 px in five 20 ms moves around (150, 300); the level must
        // rise above 17.5 without passing 18.
        MapUser.pinch(lMap, 150, 300, 200, 400);
        assertTrue(lMap.getZoomLevel() > 17.5 && lMap.getZoomLevel() <= 18.0);
        assertPixel(150, 300, lMap.degToPix(lTapped));

        View lTooLow = lActivity.findViewById(R.id.imageViewLevelTooLow);
        // Four more clicks take the level from between 17.5 and 18 down to between 13.5 and 14,
        // under the 15 that stops need.
        for(int lIt = 0; lIt < 4; lIt++)
        {
            lZoom.simulateZoomOutButtonClick();
            MapUser.pass(1000);
        }
        MapUser.draw(lMap);
        assertTrue(lMap.getZoomLevel() < 15);
        assertEquals(View.VISIBLE, lTooLow.getVisibility());
        // Tapping the indicator only explains, with a toast, that stops need more zoom.
        lTooLow.performClick();
        assertEquals(lActivity.getString(R.string.zoomToDisplayStops), ShadowToast.getTextOfLatestToast());

        // One zoom-in click is enough for the indicator to become GONE again.
        lZoom.simulateZoomInButtonClick();
        MapUser.pass(1000);
        MapUser.draw(lMap);
        assertEquals(View.GONE, lTooLow.getVisibility());
    }

    @Test
    public void followMyLocationCentresOnAFixOrSaysWhyItCannot() throws Exception
    {
        VDepBoardActivity lActivity = MapUser.openMap();
        VMapView lMap = (VMapView)lActivity.findViewById(R.id.map_view);
        CheckBox lFollow = (CheckBox)lActivity.findViewById(R.id.checkboxLocation);
        LocationManager lLocations = (LocationManager)lActivity.getSystemService(Context.LOCATION_SERVICE);

        // With no fix yet, the checkbox does not stay checked, and a toast says the app is waiting
        // for a location.
        lFollow.performClick();
        assertFalse(lFollow.isChecked());
        assertEquals(lActivity.getString(R.string.waiting_location), ShadowToast.getTextOfLatestToast());

        Location lFix = new Location(LocationManager.GPS_PROVIDER);
        lFix.setLatitude(43.6115);
        lFix.setLongitude(1.4540);
        lFix.setTime(System.currentTimeMillis());
        // The shadowed LocationManager delivers the fix to its registered listeners; passing 100
        // ms lets it be handled before the next click.
        shadowOf(lLocations).simulateLocation(lFix);
        MapUser.pass(100);
        lFollow.performClick();
        MapUser.pass(1000);
        assertTrue(lFollow.isChecked());
        // Following centres the map on the fix, within 1e-6 degrees.
        assertEquals(43.6115, lMap.getCurrentCentralLatLon()[0], 1e-6);
        assertEquals(1.4540, lMap.getCurrentCentralLatLon()[1], 1e-6);

        // This click turns following off; with GPS then disabled, turning it on again opens the
        // alert titled location_disable.
        lFollow.performClick();
        shadowOf(lLocations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lFollow.performClick();
        assertEquals(lActivity.getString(R.string.location_disable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void menuListsSixMapsShowsAboutRefreshesOpensSettingsAndTheViewIsRestoredOnReturn() throws Exception
    {
        AppHost.createServices();
        // The controller is kept so that recreate can rebuild the activity at the end.
        ActivityController<VDepBoardActivity> lController = Robolectric.buildActivity(VDepBoardActivity.class).setup();
        VDepBoardActivity lActivity = lController.get();
        VMapView lMap = (VMapView)lActivity.findViewById(R.id.map_view);
        MapUser.settle(lMap, 3000);
        MenuBuilder lMenu = new MenuBuilder(lActivity);
        // A detached MenuBuilder is filled by the activity's own menu creation, so items can be
        // found and run without an action bar.
        lActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, lMenu);

        MenuItem lMapList = lMenu.findItem(R.id.map_list);
        // Performing the map list item opens its submenu; each title is followed by a star when
        // checked, then a semicolon.
        assertTrue(lMenu.performItemAction(lMapList, 0));
        SubMenu lMaps = lMapList.getSubMenu();
        String lNames = "";
        for(int lIt = 0; lIt < lMaps.size(); lIt++)
        {
            lNames += lMaps.getItem(lIt).getTitle() + (lMaps.getItem(lIt).isChecked() ? "*" : "") + ";";
        }
        // Six maps, with Transport Map checked as the one shown at start.
        assertEquals("OpenStreetMap;Öpnvkarte;OpenCycleMap;Transport Map*;Landscape;World Imagery;", lNames);
        ((MenuBuilder)lMaps).performItemAction(lMaps.getItem(0), 0);
        // Choosing item 0 switches the map and renames the about item after it.
        assertEquals("OpenStreetMap", lMap.getCurrentMapName());
        assertEquals("OpenStreetMap", lMenu.findItem(R.id.menu_item_about_map).getTitle().toString());
        MapUser.settle(lMap, 2000);
        // Pixel (5, 400) now shows the newly chosen map's tile colour.
        assertEquals(OPENSTREETMAP_TILE, MapUser.draw(lMap).getPixel(5, 400) & 0xFFFFFF);

        // The about item opens a dialog titled with the map's name, and its content names the map
        // too.
        lActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, lMenu.findItem(R.id.menu_item_about_map));
        assertEquals("OpenStreetMap", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.textViewContent).contains("OpenStreetMap"));

        // Refresh downloads the shown tiles again
        lActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, lMenu.findItem(R.id.menu_item_refresh));
        MapUser.draw(lMap);
        // Right after a refresh the progress bar shows while tiles download again; after settling
        // it is INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, lActivity.findViewById(R.id.mapProgressBar).getVisibility());
        MapUser.settle(lMap, 2000);
        MapUser.draw(lMap);
        assertEquals(View.INVISIBLE, lActivity.findViewById(R.id.mapProgressBar).getVisibility());

        lActivity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, lMenu.findItem(R.id.menu_item_settings));
        // Settings open as a separate activity; only its intent is checked.
        assertEquals(SettingsActivity.class.getName(), shadowOf(lActivity).getNextStartedActivity().getComponent().getClassName());

        MapUser.drag(lMap, 100, 100, 80, 60);
        double[] lCentre = lMap.getCurrentCentralLatLon().clone();
        // recreate destroys and rebuilds the activity from its saved state; the new map view must
        // keep the chosen map and the dragged centre within 1e-5 degrees.
        lController.recreate();
        VMapView lRestored = (VMapView)lController.get().findViewById(R.id.map_view);
        assertNotEquals(lMap, lRestored);
        assertEquals("OpenStreetMap", lRestored.getCurrentMapName());
        assertEquals(lCentre[0], lRestored.getCurrentCentralLatLon()[0], 1e-5);
        assertEquals(lCentre[1], lRestored.getCurrentCentralLatLon()[1], 1e-5);
    }

    @Test
    public void mapActivityCentresOnTheNodeOrTheWayOfItsIntent() throws Exception
    {
        AppHost.createServices();
        // One base intent is copied for each launch, so the node and way extras never share an
        // intent.
        Intent lIntent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
        MapActivity lActivity = Robolectric.buildActivity(MapActivity.class, new Intent(lIntent).putExtra(MapActivity.sNodeId, 1005L)).setup().get();
        VMapView lMap = (VMapView)lActivity.findViewById(R.id.map_view);
        MapUser.settle(lMap, 3000);
        // Centred on node 1005 itself, with its balloon already open.
        assertEquals(43.6052, lMap.getCurrentCentralLatLon()[0], 1e-6);
        assertEquals(1.4476, lMap.getCurrentCentralLatLon()[1], 1e-6);
        assertEquals("Pont Vieux\n1301", text(lMap, R.id.balloonTextView));

        // The tram platform way 2001 lies between its nodes 1020 and 1021
        lActivity = Robolectric.buildActivity(MapActivity.class, new Intent(lIntent).putExtra(MapActivity.sWayId, 2001L)).setup().get();
        // For a way, the balloon gives the platform's own ref 1303, and tapping it starts the stop
        // screen with sWayId.
        lMap = (VMapView)lActivity.findViewById(R.id.map_view);
        MapUser.settle(lMap, 3000);
        assertEquals(43.60528, lMap.getCurrentCentralLatLon()[0], 1e-6);
        assertEquals(1.44765, lMap.getCurrentCentralLatLon()[1], 1e-6);
        assertEquals("Pont Vieux\n1303", text(lMap, R.id.balloonTextView));
        MapUser.tapBalloon(lMap);
        assertEquals(2001L, shadowOf(lActivity).getNextStartedActivity().getLongExtra(OsmElemActivity.sWayId, 0));
    }

    private static String text(View pParent, int pId)
    {
        // Fails as an assertion instead of with a NullPointerException when the parent view is
        // missing.
        assertNotNull(pParent);
        return ((TextView)pParent.findViewById(pId)).getText().toString();
    }

    private static void assertPixel(float pX, float pY, PointF pActual)
    {
        // A tolerance of 1.5 px absorbs the rounding between degrees and pixels.
        assertEquals(pX, pActual.x, 1.5);
        assertEquals(pY, pActual.y, 1.5);
    }
}
