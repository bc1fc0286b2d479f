/*
 * Checks that VOsmResponseParser.ReadXml turns an Overpass-style OSM XML stream into an Osm object
 * with node, way and relation maps keyed by id, filled with tags, node references, member lists
 * and way metadata, and how it handles bad input. Each case builds a UTF-8 byte stream from a
 * string literal through xml, so the parser reads the bytes exactly as written. Failure cases go
 * through the local assertThrows, which requires the exact exception class and does not accept
 * subclasses.
 */
package evlenor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class VOsmResponseParserTest
{
    @Test
    public void readsNodesWaysAndRelationsOfAnOverpassAnswer() throws Exception
    {
        VOsmResponseParser.Osm lOsm = VOsmResponseParser.ReadXml(xml(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\"Overpass API\">"
                + "<note>Data from OSM</note><meta osm_base=\"2024-01-01T00:00:00Z\"/>"
                + "<bounds minlat=\"43.6\" minlon=\"1.4\" maxlat=\"43.7\" maxlon=\"1.5\"/>"
                + "<node id=\"1001\" lat=\"43.6061\" lon=\"1.4482\"><tag k=\"name\" v=\"Place du Marché\"/><tag k=\"ref\" v=\"1101\"/></node>"
                + "<node id=\"1020\" lat=\"43.6053\" lon=\"1.4476\"/>"
                + "<way id=\"2001\" version=\"3\" changeset=\"7\" uid=\"9\" user=\"u\" visible=\"true\"><nd ref=\"1020\"/><nd ref=\"1021\"/><tag k=\"tram\" v=\"yes\"/></way>"
                + "<relation id=\"3003\"><member type=\"node\" ref=\"1005\" role=\"platform\"/><member type=\"area\" ref=\"1\" role=\"\"/>"
                + "<member type=\"way\" ref=\"2001\" role=\"platform\"/><member type=\"relation\" ref=\"3011\" role=\"\"/><tag k=\"ref\" v=\"T1\"/></relation>"
                + "<relation id=\"3005\"/></osm>"));

        assertEquals(0.6, lOsm.version, 0);
        assertEquals("Data from OSM", lOsm.note);
        assertEquals("2024-01-01T00:00:00Z", lOsm.meta_osm_base);
        // Turning the key set into a list also fixes its order, 1001 then 1020, which is both the
        // document order and the numeric order here.
        assertEquals(Arrays.asList(1001L, 1020L), Arrays.asList(lOsm.nodes.keySet().toArray()));
        Node lNode = lOsm.nodes.get(1001L);
        assertEquals(43.6061, lNode.lat, 0);
        assertEquals(1.4482, lNode.lon, 0);
        assertEquals("Place du Marché", lNode.keyToValue.get("name"));
        assertEquals("1101", lNode.keyToValue.get("ref"));
        assertTrue(lOsm.nodes.get(1020L).keyToValue.isEmpty());

        Way lWay = lOsm.ways.get(2001L);
        // Node references are kept as written, even 1021, which has no node element in this
        // answer.
        assertEquals(Arrays.asList(1020L, 1021L), lWay.nodeIds);
        assertEquals("yes", lWay.keyToValue.get("tram"));
        // The way's version, changeset, uid, user and visible attributes go into its meta; only
        // version and visible are checked.
        assertEquals(3, lWay.meta.version);
        assertTrue(lWay.meta.visible);

        // An unknown member type is dropped; "out ids" gives a relation with no tags
        Relation lRelation = lOsm.relations.get(3003L);
        assertEquals("T1", lRelation.keyToValue.get("ref"));
        // Four member elements were given, in the order node, area, way, relation; with the area
        // one dropped, the way member moves to index 1.
        assertEquals(3, lRelation.members.size());
        assertEquals(2001L, lRelation.members.get(1).ref);
        assertEquals("platform", lRelation.members.get(1).role);
        assertTrue(lOsm.relations.get(3005L).keyToValue.isEmpty());
        assertTrue(lOsm.relations.get(3005L).members.isEmpty());

        // A root with no child elements still gives an Osm, not null, and its three maps exist and
        // are empty.
        lOsm = VOsmResponseParser.ReadXml(xml("<osm version=\"0.6\" generator=\"stand-in\"></osm>"));
        assertTrue(lOsm.nodes.isEmpty() && lOsm.ways.isEmpty() && lOsm.relations.isEmpty());
    }

    @Test
    public void brokenAnswersThrowAndNoStreamGivesNull() throws Exception
    {
        // A null stream gives null instead of an exception, while a truncated document or one with
        // a root other than osm throws.
        assertNull(VOsmResponseParser.ReadXml(null));
        assertThrows(XmlPullParserException.class, "<osm version=\"0.6\"><node id=\"1\" lat=\"43.6\" lon=\"1.4\"><tag k=\"a\"");
        assertThrows(XmlPullParserException.class, "<html><body>Error</body></html>");
        // A node without an id fails when its number is parsed, so a missing numeric attribute
        // surfaces as NumberFormatException, not as a pull-parser error.
        assertThrows(NumberFormatException.class, "<osm version=\"0.6\"><node lat=\"43.6\" lon=\"1.4\"/></osm>");
        // A non-numeric nd ref fails the same way.
        assertThrows(NumberFormatException.class, "<osm version=\"0.6\"><way id=\"2\"><nd ref=\"x\"/></way></osm>");
    }

    /**
     * Assert.assertThrows is given Exception.class so that any exception is caught, and the class
     * comparison then demands the exact type; the XML is the failure message, so a failing case
     * names its input.
     */
    private static void assertThrows(Class<? extends Exception> pExpected, String pXml) throws Exception
    {
        assertEquals(pXml, pExpected, Assert.assertThrows(pXml, Exception.class, () -> VOsmResponseParser.ReadXml(xml(pXml))).getClass());
    }

    /**
     * UTF-8 matches the prolog's declared encoding and keeps non-ASCII text, such as the é in the
     * node name, intact on its way to the parser.
     */
    private static InputStream xml(String pXml)
    {
        return new ByteArrayInputStream(pXml.getBytes(StandardCharsets.UTF_8));
    }
}
