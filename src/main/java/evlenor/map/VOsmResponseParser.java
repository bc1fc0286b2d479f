/*
 * Converts OpenStreetMap data between XML or JSON text and in-memory objects, and writes it back
 * as XML or as per-element JSON. ReadXml pulls the root osm element with an XmlPullParser and
 * hands each child to a reader that must stop on that child's own end tag, collecting nodes, ways
 * and relations into id-keyed TreeMaps inside an Osm object. WriteXml walks those maps in
 * ascending id order and emits the same element layout. ReadJson parses a whole response with
 * org.json, taking header fields from the root and its osm3s object and dispatching each entry of
 * the elements array on its type field. The nested classes model the header and the elements, each
 * with a getByteCount that adds a fixed amount to VHelper.ByteSizeOf of its fields.
 */
package evlenor.map;

import android.annotation.SuppressLint;
import android.util.Log;
import android.util.Xml;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only static members and nested types; the readers and writers keep no state between calls
 * apart from the constant ns.
 */
public class VOsmResponseParser
{
    // An instance of this class represents a parsed OSM file.
    public static class Osm
    {
        /**
         * Parsed from the root version attribute by Double.parseDouble in the XML path or by
         * getDouble in the JSON path; WriteXml leaves the attribute out when this is exactly 0.0.
         */
        public final double version;
        public final String generator;
        public final String copyright;
        public final String attribution;
        public final String license;
        public final String note;
        /**
         * Taken from the meta element's osm_base attribute in XML, or from
         * osm3s.timestamp_osm_base in JSON; WriteXml emits a meta element only when this is
         * non-null.
         */
        public final String meta_osm_base;  // The Osm timestamp.
        /**
         * Keyed by element id, so each id holds one element, a later element with the same id
         * replaces the earlier one, and WriteXml visits them in ascending id order.
         */
        public final TreeMap<Long, evlenor.map.Node> nodes;
        public final TreeMap<Long, evlenor.map.Way> ways;
        public final TreeMap<Long, evlenor.map.Relation> relations;


        // A convenience method that merges the key-to-objects maps of another Osm data
        // object with the existing one.
        public void mergesWith(Osm pOsm)
        {
            // A null argument is ignored. putAll lets pOsm's entries win on equal ids, and only
            // these three maps change: header fields such as version or note keep this object's
            // values. E.g. if both hold node 5, this object ends with pOsm's node 5.
            if(pOsm != null)
            {
                nodes.putAll(pOsm.nodes);
                ways.putAll(pOsm.ways);
                relations.putAll(pOsm.relations);
            }
        }//


        public int getByteCount()
        {
            // Adds VHelper.ByteSizeOf of each string field and each element map to a fixed 24;
            // version has no term of its own, so only the text fields and the maps change the
            // result.
            int lSize = 24;
            lSize += VHelper.ByteSizeOf(generator);
            lSize += VHelper.ByteSizeOf(copyright);
            lSize += VHelper.ByteSizeOf(attribution);
            lSize += VHelper.ByteSizeOf(license);
            lSize += VHelper.ByteSizeOf(note);
            lSize += VHelper.ByteSizeOf(meta_osm_base);
            lSize += VHelper.ByteSizeOf(nodes);
            lSize += VHelper.ByteSizeOf(ways);
            lSize += VHelper.ByteSizeOf(relations);
            return lSize;
        }//



        private Osm(double pVersion, String pGenerator,
                String pNote, String pMeta_Osm_Base,
                TreeMap<Long, evlenor.map.Node> pNodes,
                TreeMap<Long, evlenor.map.Way> pWays,
                TreeMap<Long, evlenor.map.Relation> pRelations)
        {
            version = pVersion;
            generator = pGenerator;
            copyright = null;
            attribution = null;
            license = null;
            note = pNote;
            meta_osm_base = pMeta_Osm_Base;
            nodes = pNodes;
            ways = pWays;
            relations = pRelations;
        }//


        /**
         * Used by ReadOsm, which passes every root attribute it read; each may be null when absent
         * from the XML.
         */
        private Osm(double pVersion, String pGenerator,
                String pCopyright, String pAttribution, String pLicense,
                String pNote, String pMeta_Osm_Base,
                TreeMap<Long, evlenor.map.Node> pNodes,
                TreeMap<Long, evlenor.map.Way> pWays,
                TreeMap<Long, evlenor.map.Relation> pRelations)
        {
            version = pVersion;
            generator = pGenerator;
            copyright = pCopyright;
            attribution = pAttribution;
            license = pLicense;
            note = pNote;
            meta_osm_base = pMeta_Osm_Base;
            nodes = pNodes;
            ways = pWays;
            relations = pRelations;
        }//
    }//




    // This class represents the "common" parts of the Osm xml tags "node", "way" and "relation".
    public static class NWRCommon
    {
        public final long id;
        /**
         * Null when the two-argument constructor is used, which getByteCount allows for by adding
         * meta's size only when it is set.
         */
        public final MetaInfo meta;
        public final TreeMap<String, String> keyToValue;    // tags of the node/way/relation.

        // NWRCommon is parent class of Node, Way and Relation.
        public int getByteCount()
        {
            int lSize = 24;
            if(meta != null)
            {
                lSize += meta.getByteCount();
            }
            lSize += VHelper.ByteSizeOf(keyToValue);
            return lSize;
        }//


        private NWRCommon(long pId, TreeMap<String, String> pKeyToValue)
        {
            id = pId;
            meta = null;
            keyToValue = pKeyToValue;
        }//


        private NWRCommon(long pId, TreeMap<String, String> pKeyToValue, MetaInfo pMeta)
        {
            id = pId;
            meta = pMeta;
            keyToValue = pKeyToValue;
        }//
    }//




