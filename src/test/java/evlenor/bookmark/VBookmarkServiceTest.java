/*
 * Checks that VBookmarkService writes its store on each add and remove and reads it back when a
 * new instance is created. Three instances run in sequence: the first adds a named node and a
 * two-node way, the second reads them and removes the node, and the third confirms that only the
 * node went.
 */
package evlenor.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import evlenor.map.Node;
import evlenor.map.Way;

@RunWith(RobolectricTestRunner.class)
public class VBookmarkServiceTest
{
    @Test
    public void theBookmarkFileIsWrittenOnEachChangeAndReadBackAtTheNextStart() throws Exception
    {
        // The service is built and created directly by Robolectric, with no binding.
        VBookmarkService lService = Robolectric.buildService(VBookmarkService.class).create().get();
        TreeMap<String, String> lTags = new TreeMap<String, String>();
        lTags.put("name", "Place du Marché");
        lService.add(new Node(1001, lTags, 43.6061, 1.4482), null);
        Map<Long, Node> lWayNodes = new HashMap<Long, Node>();
        lWayNodes.put(1020L, new Node(1020, new TreeMap<String, String>(), 43.60528, 1.44745));
        lWayNodes.put(1021L, new Node(1021, new TreeMap<String, String>(), 43.60528, 1.44785));
        // Node 1099 is in the map but not in the way's node list, so the size of 2 read back below
        // shows that only the listed nodes are stored with the way.
        lWayNodes.put(1099L, new Node(1099, new TreeMap<String, String>(), 43.0, 1.0));
        // The second argument maps each id to its node for the way's points; the node add above
        // passes null there.
        lService.add(new Way(2001, new TreeMap<String, String>(), new Vector<Long>(Arrays.asList(1020L, 1021L))), lWayNodes);

        // A new instance has no values in memory, so each one read here comes from the stored
        // file.
        VBookmarkService lRead = Robolectric.buildService(VBookmarkService.class).create().get();
        Node lNode = lRead.getNode(1001L);
        assertEquals("Place du Marché", lNode.keyToValue.get("name"));
        // A delta of 0 asks for the exact coordinates, with no rounding allowed in the round trip.
        assertEquals(43.6061, lNode.lat, 0);
        assertEquals(1.4482, lNode.lon, 0);
        assertEquals(Arrays.asList(1020L, 1021L), lRead.getWay(2001L).nodeIds);
        // Only the way's own nodes are kept with it
        assertEquals(2, lRead.getWayNodes(2001L).size());
        assertEquals(1.44785, lRead.getWayNodes(2001L).get(1021L).lon, 0);

        lRead.removeNode(1001L);
        // The removal on lRead must itself write the store, or this third instance would still
        // find node 1001.
        lRead = Robolectric.buildService(VBookmarkService.class).create().get();
        assertFalse(lRead.containsNode(1001L));
        assertTrue(lRead.containsWay(2001L));
    }
}
