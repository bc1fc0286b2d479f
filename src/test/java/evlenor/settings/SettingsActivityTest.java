/*
 * Drives SettingsActivity under Robolectric: opening it from the main activity's drawer, editing
 * the three list settings through their default boxes and seek-bar dialogs, the restore-defaults,
 * empty-cache and versions entries, the debug category revealed by a button sequence on the map,
 * and InitializeSettings, which writes defaults and migrates an old JSON settings file. The
 * helpers click, pick and confirm act on the preference list and on the latest dialog ShadowDialog
 * recorded, so confirm must come right after the click that opens its dialog. AppHost.settle
 * follows steps that load data or touch files, before their results are checked.
 */
package evlenor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowZoomButtonsController;
import org.robolectric.util.ReflectionHelpers;

import evlenor.depboard.AppHost;
import evlenor.depboard.R;
import evlenor.depboard.VDepBoardActivity;
import evlenor.map.OsmElemActivity;
import evlenor.map.VMapView;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
    @Test
    public void listSettingsRestoreDefaultsEmptyCacheAndVersions() throws Exception
    {
        AppHost.createServices();
        VDepBoardActivity lApp = Robolectric.buildActivity(VDepBoardActivity.class).setup().get();
        // A stop screen, refreshed, fills the data cache (an earlier test may have loaded it)
        OsmElemActivity lStop = Robolectric.buildActivity(OsmElemActivity.class, new Intent().putExtra(OsmElemActivity.sNodeId, 1001L)).setup().get();
        AppHost.settle(2000);
        shadowOf(lStop).clickMenuItem(R.id.menu_item_refresh);
        AppHost.settle(2000);
        // The cache file name is built from the Overpass QL query for node 1001, so this path
        // holds only while the stop screen sends that exact query.
        File lCached = new File(lApp.getFilesDir(), "OverpassQL_node(1001);out;.xml");
        assertTrue(lCached.exists());
        SettingsActivity lSettings = openSettings(lApp);

        // Each list: untick its default, pick an entry on the seek bar, confirm
        assertEquals("100 MB", lSettings.findPreference("keyMaxFileCacheSizeValue").getTitle().toString());
        // While a list's default box is ticked, its value entry is disabled and its title shows
        // the default.
        assertFalse(lSettings.findPreference("keyMaxFileCacheSizeValue").isEnabled());
        // Index 1 on the cache-size seek bar is 25 MB, and the getter then reads 25 from the
        // stored value.
        pick(lSettings, "keyMaxFileCacheSize", 1, "25 MB");
        assertEquals(25, SettingsActivity.GetMaxFileCacheSizeInMio(lApp));
        assertEquals("7 days", lSettings.findPreference("keyLifeSpanValue").getTitle().toString());
        // Index 4 on the life-span bar is 30 days; below, index 2 on the map-stretch bar is 1.5.
        pick(lSettings, "keyLifeSpan", 4, "30 days");
        assertEquals(30, SettingsActivity.GetLifeSpanInDays(lApp));
        assertEquals("1.0", lSettings.findPreference("keyMapStretchValue").getTitle().toString());
        pick(lSettings, "keyMapStretch", 2, "1.5");
        assertEquals(1.5, SettingsActivity.GetMapStretch(lApp), 0);

        // Restore defaults, after its confirm
        click(lSettings, "keyRestoreDefaultSettings");
        // After the positive button, titles, disabled state and getters all return to the defaults
        // together: 100, 7 and 1.0.
        confirm();
        assertEquals("100 MB", lSettings.findPreference("keyMaxFileCacheSizeValue").getTitle().toString());
        assertEquals("7 days", lSettings.findPreference("keyLifeSpanValue").getTitle().toString());
        assertEquals("1.0", lSettings.findPreference("keyMapStretchValue").getTitle().toString());
        assertFalse(lSettings.findPreference("keyLifeSpanValue").isEnabled());
        assertEquals(100, SettingsActivity.GetMaxFileCacheSizeInMio(lApp));
        assertEquals(7, SettingsActivity.GetLifeSpanInDays(lApp));
        assertEquals(1.0, SettingsActivity.GetMapStretch(lApp), 0);

        // Empty cache, after its confirm
        click(lSettings, "keyEmptyCache");
        confirm();
        // The file the stop screen cached under getFilesDir is gone, so emptying the cache reaches
        // the files directory.
        assertFalse(lCached.exists());

        // Versions
        click(lSettings, "keyVersions");
        Dialog lDialog = ShadowDialog.getLatestDialog();
        assertEquals(lApp.getString(R.string.news), shadowOf(lDialog).getTitle().toString());
        // Only the start of the text is checked, so release notes can be added after this first
        // entry without breaking the test.
        assertTrue(((TextView)lDialog.findViewById(R.id.textViewContent)).getText().toString().startsWith("1.0: first version."));
    }

    @Test
    public void debugSettingsAfterTheMapsHiddenCombinationShowDebugInfoAndRestrictTheMap() throws Exception
    {
        AppHost.createServices();
        ActivityController<VDepBoardActivity> lController = Robolectric.buildActivity(VDepBoardActivity.class).setup();
        VDepBoardActivity lApp = lController.get();
        AppHost.settle(2000);
        // Before the sequence, findPreference returns null, so the category is absent from the
        // screen, not merely hidden.
        assertNull(openSettings(lApp).findPreference("keyDebugCategory"));

        // Zoom out, zoom in, my location, three times over, then settings from the map's menu
        VMapView lMap = (VMapView)lApp.findViewById(R.id.map_view);
        // The zoom controller comes from VMapView's private field by reflection, so renaming that
        // field breaks this test; its shadow lets the buttons be clicked with no map drawn.
        ShadowZoomButtonsController lZoom = Shadow.extract(ReflectionHelpers.getField(lMap, "mZoomButtonsControler"));
        // Three rounds of zoom out, zoom in and a tap on the location checkbox are what this test
        // relies on to reveal keyDebugCategory.
        for(int i = 0; i < 3; i++)
        {
            lZoom.simulateZoomOutButtonClick();
            lZoom.simulateZoomInButtonClick();
            lApp.findViewById(R.id.checkboxLocation).performClick();
        }
        shadowOf(lApp).clickMenuItem(R.id.menu_item_settings);
        // Robolectric does not launch started activities, so the intent from the menu item is
        // taken and used to build SettingsActivity.
        SettingsActivity lSettings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(lApp).getNextStartedActivity()).setup().get();
        assertTrue(lSettings.findPreference("keyDebugCategory") != null);
        click(lSettings, "keyDebugInfoEnable");
        click(lSettings, "keyRestrictMapEnable");
        assertTrue(SettingsActivity.GetDebugInfoEnable(lApp));
        assertTrue(SettingsActivity.GetRestrictMapEnable(lApp));

        // Back on the map: debug info on (a private flag: the host draws no map), and no zooming
        // out past the Toulouse box
        lController.pause().resume();
        assertTrue((Boolean)ReflectionHelpers.getField(lMap, "mDebug"));
        // Twenty zoom-out clicks, each followed by one second of idle main-looper time so
        // scheduled work runs, would pass far beyond the restricted box; the map must still sit at
        // level 12, within 0.5.
        for(int i = 0; i < 20; i++)
        {
            lZoom.simulateZoomOutButtonClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(12.0, lMap.getZoomLevel(), 0.5);

        // The stop screen has its OSM tab
        OsmElemActivity lStop = Robolectric.buildActivity(OsmElemActivity.class, new Intent().putExtra(OsmElemActivity.sNodeId, 1001L)).setup().get();
        AppHost.settle(2000);
        ViewGroup lTabs = (ViewGroup)lStop.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, lTabs.getVisibility());
        // With debug info on, the stop screen shows its tabs and the node's raw keys, here
        // including operator.
        assertTrue(((TextView)lStop.findViewById(R.id.keys_text_view)).getText().toString().contains("operator"));
    }

    @Test
    public void initializeSettingsWritesTheDefaultsThenMigratesTheOldSettingsFileOnce() throws Exception
    {
        Context lContext = RuntimeEnvironment.getApplication();
        SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(lContext);
        // Both action flags are set to true first, to show that InitializeSettings clears them
        // back to false.
        lPrefs.edit().putBoolean("keyRestoreDefaultSettings", true).putBoolean("keyEmptyCache", true).commit();
        SettingsActivity.InitializeSettings(lContext);
        // Defaults are stored as strings, 100 and 7, because list preferences keep string values.
        assertEquals("100", lPrefs.getString("keyMaxFileCacheSizeValue", null));
        assertEquals("7", lPrefs.getString("keyLifeSpanValue", null));
        assertFalse(lPrefs.getBoolean("keyRestoreDefaultSettings", true));
        assertFalse(lPrefs.getBoolean("keyEmptyCache", true));

        // The old file's own size is kept; its life span, on default, gets the default
        File lOld = new File(lContext.getFilesDir(), "Settings.json");
        // A field with useDefault false keeps its value, 200, while useDefault true drops the
        // file's 30 in favour of the default 7.
        write(lOld, "{\"maxFileCacheSize\":{\"value\":200,\"useDefault\":false},\"lifeSpan\":{\"value\":30,\"useDefault\":true}}");
        SettingsActivity.InitializeSettings(lContext);
        assertFalse(lOld.exists());
        assertEquals(200, SettingsActivity.GetMaxFileCacheSizeInMio(lContext));
        assertEquals(7, SettingsActivity.GetLifeSpanInDays(lContext));
        // With the file deleted, a further call leaves the migrated 200 alone, so migration
        // happens once.
        SettingsActivity.InitializeSettings(lContext);
        assertEquals(200, SettingsActivity.GetMaxFileCacheSizeInMio(lContext));

        // A file missing a field changes nothing and stays for the next start
        write(lOld, "{\"maxFileCacheSize\":{\"value\":10,\"useDefault\":false}}");
        SettingsActivity.InitializeSettings(lContext);
        assertTrue(lOld.exists());
        assertEquals(200, SettingsActivity.GetMaxFileCacheSizeInMio(lContext));
    }

    private static void write(File pFile, String pText) throws Exception
    {
        try(FileWriter lWriter = new FileWriter(pFile))
        {
            lWriter.write(pText);
        }
    }

    /**
     * Opens settings the way a user would: drawer item 5, checked by its label, is clicked, and
     * the intent it starts builds SettingsActivity. A reordered drawer shows up as a label
     * mismatch rather than as a wrong screen.
     */
    private static SettingsActivity openSettings(VDepBoardActivity pApp) throws Exception
    {
        ListView lDrawer = (ListView)pApp.findViewById(R.id.left_drawer);
        View lItem = lDrawer.getAdapter().getView(5, null, lDrawer);
        assertEquals(pApp.getString(R.string.settings), ((TextView)lItem.findViewById(R.id.textView)).getText().toString());
        lDrawer.performItemClick(lItem, 5, 5);
        Intent lIntent = shadowOf(pApp).getNextStartedActivity();
        SettingsActivity lSettings = Robolectric.buildActivity(SettingsActivity.class, lIntent).setup().get();
        AppHost.settle(200);
        return lSettings;
    }

    /** Unticks the list's default box, moves its seek bar to pIndex and confirms. */
    private static void pick(SettingsActivity pSettings, String pKey, int pIndex, String pEntry) throws Exception
    {
        // Each list uses two keys, its name plus Default for the box and its name plus Value for
        // the list; unticking the box is what enables the list.
        click(pSettings, pKey + "Default");
        assertTrue(pSettings.findPreference(pKey + "Value").isEnabled());
        click(pSettings, pKey + "Value");
        AlertDialog lDialog = (AlertDialog)ShadowDialog.getLatestDialog();
        ((SeekBar)lDialog.findViewById(R.id.seekBar1)).setProgress(pIndex);
        // The dialog's value label follows the seek bar before confirming, so the entry text is
        // checked there and again as the preference title afterwards.
        assertEquals(pEntry, ((TextView)lDialog.findViewById(R.id.value)).getText().toString());
        confirm();
        assertEquals(pEntry, pSettings.findPreference(pKey + "Value").getTitle().toString());
    }

    /**
     * Package-private so CustomListPreferenceTest reuses it. The key is looked up among the
     * adapter's items, not by a fixed position, so categories and order don't matter, and the
     * click goes through the list as a tap would; a key with no item, such as one in a removed
     * category, fails with an AssertionError.
     */
    static void click(SettingsActivity pSettings, String pKey)
    {
        ListView lList = pSettings.getListView();
        ListAdapter lAdapter = lList.getAdapter();
        for(int i = 0; i < lAdapter.getCount(); i++)
        {
            Object lItem = lAdapter.getItem(i);
            if(lItem instanceof Preference && pKey.equals(((Preference)lItem).getKey()))
            {
                // A fresh row from the adapter is passed as the clicked view, and the position
                // doubles as the item id.
                lList.performItemClick(lAdapter.getView(i, null, lList), i, i);
                return;
            }
        }
        throw new AssertionError(pKey + " not on the screen");
    }

    /**
     * Presses the positive button of the most recent dialog, so it must follow the click that
     * opened that dialog, then settles so the stored result can be read.
     */
    private static void confirm() throws Exception
    {
        AlertDialog lDialog = (AlertDialog)ShadowDialog.getLatestDialog();
        lDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(200);
    }
}