    // An Osm node, e.g.
    //   <node id="25496583" lat="51.5173639" lon="-0.140043" version="1" changeset="203496" visible="true" timestamp="2007-01-28T11:40:26Z">
    //     <tag k="name" v="..." />
    //   </node>
    public static class Node extends NWRCommon
    {
        public final double lat;    // Latitude
        public final double lon;    // Longitude


        @Override
        public int getByteCount()
        {
            int lSize = super.getByteCount();
            // Adds a fixed 48 to the id, meta and tag total from NWRCommon.
            lSize += 48;
            return lSize;
        }//


        @Override
        public boolean equals(Object pObject)
        {
            // Two nodes are equal when their ids match, whatever their coordinates or tags. A null
            // argument gives a NullPointerException and a non-Node a ClassCastException, so
            // callers must compare only Nodes.
            Node lNode = (Node)pObject;
            return (id == lNode.id);
        }//


        private Node(long pId, TreeMap<String, String> pKeyToValue, double pLat, double pLon)
        {
            super(pId, pKeyToValue);
            lat = pLat;
            lon = pLon;
        }//


        private Node(long pId, TreeMap<String, String> pKeyToValue, MetaInfo pMeta, double pLat, double pLon)
        {
            super(pId, pKeyToValue, pMeta);
            lat = pLat;
            lon = pLon;
        }//
    }//




    // An Osm way
    // A way with open set of nodes
    //   <way id="7202557" version="1" changeset="505403" visible="true" timestamp="2006-12-13T10:36:47Z">
    //     <nd ref="260950908" />
    //     <nd ref="260951064" />
    //     <tag k="highway" v="footway" />
    //     <tag k="bicycle" v="yes" />
    //     <tag k="horse" v="yes" />
    //     <tag k="foot" v="yes" />
    //   </way>
    // A way with closed set of nodes
    //   <way id="154014696" version="1" changeset="6726205" visible="true" timestamp="2011-10-18T20:16:47Z">
    //     <nd ref="1596173358" />
    //     <nd ref="1596173359" />
    //     <nd ref="1596173364" />
    //     <nd ref="1596173358" />
    //     <tag k="amenity" v="shopping" />
    //     <tag k="building" v="residentails" />
    //     <tag k="height" v="8.000000" />
    //   </way>
    public static class Way extends NWRCommon
    {
        /**
         * Node ids in the order given; duplicates are kept, so a closed way repeats its first id
         * at the end, as in the second sample above.
         */
        public final Vector<Long> nodeIds;

        @Override
        public int getByteCount()
        {
            int lSize = super.getByteCount();
            lSize += VHelper.ByteSizeOf(nodeIds);
            return lSize;
        }//


        @Override
        public boolean equals(Object pObject)
        {
            // Equality by id alone, with the same precondition as Node.equals: pObject must be a
            // non-null Way.
            Way lWay = (Way)pObject;
            return (id == lWay.id);
        }//


        private Way(long pId, TreeMap<String, String> pKeyToValue, Vector<Long> pNodeIds)
        {
            super(pId, pKeyToValue);
            nodeIds = pNodeIds;
        }//


        private Way(long pId, TreeMap<String, String> pKeyToValue, MetaInfo pMeta, Vector<Long> pNodeIds)
        {
            super(pId, pKeyToValue, pMeta);
            nodeIds = pNodeIds;
        }//
    }//




    // An Osm relation, e.g.
    //   <relation id="1628517" version="6" changeset="6721919" visible="true" timestamp="2011-10-18T15:53:02Z">
    //     <member type="node" ref="1313465841" role="" />
    //     <member type="node" ref="1313466291" role="" />
    //     <member type="way" ref="154019060" role="outer" />
    //     <member type="way" ref="154019065" role="outer" />
    //     <tag k="building" v="yes" />
    //   </relation>
    public static class Relation extends NWRCommon
    {
        /**
         * Members in the order given at construction; getMemberIds filters this list by type.
         */
        public final Vector<Member> members;

        public static class Member
        {
            public static int TYPE_NODE = 1;
            public static int TYPE_WAY = 2;
            public static int TYPE_RELATION = 3;

            public final int type;        // One of TYPE_NODE, TYPE_WAY or TYPE_RELATION values.
            public final long ref;
            public final String role;

            public int getByteCount()
            {
                // A fixed 40 plus VHelper.ByteSizeOf of role.
                int lSize = 40;
                lSize += VHelper.ByteSizeOf(role);
                return lSize;
            }//


            private Member(int pType, long pRef, String pRole)
            {
                type = pType;
                ref = pRef;
                role = pRole;
            }//


            // Converts the "type/TYPE_XX" value of this member object to a String value.
            @SuppressLint("DefaultLocale")
            private String typeToString()
            {
                // Starts from the empty string, so an unrecognized type yields "" after the error
                // is logged rather than throwing; e.g. type 2 gives "way".
                String lResult = "";
                if(type == TYPE_NODE)
                {
                    lResult = "node";
                }
                else if(type == TYPE_WAY)
                {
                    lResult = "way";
                }
                else if(type == TYPE_RELATION)
                {
                    lResult = "relation";
                }
                else
                {
                    String lMsg = String.format("VOsmResponseParser.Member.typeToString() Unknown member type: %d", type);
                    Log.e("vvv", lMsg);
                }
                return lResult;
            }//
        }//


        @Override
        public int getByteCount()
        {
            int lSize = super.getByteCount();
            lSize += VHelper.ByteSizeOf(members);
            return lSize;
        }//



        // Returns the refs of the members that have the given type.
        public Vector<Long> getMemberIds(int pType)
        {
            // Walks members in order and keeps the ref of each member whose type equals pType, so
            // the result preserves member order and repeats refs that appear twice. A type with no
            // matches, or one outside the three constants, gives an empty Vector. E.g. for the
            // sample relation above with TYPE_WAY this yields [154019060, 154019065].
            Vector<Long> lIds = new Vector<Long>();

            Iterator<Member> lIt = members.iterator();
            while(lIt.hasNext())
            {
                Member lMember = lIt.next();
                if(lMember.type == pType)
                {
                    lIds.add(lMember.ref);
                }
            }
            return lIds;
        }//


