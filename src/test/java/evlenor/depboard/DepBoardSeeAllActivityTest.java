/*
 * Tests the see-all-same-name page in two ways. The first test opens the stop screen near Place du
 * Marché, taps the see-all button, and builds DepBoardSeeAllActivity from the intent the screen
 * tried to start, since Robolectric records startActivity without launching anything. After the
 * loads settle, it checks the title, the hidden progress bar, the stop list with its two refs, and
 * one departure list merging the departures of both stops; tapping the second stop must open the
 * map on node 1002. The second test calls VDepBoardService directly: a two-stop request overlapped
 * by a request for one of its stops must still end in LOADED.
 */
package evlenor.depboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import evlenor.map.MapActivity;
import evlenor.map.MapUser;
import evlenor.map.OsmElemActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DepBoardSeeAllActivityTest
{
    // Stand-in data: nodes 1001 (ref 1101, line L2) and 1002 (ref 1102, lines L2 and 14) are
    // both "Place du Marché"
    private static final double[] PLACE_DU_MARCHE = {43.6061, 1.4482};

    @Test
    public void seeAllMergesTheDeparturesOfTheStopsSharingTheNameAndOpensOneOnTheMap() throws Exception
    {
        OsmElemActivity lStop = MapUser.openStop(PLACE_DU_MARCHE);
        lStop.findViewById(R.id.buttonSeeAllSameName).performClick();
        Intent lIntent = shadowOf(lStop).getNextStartedActivity();
        DepBoardSeeAllActivity lActivity = Robolectric.buildActivity(DepBoardSeeAllActivity.class, lIntent).setup().get();
        // Five seconds lets the departure loads for both refs finish before the list and the
        // progress bar are read.
        AppHost.settle(5000);

        assertEquals("Place du Marché", lActivity.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, lActivity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("2 stops", text(lActivity.findViewById(R.id.globalStopListLayout), R.id.textViewStopListTitle));
        ViewGroup lStops = (ViewGroup)lActivity.findViewById(R.id.layoutStopList);
        assertEquals(2, lStops.getChildCount());
        assertEquals("1101", text(lStops.getChildAt(0), R.id.nodeRef));
        assertEquals("1102", text(lStops.getChildAt(1), R.id.nodeRef));

        ListView lDepartures = (ListView)lActivity.findViewById(R.id.listview);
        Set<String> lMerged = new HashSet<String>();
        // Rows are built through the adapter, not read from laid-out children, so rows off screen
        // count too; comparing sets checks which rows exist and ignores their order.
        for(int lIt = 0; lIt < lDepartures.getAdapter().getCount(); lIt++)
        {
            View lRow = lDepartures.getAdapter().getView(lIt, null, lDepartures);
            // Each row becomes "ref line destination", for example "1102 14 Rangueil Haut
            // (TOULOUSE)".
            lMerged.add(text(lRow, R.id.nodeRef) + " " + text(lRow, R.id.textView) + " " + text(lRow, R.id.destination));
        }
        assertEquals(new HashSet<String>(Arrays.asList("1101 L2 Université Est (TOULOUSE)",
                "1102 L2 Minimes Nord (TOULOUSE)", "1102 14 Rangueil Haut (TOULOUSE)")), lMerged);

        // The second stop in the list has ref 1102, which is node 1002, the id the map intent must
        // carry.
        lStops.getChildAt(1).performClick();
        Intent lMap = shadowOf(lActivity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), lMap.getComponent().getClassName());
        assertEquals(1002L, lMap.getLongExtra(MapActivity.sNodeId, 0));
    }

    @Test
    public void theStopsLoadEndsLoadedWhenAnotherLoadOfOneOfThemOverlapsIt() throws Exception
    {
        VDepBoardService lService = Robolectric.buildService(VDepBoardService.class).create().get();
        VDepBoardService.OnUpdateListener lListener = pElement -> {};
        // The second request asks for 1101 while the first, covering 1101 and 1102, is still
        // loading; the test checks that this overlap does not leave the wider request stuck.
        lService.requestDepartureBoards(Arrays.asList("1101", "1102"), false, lListener);
        lService.requestDepartureBoards(Arrays.asList("1101"), false, lListener);
        AppHost.settle(3000);
        // requestDepartureBoards returns the key that getState looks up, so asking again for the
        // same pair reads the state of the first request.
        assertEquals(VDepBoardService.LOADED,
                lService.getState(lService.requestDepartureBoards(Arrays.asList("1101", "1102"), false, lListener)));
    }

    private static String text(View pParent, int pId)
    {
        return ((TextView)pParent.findViewById(pId)).getText().toString();
    }
}
