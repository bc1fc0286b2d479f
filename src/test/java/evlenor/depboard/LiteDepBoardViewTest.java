/*
 * Checks LiteDepBoardView.ElementIsValid against tag sets on nodes, ways, a relation and null, and
 * checks that a view given no element shows the no-departure text once a service is set and it
 * refreshes. The node(), way() and tags() helpers build elements whose only differences are their
 * tags, so each verdict rests on tags and element type alone.
 */
package evlenor.depboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.TreeMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import evlenor.map.Node;
import evlenor.map.OsmElement;
import evlenor.map.Relation;
import evlenor.map.Way;

@RunWith(RobolectricTestRunner.class)
public class LiteDepBoardViewTest
{
    @Test
    public void tisseoStopNodesAndTramPlatformWaysAreValidStopPositionsAndOthersAreNot()
    {
        // Tisséo bus_stop and tram_stop nodes pass, but adding public_transport=stop_position to
        // either turns the verdict to false. A railway=station node, by contrast, passes only with
        // stop_position.
        assertTrue(valid(node("operator", "Tisséo", "highway", "bus_stop")));
        assertTrue(valid(node("operator", "Tisséo", "railway", "tram_stop")));
        assertTrue(valid(node("operator", "Tisséo", "railway", "station", "public_transport", "stop_position")));
        assertFalse(valid(node("operator", "Tisséo", "highway", "bus_stop", "public_transport", "stop_position")));
        assertFalse(valid(node("operator", "Tisséo", "railway", "tram_stop", "public_transport", "stop_position")));
        // A missing operator, or one other than Tisséo, fails even with a stop tag.
        assertFalse(valid(node("operator", "SNCF", "highway", "bus_stop")));
        assertFalse(valid(node("highway", "bus_stop")));
        assertFalse(valid(node("operator", "Tisséo", "amenity", "shelter")));

        // Among Tisséo platform ways, only the one tagged tram=yes passes; bus=yes does not.
        assertTrue(valid(way("operator", "Tisséo", "public_transport", "platform", "tram", "yes")));
        assertFalse(valid(way("operator", "Tisséo", "public_transport", "platform", "bus", "yes")));
        assertFalse(valid(way("operator", "SNCF", "public_transport", "platform", "tram", "yes")));

        // A relation fails even with the Tisséo operator, and null fails without throwing.
        assertFalse(valid(new Relation(3005, tags("operator", "Tisséo", "type", "route"), new Vector<Relation.Member>())));
        assertFalse(valid(null));
    }

    @Test
    public void noElementShowsNoDepartureOnceTheServiceIsSetAndOnRefresh()
    {
        LiteDepBoardView lView = new LiteDepBoardView(RuntimeEnvironment.getApplication());
        // setOsmElement returns false when given no element.
        assertFalse(lView.setOsmElement(null));
        // The service is set after the element and refresh runs last; the no-departure text is
        // read after this order.
        lView.setDepBoardService(Robolectric.buildService(VDepBoardService.class).create().get());
        lView.refresh();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_departure),
                ((TextView)lView.findViewById(R.id.textViewVarious)).getText().toString());
    }

    private static boolean valid(OsmElement pElement)
    {
        return LiteDepBoardView.ElementIsValid(pElement);
    }

    private static Node node(String... pTags)
    {
        return new Node(1, tags(pTags), 43.6, 1.44);
    }

    private static Way way(String... pTags)
    {
        return new Way(2, tags(pTags), new Vector<Long>());
    }

    /**
     * Reads pTags as key, value pairs: ("operator", "SNCF", "highway", "bus_stop") gives two
     * entries. With an odd count, the last key reads past the end of the array and throws.
     */
    private static TreeMap<String, String> tags(String... pTags)
    {
        TreeMap<String, String> lTags = new TreeMap<String, String>();
        for(int lIt = 0; lIt < pTags.length; lIt += 2)
        {
            lTags.put(pTags[lIt], pTags[lIt + 1]);
        }
        return lTags;
    }
}