        @Override
        public boolean equals(Object pObject)
        {
            // Equality by id alone; pObject must be a non-null Relation.
            Relation lRelation = (Relation)pObject;
            return (id == lRelation.id);
        }//


        private Relation(long pId, TreeMap<String, String> pKeyToValue, Vector<Member> pMembers)
        {
            super(pId, pKeyToValue);
            members = pMembers;
        }//


        private Relation(long pId, TreeMap<String, String> pKeyToValue, MetaInfo pMeta, Vector<Member> pMembers)
        {
            super(pId, pKeyToValue, pMeta);
            members = pMembers;
        }//
    }//




    // Meta-information (visibility, timestamp, version, changeset, user, uid) of a node, way or relation.
    public static class MetaInfo
    {
        public final boolean visible;
        public final String timestamp;
        public final long version;
        public final long changeset;
        public final String user;
        public final long uid;


        public int getByteCount()
        {
            // A fixed 80 plus VHelper.ByteSizeOf of the two string fields; the numeric and boolean
            // fields add nothing beyond the fixed part.
            int lSize = 80;
            lSize += VHelper.ByteSizeOf(timestamp);
            lSize += VHelper.ByteSizeOf(user);
            return lSize;
        }//


        private MetaInfo(boolean pVisible, String pTimestamp, long pVersion, long pChangeset, String pUser, long pUid)
        {
            visible = pVisible;
            timestamp = pTimestamp;
            version = pVersion;
            changeset = pChangeset;
            user = pUser;
            uid = pUid;
        }//
    }//




    /**
     * A null namespace makes require skip the namespace check and makes the serializer write
     * unqualified tag and attribute names, matching the parser's namespace processing being
     * switched off.
     */
    private static final String ns = null;


    // Reads the inputStream as an xml file and converts it to an OSM object.
    public static Osm ReadXml(InputStream pInputStream) throws XmlPullParserException, IOException
    {
        // Stays null, and is returned as such, when no stream is given.
        Osm lOsmData = null;

        if(pInputStream != null)
        {
            XmlPullParser lParser = Xml.newPullParser();

            // With namespace processing off, names such as osm compare as plain strings; the null
            // encoding passed to setInput lets the parser work out the encoding from the stream
            // itself.
            lParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            lParser.setInput(pInputStream, null);

            // OpenStreetMap uses non-namespace format, and the tag "<osm ... >" is the root tag.
            lParser.nextTag();

            // Parse the tag
            lOsmData = ReadOsm(lParser);
        }
        return lOsmData;
    }//


    // Converts a given xml parser to an OSM object.
    private static Osm ReadOsm(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        // The root tag of the xml file is "<osm>".
        pParser.require(XmlPullParser.START_TAG, ns, "osm");
        // version must be present: a missing attribute gives null, which Double.parseDouble
        // rejects with an exception. The other root attributes may be absent and are then null.
        double lVersion = Double.parseDouble(pParser.getAttributeValue(null, "version"));
        String lGenerator = pParser.getAttributeValue(null, "generator");
        String lCopyright = pParser.getAttributeValue(null, "copyright");
        String lAttribution = pParser.getAttributeValue(null, "attribution");
        String lLicense = pParser.getAttributeValue(null, "license");
        String lNote = null;
        String lMeta_osm_base = null;
        TreeMap<Long, evlenor.map.Node> lNodes = new TreeMap<Long, evlenor.map.Node>();
        TreeMap<Long, evlenor.map.Way> lWays = new TreeMap<Long, evlenor.map.Way>();
        TreeMap<Long, evlenor.map.Relation> lRelations = new TreeMap<Long, evlenor.map.Relation>();

        // Each child handler returns with the parser on that child's own end tag, so the first
        // END_TAG this loop sees is </osm>; a handler that stopped early or late would end the
        // loop in the wrong place or swallow siblings.
        while(pParser.next() != XmlPullParser.END_TAG)
        {
            // Whitespace text between children, and any other non-start event, is passed over.
            if(pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String lName = pParser.getName();
            // A second note or meta element replaces the value of the first.
            if(lName.equals("note"))
            {
                lNote = ReadNote(pParser);
            }
            else if(lName.equals("meta"))
            {
                // Example:
                // <meta osm_base="2013-03-13T21:40:02Z"/>
                lMeta_osm_base = ReadMeta(pParser);
            }
            else if(lName.equals("node"))
            {
                // readNode leaves the parser on </node>, so the loop resumes at the next sibling.
                evlenor.map.Node lNode = readNode(pParser);
                lNodes.put(lNode.id, lNode);
            }
            else if(lName.equals("way"))
            {
                evlenor.map.Way lWay = readWay(pParser);
                lWays.put(lWay.id, lWay);
            }
            else if(lName.equals("relation"))
            {
                evlenor.map.Relation lRelation = readRelation(pParser);
                lRelations.put(lRelation.id, lRelation);
            }
            else
            {
                // Unknown children go to VHelper.Skip, which has to leave the parser on that
                // child's end tag to keep this loop in step.
                VHelper.Skip(pParser);
            }
        }
        return new Osm(lVersion, lGenerator, lCopyright, lAttribution, lLicense, lNote, lMeta_osm_base, lNodes, lWays, lRelations);
    }//


    private static String ReadNote(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, ns, "note");
        // Starts empty, so a <note/> with no text returns "" rather than null.
        String lText = "";
        // Loops to the note's own end tag; because nested elements are handed to VHelper.Skip,
        // their end tags do not stop it.
        while(pParser.next() != XmlPullParser.END_TAG)
        {
            switch(pParser.getEventType())
            {
                case XmlPullParser.START_TAG:
                {
                    VHelper.Skip(pParser);
                    break;
                }
                case XmlPullParser.TEXT:
                {
                    // Text may arrive in several TEXT events, so the pieces are appended in order.
                    lText += pParser.getText();
                    break;
                }
            }
        }
        return lText;
    }//


