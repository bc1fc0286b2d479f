/*
 * Tests of VHelper and Node: which board filter a node gets from its operator and type tags, node
 * equality by id, and a failed HTTP request. node() builds a Node with id 1 at fixed coordinates
 * from alternating key and value strings.
 */
package evlenor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import evlenor.depboard.DepartureBoardFragment;
import evlenor.sncf.SncfDepBoardFragment;

@RunWith(RobolectricTestRunner.class)
public class VHelperTest
{
    @Test
    public void aStopGetsTheFilterOfItsBoardWhoseOperatorTheMapDataIsAskedFor()
    {
        MapFragment.ElementFilter lTisseo = DepartureBoardFragment.GetElementFilter();
        MapFragment.ElementFilter lSncf = SncfDepBoardFragment.GetElementFilter();
        assertEquals("Tisséo", lTisseo.getOsmOperatorFilter());
        assertEquals("SNCF", lSncf.getOsmOperatorFilter());

        // assertSame requires the same filter objects that the board classes return, not equal
        // copies.
        assertSame(lTisseo, VHelper.GetAElementFilter(node("operator", "Tisséo", "highway", "bus_stop")));
        // A Tisséo subway station gets the Tisséo filter, like a Tisséo bus stop.
        assertSame(lTisseo, VHelper.GetAElementFilter(node("operator", "Tisséo", "railway", "station", "station", "subway")));
        assertSame(lSncf, VHelper.GetAElementFilter(node("operator", "SNCF", "railway", "station")));
        // The SNCF filter covers railway stations only, so an SNCF bus stop gets no filter.
        assertNull(VHelper.GetAElementFilter(node("operator", "SNCF", "highway", "bus_stop")));
        assertNull(VHelper.GetAElementFilter(node("name", "Place du Marché")));
    }

    @Test
    public void aNodeEqualsANodeOfTheSameIdAndNothingElse()
    {
        // Both nodes have id 1, so they are equal even though their tags differ.
        assertTrue(node("name", "Place du Marché").equals(node()));
        assertFalse(node().equals(null));
        // A Way with the same id is not equal, so the element type counts as well as the id.
        assertFalse(node().equals(new Way(1, new TreeMap<String, String>(), new Vector<Long>())));
    }

    @Test
    public void anErrorStatusIsAFailedRequestAndNotItsContent()
    {
        // An address the server answers with an error status must throw IOException rather than
        // return the error page as content.
        assertThrows(IOException.class, () -> VHelper.GetUrlContent("http://api.tisseo.fr/v1/none.xml", ":/?=&"));
    }

    private static Node node(String... pTags)
    {
        TreeMap<String, String> lTags = new TreeMap<String, String>();
        // Tags go in key, value pairs; an odd count throws at pTags[lIt + 1].
        for(int lIt = 0; lIt < pTags.length; lIt += 2)
        {
            lTags.put(pTags[lIt], pTags[lIt + 1]);
        }
        return new Node(1, lTags, 43.6, 1.44);
    }
}
