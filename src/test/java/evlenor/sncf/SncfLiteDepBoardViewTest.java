/*
 * Checks SncfLiteDepBoardView.ElementIsValid on elements built from tag pairs. In these cases,
 * nodes with operator SNCF and railway station or halt are accepted, while a station also tagged
 * station subway, a tram stop, another operator, a way with the same tags and null are refused.
 */
package evlenor.sncf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TreeMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import evlenor.map.Node;
import evlenor.map.Way;

@RunWith(RobolectricTestRunner.class)
public class SncfLiteDepBoardViewTest
{
    @Test
    public void sncfStationAndHaltNodesAreValidButNotSubwayStationsOtherOperatorsOrWays()
    {
        assertTrue(SncfLiteDepBoardView.ElementIsValid(node("operator", "SNCF", "railway", "station")));
        assertTrue(SncfLiteDepBoardView.ElementIsValid(node("operator", "SNCF", "railway", "halt")));
        assertFalse(SncfLiteDepBoardView.ElementIsValid(node("operator", "SNCF", "railway", "station", "station", "subway")));
        assertFalse(SncfLiteDepBoardView.ElementIsValid(node("operator", "SNCF", "railway", "tram_stop")));
        assertFalse(SncfLiteDepBoardView.ElementIsValid(node("operator", "Tisséo", "railway", "station")));
        assertFalse(SncfLiteDepBoardView.ElementIsValid(new Way(2, tags("operator", "SNCF", "railway", "station"), new Vector<Long>())));
        assertFalse(SncfLiteDepBoardView.ElementIsValid(null));
    }

    private static Node node(String... pTags)
    {
        // Id and coordinates are fixed, so only the tags vary between cases.
        return new Node(1, tags(pTags), 43.6, 1.44);
    }

    private static TreeMap<String, String> tags(String... pTags)
    {
        TreeMap<String, String> lTags = new TreeMap<String, String>();
        // Arguments are read as key, value pairs: an odd count throws
        // ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
        for(int lIt = 0; lIt < pTags.length; lIt += 2)
        {
            lTags.put(pTags[lIt], pTags[lIt + 1]);
        }
        return lTags;
    }
}