    // Sample:  <meta osm_base="2013-03-13T21:40:02Z"/>
    private static String ReadMeta(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        // "meta" is a self-closing tag.
        pParser.require(XmlPullParser.START_TAG, ns, "meta");
        // May be null when osm_base is absent.
        String osm_base = pParser.getAttributeValue(null, "osm_base");
        // Moves from the start tag to </meta>; meta must hold nothing but whitespace, since
        // nextTag throws on other content.
        pParser.nextTag();
        return osm_base;
    }//


    // Sample Node with a child tag
    //   <node id="25496583" lat="51.5173639" lon="-0.140043" version="1" changeset="203496" visible="true" timestamp="2007-01-28T11:40:26Z">
    //     <tag k="name" v="..." />
    //   </node>
    private static evlenor.map.Node readNode(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, ns, "node");
        // id is required; Long.parseLong throws on a missing attribute.
        long lId = Long.parseLong(pParser.getAttributeValue(null, "id"));
        // Read while the parser still sits on the start tag, the only place its attributes can be
        // reached.
        evlenor.map.OsmElement.MetaInfo lMetaInfo = readMetaInfo(pParser);
        // lat and lon are required; e.g. lat="51.5173639" parses to 51.5173639.
        double lLat = Double.parseDouble(pParser.getAttributeValue(null, "lat"));
        double lLon = Double.parseDouble(pParser.getAttributeValue(null, "lon"));
        String lKey;
        String lValue;

        TreeMap<String, String> lKeyToValue = new TreeMap<String, String>();
        while(pParser.next() != XmlPullParser.END_TAG)
        {
            if(pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            if(pParser.getName().equals("tag"))
            {
                // e.g. <tag k="motorroad" v="yes" />
                lKey = pParser.getAttributeValue(null, "k");
                lValue = pParser.getAttributeValue(null, "v");
                // A repeated key keeps the last v, and a tag without v stores null for its key.
                lKeyToValue.put(lKey, lValue);
                // nextTag moves to </tag>, so the next() in the loop condition sees the following
                // sibling; tag elements must be empty for this.
                pParser.nextTag();
            }
            else
            {
                // Other children are skipped so their end tags do not end this loop early.
                VHelper.Skip(pParser);
            }
        }
        // The result carries the meta read above, which is null when the node had no version
        // attribute.
        return new evlenor.map.Node(lId, lKeyToValue, lMetaInfo, lLat, lLon);
    }//


    // Sample </way> that includes 2 <nd> and 4 <tag> tags
    //   <way id="7202557" version="1" changeset="505403" visible="true" timestamp="2006-12-13T10:36:47Z">
    //     <nd ref="260950908" />
    //     <nd ref="260951064" />
    //     <tag k="highway" v="footway" />
    //     <tag k="bicycle" v="yes" />
    //     <tag k="horse" v="yes" />
    //     <tag k="foot" v="yes" />
    //   </way>
    private static evlenor.map.Way readWay(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, ns, "way");
        long lId = Long.parseLong(pParser.getAttributeValue(null, "id"));
        evlenor.map.OsmElement.MetaInfo lMetaInfo = readMetaInfo(pParser);
        String lKey;
        String lValue;
        String lTag;
        TreeMap<String, String> lKeyToValue = new TreeMap<String, String>();
        // Keeps nd refs in document order, including a repeated first ref that closes a way: the
        // closed-way sample gives [1596173358, 1596173359, 1596173364, 1596173358].
        Vector<Long> lNodeIds = new Vector<Long>();

        while(pParser.next() != XmlPullParser.END_TAG)
        {
            if(pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            lTag = pParser.getName();
            if(lTag.equals("tag"))
            {
                lKey = pParser.getAttributeValue(null, "k");
                lValue = pParser.getAttributeValue(null, "v");

                lKeyToValue.put(lKey, lValue);
                pParser.nextTag();
            }
            else if(lTag.equals("nd"))
            {
                // ref is required, and each nd must be empty so that nextTag lands on </nd>.
                long lRef = Long.parseLong(pParser.getAttributeValue(null, "ref"));
                lNodeIds.add(lRef);
                pParser.nextTag();
            }
            else
            {
                VHelper.Skip(pParser);
            }
        }
        return new evlenor.map.Way(lId, lKeyToValue, lMetaInfo, lNodeIds);
    }//


