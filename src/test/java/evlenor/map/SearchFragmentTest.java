/*
 * Robolectric tests of the stop search, which opens from drawer item 1 of VDepBoardActivity. They
 * check the status line and the rows for a query, how accents, case, hyphens and refs are matched,
 * which answer wins when queries overlap, how recycled rows redraw, and that a destroyed app is
 * not called back. search submits text through the SearchView, waits, then returns the result
 * list. rows formats only the rows already laid out as "name ref [lines]", and status reads the
 * line above the list.
 */
package evlenor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import evlenor.depboard.AppHost;
import evlenor.depboard.R;
import evlenor.depboard.VDepBoardActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest
{
    @Test
    public void aNameFindsItsStopsWhoseRowsOpenToDeparturesMapMoreAndBookmark() throws Exception
    {
        VDepBoardActivity lActivity = openSearch();
        // A lowercase query without accents still finds "Place du Marché".
        ListView lList = search(lActivity, "place du marche");
        assertEquals("2 results for \"place du marche\" :", status(lActivity));
        assertEquals("[Place du Marché 1101 [L2], Place du Marché 1102 [L2, 14]]", rows(lList).toString());
        View lRow = lList.getChildAt(0);
        // Robolectric's shadow drawable gives the resource it was made from, here the bus icon of
        // a bus stop.
        assertEquals(R.drawable.bus, shadowOf(((ImageView)lRow.findViewById(R.id.imageViewNodeInfo)).getDrawable()).getCreatedFromResId());

        // The row opens to the stop's next departures
        MapUser.assertRowOpens(lActivity, lRow, 1001L);

        // Bookmarked through the service: a row drawn again shows it checked
        lRow.findViewById(R.id.bookmarksCheckBoxContainer).performClick();
        // Drawn with a null convertView, the new row takes its checked state from the bookmark
        // service and not from the clicked view.
        View lRedrawn = lList.getAdapter().getView(0, null, lList);
        assertTrue(((CheckBox)lRedrawn.findViewById(R.id.bookmarksCheckBox)).isChecked());

        // A search the server refuses is reported
        search(lActivity, "(");
        // When the server refuses the query, the status line shows the loading_failed text instead
        // of a result count.
        assertEquals(lActivity.getString(R.string.loading_failed), status(lActivity));
    }

    @Test
    public void theSearchIgnoresCaseAccentsAndHyphensOfTheInputAndMatchesRefs() throws Exception
    {
        VDepBoardActivity lActivity = openSearch();
        // An accent typed in the query is ignored, and "minimes" matches the start of "Minimes
        // Nord".
        assertEquals("[Minimes Nord 1105 [L2]]", rows(search(lActivity, "MINIMÉS")).toString());
        assertEquals("[Écoles 1104 [14]]", rows(search(lActivity, "ecoles")).toString());
        // The hyphen in the query matches the space in the name, and both Pont Vieux stops are
        // found.
        assertEquals("[Pont Vieux 1301 [T1], Pont Vieux 1303 [T1]]", rows(search(lActivity, "pont-vieux")).toString());
        // A ref alone finds its stop.
        assertEquals("[Prairie 1304 [T1]]", rows(search(lActivity, "1304")).toString());
    }

    @Test
    public void aSearchSubmittedAsSoonAsTheFieldShowsOrBeforeAnEarlierOneIsAnsweredShowsTheLastOne() throws Exception
    {
        AppHost.createServices();
        // The activity is built directly, not through openSearch, so the query can go in before
        // the data service is bound.
        VDepBoardActivity lActivity = Robolectric.buildActivity(VDepBoardActivity.class).setup().get();
        ListView lDrawer = (ListView)lActivity.findViewById(R.id.left_drawer);
        lDrawer.performItemClick(lDrawer.getAdapter().getView(1, null, lDrawer), 1, 1);
        // Submitted as soon as the field shows, before the data service is bound
        SearchView lSearch = null;
        // Runs main-looper tasks one at a time, at most 100, until the SearchView exists and is
        // shown; this is the earliest moment a user could submit.
        for(int lStep = 0; lStep < 100 && (lSearch == null || !lSearch.isShown()); lStep++)
        {
            shadowOf(Looper.getMainLooper()).runOneTask();
            lSearch = AppHost.find(lActivity.getWindow().getDecorView(), SearchView.class);
        }
        lSearch.setQuery("ecoles", true);
        AppHost.settle(500);

        // The answer to "minimes" comes after the one to "ecoles", submitted again meanwhile
        lSearch.setQuery("ecoles", true);
        lSearch.setQuery("minimes", true);
        ListView lList = search(lActivity, "ecoles");
        // The singular "result" is used for a count of one.
        assertEquals("1 result for \"ecoles\" :", status(lActivity));
        assertEquals("[Écoles 1104 [14]]", rows(lList).toString());
    }

    @Test
    public void rowsDrawnAgainFollowTheLinesSettingAndTheBookmarkMode() throws Exception
    {
        ListView lList = search(openSearch(), "place du marche");
        // The cast requires that the search list uses OsmElemArrayAdapter.
        OsmElemArrayAdapter lAdapter = (OsmElemArrayAdapter)lList.getAdapter();
        View lRow = lAdapter.getView(0, null, lList);

        // Without lines, a row drawn again for another stop shows none of its former stop's
        lAdapter.setOsmDataMan(null);
        // Row 0's view is reused for position 1, whose stop has lines L2 and 14, and with no data
        // manager the lines view must be hidden, not left with row 0's lines.
        assertEquals(View.GONE, lAdapter.getView(1, lRow, lList).findViewById(R.id.linesListView).getVisibility());

        // Drawn with no bookmark mode, then with a bookmark listener, the row shows the control
        lAdapter.setBookmarkService(null);
        lAdapter.getView(0, lRow, lList);
        lAdapter.setOnClickBookmarkListener(new View.OnClickListener() { public void onClick(View pView) {} });
        // The same view is redrawn after a listener is set, so the bookmark control must come back
        // even though the previous draw hid or dropped it.
        assertEquals(View.VISIBLE, lAdapter.getView(0, lRow, lList).findViewById(R.id.bookmarksCheckBoxContainer).getVisibility());
    }

    @Test
    public void theSearchListOfAClosedAppIsNoLongerCalledBySpecificViewService() throws Exception
    {
        AppHost.createServices();
        ActivityController<VDepBoardActivity> lApp = Robolectric.buildActivity(VDepBoardActivity.class).setup();
        AppHost.clickDrawerItem(lApp.get(), 1);
        // A one-element array lets the anonymous connection store the service in a local that must
        // be effectively final.
        final SpecificViewService[] lService = new SpecificViewService[1];
        // The binding is made on the application context, so it outlives the activity destroyed
        // below.
        lApp.get().getApplicationContext().bindService(new Intent(lApp.get(), SpecificViewService.class), new ServiceConnection()
        {
            public void onServiceConnected(ComponentName pName, IBinder pBinder)
            {
                lService[0] = ((SpecificViewService.SpecificViewServiceBinder)pBinder).getService();
            }
            public void onServiceDisconnected(ComponentName pName) {}
        }, Context.BIND_AUTO_CREATE);
        // pause, stop and destroy close the app's search list before the service changes.
        lApp.pause().stop().destroy();
        AppHost.settle(100);

        // The service's next change reaches no list of the closed app
        lService[0].addSpecificNodeFragmentClass(OsmSpecificFragment.class);
    }

    private static VDepBoardActivity openSearch() throws Exception
    {
        AppHost.createServices();
        VDepBoardActivity lActivity = Robolectric.buildActivity(VDepBoardActivity.class).setup().get();
        AppHost.clickDrawerItem(lActivity, 1);
        return lActivity;
    }

    private static ListView search(VDepBoardActivity pActivity, String pText) throws Exception
    {
        // Passing true submits the query, as pressing the search key would.
        AppHost.find(pActivity.getWindow().getDecorView(), SearchView.class).setQuery(pText, true);
        AppHost.settle(3000);
        return (ListView)pActivity.findViewById(R.id.listview);
    }

    private static String status(VDepBoardActivity pActivity)
    {
        return ((TextView)pActivity.findViewById(R.id.variousTextView)).getText().toString();
    }

    /** Each row as "name ref [lines]". */
    private static List<String> rows(ListView pList)
    {
        List<String> lRows = new ArrayList<String>();
        // getChildCount counts only laid-out rows, so results below the visible area are not
        // listed.
        for(int lIndex = 0; lIndex < pList.getChildCount(); lIndex++)
        {
            View lRow = pList.getChildAt(lIndex);
            List<String> lLines = new ArrayList<String>();
            ViewGroup lButtons = (ViewGroup)lRow.findViewById(R.id.layoutLineList);
            for(int lButton = 0; lButton < lButtons.getChildCount(); lButton++)
            {
                TextView lRef = (TextView)lButtons.getChildAt(lButton).findViewById(R.id.textView);
                // Children of the line list without a textView are skipped.
                if(lRef != null)
                {
                    lLines.add(lRef.getText().toString());
                }
            }
            // List.toString gives the lines as "[L2, 14]".
            lRows.add(((TextView)lRow.findViewById(R.id.nodeName)).getText() + " "
                    + ((TextView)lRow.findViewById(R.id.nodeRef)).getText() + " " + lLines);
        }
        return lRows;
    }
}