    // e.g.
    //  <relation id="4349883" version="5" changeset="7215237" visible="true" timestamp="2011-10-22T08:03:04Z">
    //    <member type="way" ref="143196544" role="outer">
    //    <tag k="layer" v="-1" />
    //    <tag k="parking" v="underground" />
    //    <tag k="type" v="multipolygon" />
    //  </relation>
    @SuppressLint("DefaultLocale")
    private static evlenor.map.Relation readRelation(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        pParser.require(XmlPullParser.START_TAG, ns, "relation");
        long lId = Long.parseLong(pParser.getAttributeValue(null, "id"));
        evlenor.map.OsmElement.MetaInfo lMetaInfo = readMetaInfo(pParser);
        String lKey;
        String lValue;
        String lTag;
        TreeMap<String, String> lKeyToValue = new TreeMap<String, String>();
        Vector<evlenor.map.Relation.Member> lMembers = new Vector<evlenor.map.Relation.Member>();

        while(pParser.next() != XmlPullParser.END_TAG)
        {
            if(pParser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            lTag = pParser.getName();

            if(lTag.equals("tag"))
            {
                lKey = pParser.getAttributeValue(null, "k");
                lValue = pParser.getAttributeValue(null, "v");
                lKeyToValue.put(lKey, lValue);
                pParser.nextTag();
            }
            else if(lTag.equals("member"))
            {
                // type (way/node/relation), ref (long), role
                String lType = pParser.getAttributeValue(null, "type");
                // ref is parsed before the type is checked, so a member without ref throws even
                // when its type would be dropped; role may be null when absent.
                long lRef = Long.parseLong(pParser.getAttributeValue(null, "ref"));
                String lRole = pParser.getAttributeValue(null, "role");

                evlenor.map.Relation.Member lMember = null;
                // The literal comes first in each comparison, so a missing type attribute falls
                // through to the error branch instead of throwing.
                if("way".equals(lType))
                {
                    lMember = new evlenor.map.Relation.Member(evlenor.map.Relation.TYPE_WAY, lRef, lRole);
                }
                else if("node".equals(lType))
                {
                    lMember = new evlenor.map.Relation.Member(evlenor.map.Relation.TYPE_NODE, lRef, lRole);
                }
                else if("relation".equals(lType))
                {
                    lMember = new evlenor.map.Relation.Member(evlenor.map.Relation.TYPE_RELATION, lRef, lRole);
                }
                else
                {
                    // Unknown types are logged and the member is left out, while the rest of the
                    // relation is still read.
                    String lMsg = String.format("readRelation() relation(%d) has an unknown member type: %s", lId, lType);
                    Log.e("vvv", lMsg);
                }

                if(lMember != null)
                {
                    lMembers.add(lMember);
                }
                // Runs for every member, kept or not, so the parser ends on </member> before the
                // loop continues.
                pParser.nextTag();
            }
            else
            {
                VHelper.Skip(pParser);
            }
        }

        return new evlenor.map.Relation(lId, lKeyToValue, lMetaInfo, lMembers);
    }//


    // Reads "meta-information" of a "node", "way" or a "relation." The "meta-information" are
    // version, changeset, timestamp, uid, user and visibility properties.
    private static evlenor.map.OsmElement.MetaInfo readMetaInfo(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        // Meta data is read only when version is present; without it the element gets null meta.
        // When version is present, changeset and uid must be too, since Long.parseLong throws on a
        // missing value.
        String lAttributeValue = pParser.getAttributeValue(null, "version");
        evlenor.map.OsmElement.MetaInfo lMetaInfo = null;
        if(lAttributeValue != null)
        {
            long lVersion = Long.parseLong(pParser.getAttributeValue(null, "version"));
            long lChangeset = Long.parseLong(pParser.getAttributeValue(null, "changeset"));
            long lUid = Long.parseLong(pParser.getAttributeValue(null, "uid"));
            // Only the exact text "true" gives true; a missing visible attribute or any other text
            // gives false.
            boolean lVisible = "true".equals(pParser.getAttributeValue(null, "visible"));
            // timestamp and user are kept as text and may be null.
            String lTimestamp = pParser.getAttributeValue(null, "timestamp");
            String lUser = pParser.getAttributeValue(null, "user");

            lMetaInfo = new evlenor.map.OsmElement.MetaInfo(lVisible, lTimestamp, lVersion, lChangeset, lUser, lUid);
        }
        return lMetaInfo;
    }//


    public static void WriteXml(Osm pOsm, OutputStream pOutputStream) throws IllegalArgumentException, IllegalStateException, IOException
    {
        XmlSerializer lSerializer = Xml.newSerializer();
        // Output is UTF-8 and declared as such; the null standalone argument leaves standalone out
        // of the declaration.
        lSerializer.setOutput(pOutputStream, "UTF-8");
        lSerializer.startDocument("UTF-8", null);

        lSerializer.startTag(ns, "osm");
        // All root attributes are written before any child element, because an XmlSerializer
        // accepts attribute calls only right after startTag; moving the note or meta blocks above
        // these would throw IllegalStateException.
        if(pOsm.version != 0.0)
        {
            String lVersion = Double.toString(pOsm.version);
            lSerializer.attribute(ns, "version", lVersion);
        }

        if(pOsm.generator != null)
        {
            lSerializer.attribute(ns, "generator", pOsm.generator);
        }

        if(pOsm.copyright != null)
        {
            lSerializer.attribute(ns, "copyright", pOsm.copyright);
        }

        if(pOsm.attribution != null)
        {
            lSerializer.attribute(ns, "attribution", pOsm.attribution);
        }

        if(pOsm.license != null)
        {
            lSerializer.attribute(ns, "license", pOsm.license);
        }

        // Written as a text child, so ReadNote reads it back as the same string.
        if(pOsm.note != null)
        {
            lSerializer.startTag(ns, "note");
            lSerializer.text(pOsm.note);
            lSerializer.endTag(ns, "note");
        }

        // Written as an empty meta element, so ReadMeta's nextTag lands directly on its end tag.
        if(pOsm.meta_osm_base != null)
        {
            lSerializer.startTag(ns, "meta");
            lSerializer.attribute(ns, "osm_base", pOsm.meta_osm_base);
            lSerializer.endTag(ns, "meta");
        }

        // Write all the nodes
        Iterator<evlenor.map.Node> i = pOsm.nodes.values().iterator();
        // Nodes, then ways, then relations, each in ascending id order from the TreeMaps; the
        // output mirrors the layout ReadOsm accepts.
        while(i.hasNext())
        {
            evlenor.map.Node lNode = i.next();
            WriteXml(lNode, lSerializer);
        }

        // Write all the ways
        Iterator<evlenor.map.Way> ii = pOsm.ways.values().iterator();
        while(ii.hasNext())
        {
            evlenor.map.Way lWay = ii.next();
            WriteXml(lWay, lSerializer);
        }

        // Write all the relations
        Iterator<evlenor.map.Relation> iii = pOsm.relations.values().iterator();
        while(iii.hasNext())
        {
            evlenor.map.Relation lRelation = iii.next();
            WriteXml(lRelation, lSerializer);
        }

        lSerializer.endTag(ns, "osm");
        lSerializer.endDocument();
        lSerializer.flush();
        // The stream is closed here, so callers cannot write more to it afterwards.
        pOutputStream.close();
    }//


    /**
     * Must run straight after the element's startTag and before any child, since it only adds
     * attributes; a null meta writes nothing.
     */
    private static void WriteXml(evlenor.map.OsmElement.MetaInfo pMeta, XmlSerializer pSerializer) throws IllegalArgumentException, IllegalStateException, IOException
    {
        if(pMeta != null)
        {
            pSerializer.attribute(ns, "changeset", Long.toString(pMeta.changeset));
            pSerializer.attribute(ns, "timestamp", pMeta.timestamp);
            pSerializer.attribute(ns, "version", Long.toString(pMeta.version));
            pSerializer.attribute(ns, "visible", Boolean.toString(pMeta.visible));
            pSerializer.attribute(ns, "user", pMeta.user);
            pSerializer.attribute(ns, "uid", Long.toString(pMeta.uid));
        }
    }//


    private static void WriteXml(TreeMap<String, String> pTags, XmlSerializer pSerializer) throws IllegalArgumentException, IllegalStateException, IOException
    {
        // Tags come out in ascending key order because the map is a TreeMap.
        Iterator<Map.Entry<String, String>> ii = pTags.entrySet().iterator();
        while(ii.hasNext())
        {
            Map.Entry<String, String> lEntry = ii.next();

            pSerializer.startTag(ns, "tag");
            pSerializer.attribute(ns, "k", lEntry.getKey());
            pSerializer.attribute(ns, "v", lEntry.getValue());
            pSerializer.endTag(ns, "tag");
        }
    }//


    /**
     * Id and coordinates come first as attributes, then meta attributes, then tag children, since
     * every attribute must precede the first child. Double.toString gives e.g. "51.5173639" for
     * that latitude and switches to exponent form such as "1.0E-4" for magnitudes below 0.001.
     */
    private static void WriteXml(evlenor.map.Node pNode, XmlSerializer pSerializer) throws IllegalArgumentException, IllegalStateException, IOException
    {
        pSerializer.startTag(ns, "node");
        pSerializer.attribute(ns, "id", Long.toString(pNode.id));
        pSerializer.attribute(ns, "lat", Double.toString(pNode.lat));
        pSerializer.attribute(ns, "lon", Double.toString(pNode.lon));

        // Write 'meta' attributes
        WriteXml(pNode.meta, pSerializer);

        // Write 'tag' elements
        WriteXml(pNode.keyToValue, pSerializer);

        pSerializer.endTag(ns, "node");
    }//


    private static void WriteXml(evlenor.map.Way pWay, XmlSerializer pSerializer) throws IllegalArgumentException, IllegalStateException, IOException
    {
        // Way elements get no coordinates; meta attributes follow id before any child.
        pSerializer.startTag(ns, "way");
        pSerializer.attribute(ns, "id", Long.toString(pWay.id));

        // Write 'meta' attributes
        WriteXml(pWay.meta, pSerializer);

        // Write 'nd' elements
        Iterator<Long> ii = pWay.nodeIds.iterator();
        // nd children precede tag children, the order of the sample above readWay, and node order
        // is kept so closed ways stay closed.
        while(ii.hasNext())
        {
            long lNodeId = ii.next();
            pSerializer.startTag(ns, "nd");
            pSerializer.attribute(ns, "ref", Long.toString(lNodeId));
            pSerializer.endTag(ns, "nd");
        }

        // Write 'tag' elements
        WriteXml(pWay.keyToValue, pSerializer);

        pSerializer.endTag(ns, "way");
    }//


    private static void WriteXml(evlenor.map.Relation pRelation, XmlSerializer pSerializer) throws IllegalArgumentException, IllegalStateException, IOException
    {
        pSerializer.startTag(ns, "relation");
        pSerializer.attribute(ns, "id", Long.toString(pRelation.id));

        // Write 'meta' attributes
        WriteXml(pRelation.meta, pSerializer);

        // Write 'member' elements
        Iterator<evlenor.map.Relation.Member> ii = pRelation.members.iterator();
        while(ii.hasNext())
        {
            evlenor.map.Relation.Member lMember = ii.next();
            pSerializer.startTag(ns, "member");
            // Each member is written as an empty element with its type text, ref and role, in
            // stored order.
            pSerializer.attribute(ns, "type", lMember.typeToString());
            pSerializer.attribute(ns, "ref", Long.toString(lMember.ref));
            pSerializer.attribute(ns, "role", lMember.role);
            pSerializer.endTag(ns, "member");
        }

        // Write 'tag' elements
        WriteXml(pRelation.keyToValue, pSerializer);

        pSerializer.endTag(ns, "relation");
    }//


    // Reads the contents of an InputStream as an OpenStreetMap Json data.
    public static Osm ReadJson(InputStream pStream) throws IOException
    {
        // Null when no stream is given or when parsing fails; each failure is caught and printed
        // here rather than passed to the caller.
        Osm lOsmData = null;
        if(pStream != null)
        {
            try
            {
                // The whole response is read into one String before parsing, and the stream is
                // closed once that read succeeds.
                String lString = VHelper.InputStreamToString(pStream);
                pStream.close();
                JSONObject lRootObject = new JSONObject(lString);

                // version, generator, osm3s and elements are required; a missing one throws
                // JSONException, which turns the whole result into null.
                double lVersion = lRootObject.getDouble("version");         // "version": 0.6,
                String lGenerator = lRootObject.getString("generator");     // "generator": "...",

                JSONObject lOsm3s = lRootObject.getJSONObject("osm3s");      // "osm3s":
                String lNote = lOsm3s.getString("copyright");               // "copyright": "..."
                String lMeta_osm_base = lOsm3s.getString("timestamp_osm_base");

                JSONArray lElements = lRootObject.getJSONArray("elements");
                TreeMap<Long, evlenor.map.Node> lNodes = new TreeMap<Long, evlenor.map.Node>();
                TreeMap<Long, evlenor.map.Way> lWays = new TreeMap<Long, evlenor.map.Way>();
                TreeMap<Long, evlenor.map.Relation> lRelations = new TreeMap<Long, evlenor.map.Relation>();

                for(int lIndex = 0; lIndex < lElements.length(); lIndex++)
                {
                    JSONObject lNWRObject = lElements.getJSONObject(lIndex);
                    // Every element must have a type; one without it throws and discards the whole
                    // result. Types other than node, way and relation are passed over.
                    String lType = lNWRObject.getString("type");

                    if(lType.equals("node"))
                    {
                        evlenor.map.Node lNode = ReadNodeFromJson(lNWRObject);
                        if(lNode != null)
                        {
                            lNodes.put(lNode.id, lNode);
                        }
                    }
                    else if(lType.equals("way"))
                    {
                        evlenor.map.Way lWay = ReadWayFromJson(lNWRObject);
                        if(lWay != null)
                        {
                            lWays.put(lWay.id, lWay);
                        }
                    }
                    else if(lType.equals("relation"))
                    {
                        evlenor.map.Relation lRelation = ReadRelationFromJson(lNWRObject);
                        if(lRelation != null)
                        {
                            lRelations.put(lRelation.id, lRelation);
                        }
                    }
                }
                lOsmData = new Osm(lVersion, lGenerator, lNote, lMeta_osm_base, lNodes, lWays, lRelations);
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        return lOsmData;
    }//


    public static evlenor.map.Node ReadNodeFromJson(JSONObject pNodeObject) throws JSONException
    {
        // Returns null, with no exception, when the object's type is not "node"; type itself must
        // be present or getString throws.
        evlenor.map.Node lNode = null;
        String lType = pNodeObject.getString("type");
        if(lType.equals("node"))
        {
            //-- Example:  "type": "node", "id": 66048487,  "lat": 41.7235723, "lon": -8.8085192
            long lId = pNodeObject.getLong("id");
            // id, lat and lon are required; no meta data is read, so the node is built without it.
            double lLat = pNodeObject.getDouble("lat");
            double lLon = pNodeObject.getDouble("lon");

            TreeMap<String, String> lKeyToValue = ReadTagsFromJson(pNodeObject);
            lNode = new evlenor.map.Node(lId, lKeyToValue, lLat, lLon);
        }
        return lNode;
    }//


    public static evlenor.map.Way ReadWayFromJson(JSONObject pWayObject) throws JSONException
    {
        evlenor.map.Way lWay = null;
        String lType = pWayObject.getString("type");
        if(lType.equals("way"))
        {
            //-- Example:  "type": "way", "id": 91603267, "nodes": [  23298981, ... ],  "tags": {...}
            long lId = pWayObject.getLong("id");
            // The nodes array is required, and its ids are copied in array order.
            Vector<Long> lNodeIds = new Vector<Long>();

            JSONArray lNodesArray = pWayObject.getJSONArray("nodes");
            for(int lIndex = 0; lIndex < lNodesArray.length(); lIndex++)
            {
                lNodeIds.add(Long.valueOf(lNodesArray.getLong(lIndex)));
            }

            TreeMap<String, String> lKeyToValue = ReadTagsFromJson(pWayObject);
            lWay = new evlenor.map.Way(lId, lKeyToValue, lNodeIds);
        }
        return lWay;
    }//


    @SuppressLint("DefaultLocale")
    private static evlenor.map.Relation ReadRelationFromJson(JSONObject pRelationObject) throws JSONException
    {
        evlenor.map.Relation lRelation = null;
        String lType = pRelationObject.getString("type");
        if(lType.equals("relation"))
        {
            //-- Example:  "type": "relation", "id": 2172190, "members": [...], "tags": {...}
            long lId = pRelationObject.getLong("id");
            Vector<evlenor.map.Relation.Member> lMembers = new Vector<evlenor.map.Relation.Member>();

            // members is required, and each member needs type, ref and role, so a member without
            // role throws JSONException here.
            JSONArray lMembersArray = pRelationObject.getJSONArray("members");
            for(int lIndex = 0; lIndex < lMembersArray.length(); lIndex++)
            {
                JSONObject lMemberObject = lMembersArray.getJSONObject(lIndex);

                // "type": "way", "ref": 23238341, "role": "outer",
                String lMemberType = lMemberObject.getString("type");
                long lRef = lMemberObject.getLong("ref");
                String lRole = lMemberObject.getString("role");

                evlenor.map.Relation.Member lMember = null;
                if(lMemberType.equals("node"))
                {
                    lMember = new evlenor.map.Relation.Member(evlenor.map.Relation.TYPE_NODE, lRef, lRole);
                }
                else if(lMemberType.equals("way"))
                {
                    lMember = new evlenor.map.Relation.Member(evlenor.map.Relation.TYPE_WAY, lRef, lRole);
                }
                else if(lMemberType.equals("relation"))
                {
                    lMember = new evlenor.map.Relation.Member(evlenor.map.Relation.TYPE_RELATION, lRef, lRole);
                }
                else
                {
                    // Unknown member types are logged and dropped, as in readRelation.
                    String lMsg = String.format("ReadRelationFromJson() relation(%d) has an unknown member type: %s", lId, lMemberType);
                    Log.e("vvv", lMsg);
                }

                if(lMember != null)
                {
                    lMembers.add(lMember);
                }
            }

            TreeMap<String, String> lKeyToValue = ReadTagsFromJson(pRelationObject);
            lRelation = new evlenor.map.Relation(lId, lKeyToValue, lMembers);
        }
        return lRelation;
    }//


    // Reads and returns the "tags" of a "node", "way" or "relation" json object.
    private static TreeMap<String, String> ReadTagsFromJson(JSONObject pNodeObject) throws JSONException
    {
        // An object without tags gets an empty map rather than null.
        TreeMap<String, String> lKeyToValue = new TreeMap<String, String>();
        if(pNodeObject.has("tags"))
        {
            JSONObject lTagsObject = pNodeObject.getJSONObject("tags");  //  "tags:"
            Iterator<String> lKeyIt = lTagsObject.keys();
            while(lKeyIt.hasNext())
            {
                String lTag = lKeyIt.next();
                // getString on each key copies the value as text.
                String lValue = lTagsObject.getString(lTag);
                lKeyToValue.put(lTag, lValue);
            }
        }
        return lKeyToValue;
    }//


    private static JSONObject WriteTagsToJson(Map<String, String> pTags) throws JSONException
    {
        JSONObject lTagsObject = new JSONObject();
        Iterator<String> lKeyIt = pTags.keySet().iterator();
        while(lKeyIt.hasNext())
        {
            String lTag = lKeyIt.next();
            String lValue = pTags.get(lTag);
            // Copies every entry of pTags into the new JSON object.
            lTagsObject.put(lTag, lValue);
        }
        return lTagsObject;
    }//


    public static JSONObject WriteNodeToJson(evlenor.map.Node pNode) throws JSONException
    {
        JSONObject lNodeObject = new JSONObject();
        // Produces the shape ReadNodeFromJson reads: type, id, lat, lon and tags, with tags
        // present even when the node has none; meta data is not written.
        lNodeObject.put("type", "node");
        lNodeObject.put("id", pNode.id);
        lNodeObject.put("lat", pNode.lat);
        lNodeObject.put("lon", pNode.lon);

        JSONObject lTagsObject = WriteTagsToJson(pNode.keyToValue);
        lNodeObject.put("tags", lTagsObject);

        return lNodeObject;
    }//


    public static JSONObject WriteWayToJson(evlenor.map.Way pWay) throws JSONException
    {
        JSONObject lWayObject = new JSONObject();
        lWayObject.put("type", "way");
        lWayObject.put("id", pWay.id);

        // Tags, then the nodes array in stored order, the fields ReadWayFromJson reads back.
        JSONObject lTagsObject = WriteTagsToJson(pWay.keyToValue);
        lWayObject.put("tags", lTagsObject);

        JSONArray lNodesArray = new JSONArray();
        Iterator<Long> ii = pWay.nodeIds.iterator();
        while(ii.hasNext())
        {
            long lNodeId = ii.next().longValue();
            lNodesArray.put(lNodeId);
        }
        lWayObject.put("nodes", lNodesArray);
        return lWayObject;
    }//




    /**
     * Walks a JSON response token by token with Jackson's streaming parser, logging field names,
     * and returns at the first field it does not recognize.
     */
    private static void ReadJsonWithJackson(InputStream pStream)
    {
        JsonFactory lFactory = new JsonFactory();
        try
        {
            JsonParser lParser = lFactory.createParser(pStream);

            lParser.nextToken(); // Skips the root START_OBJECT
            // Each pass starts on a root field name; the loop ends at the root's END_OBJECT.
            while(lParser.nextToken() != JsonToken.END_OBJECT)
            {
                String lCurrentName = lParser.getCurrentName();

                // Move from field name to field value
                lParser.nextToken();
                Log.v("vvv", "lCurrentName: " + lCurrentName);
                // version and generator hold scalars, so the single advance above has already
                // consumed them.
                if("version".equals(lCurrentName))
                {
                    // The number is in lParser.getNumberValue()
                }
                else if("generator".equals(lCurrentName))
                {
                    // The String is in lParser.getText()
                }
                else if("osm3s".equals(lCurrentName))
                {
                    // Advances to the first END_OBJECT, which closes osm3s as long as its values
                    // hold no nested object.
                    while(lParser.nextToken() != JsonToken.END_OBJECT)
                    {
                    }
                }
                else if("elements".equals(lCurrentName))
                {
                    // Visits array entries while each starts with START_OBJECT; the END_ARRAY
                    // after the last entry ends the loop.
                    while(lParser.nextToken() == JsonToken.START_OBJECT)
                    {
                        while(lParser.nextToken() != JsonToken.END_OBJECT)
                        {
                            String lCurrentName2 = lParser.getCurrentName();
                            Log.v("vvv", "lCurrentName2 : " + lCurrentName2);
                            lParser.nextToken();

                            if("type".equals(lCurrentName2))
                            {
                            }
                            else if("id".equals(lCurrentName2))
                            {
                                Log.v("vvv", "id : " + lParser.getText());
                            }
                            else if("lat".equals(lCurrentName2) || "lon".equals(lCurrentName2))
                            {
                            }
                            else if("tags".equals(lCurrentName2))
                            {
                                // Skips a tags object up to its END_OBJECT.
                                while(lParser.nextToken() != JsonToken.END_OBJECT)
                                {
                                }
                            }
                            else if("nodes".equals(lCurrentName2))
                            {
                                while(lParser.nextToken() != JsonToken.END_OBJECT)
                                {
                                }
                            }
                            else if("members".equals(lCurrentName2))
                            {
                                // Each member object is passed over token by token; END_ARRAY ends
                                // the members loop.
                                while(lParser.nextToken() == JsonToken.START_OBJECT)
                                {
                                    while(lParser.nextToken() != JsonToken.END_OBJECT)
                                    {
                                    }
                                }
                            }
                            else
                            {
                                Log.e("vvv", "VFileCacheManager.LoadWithJackson(), Unrecognized field 2: " + lCurrentName2);
                                return;
                            }
                        }
                    }
                }
                else
                {
                    Log.e("vvv", "VFileCacheManager.LoadWithJackson(), Unrecognized field: " + lCurrentName);
                    return;
                }
            }
            lParser.close();
        }
        catch(JsonParseException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }//
}
