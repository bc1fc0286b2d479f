/*
 * Static helpers for the map screens: fetching and saving HTTP content, turning streams into
 * strings or bytes, placing OSM nodes and ways, drawing them on a canvas, hit-testing a touch
 * point, filling the info balloon, sizing cached objects, ordering platforms, building an Overpass
 * query, skipping XML subtrees and formatting a departure countdown. Drawing and hit-testing both
 * project latitude and longitude to pixels through VMapView.degToPix, and way positions always
 * come from GetWayCenter. GetNearestElem splits an element set into SortedOsmElements, runs
 * GetNearestNode and GetNearestWayCenter separately, and keeps the closer result. The platform
 * comparators share one sort key, platformToComparableString, which builds on
 * RefToComparableString. The only shared state is the static digit pattern, and GetUrlContent
 * holds the class lock for each request.
 */
package evlenor.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.Collator;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import evlenor.depboard.DepartureBoardFragment;
import evlenor.depboard.R;
import evlenor.sncf.SncfDepBoardFragment;

public class VHelper
{
    private static final String TAG = "vvv";
    /**
     * Compiled once and shared, while each call to RefToComparableString makes its own Matcher;
     * find() locates the first run of digits anywhere in the ref.
     */
    private static Pattern sNumPattern = Pattern.compile("[0-9]+");

    /**
     * Reads with the platform default charset and ends every line, the last one included, with
     * "\n", so "a\r\nb" becomes "a\nb\n". The stream is not closed here.
     */
    public static String InputStreamToString(InputStream pInputStream) throws IOException
    {
        BufferedReader lReader = new BufferedReader(new InputStreamReader(pInputStream));
        StringBuilder lBuilder = new StringBuilder();

        String lLine;
        while( ( lLine = lReader.readLine() ) != null )
        {
            lBuilder.append(lLine);
            lBuilder.append("\n");
        }

        return lBuilder.toString();
    }

    /**
     * Synchronized, so only one request runs at a time across the class. Uri.encode escapes every
     * character except those in pAllow, so URL separators must be listed there. The caller owns
     * the returned stream and must close it. A status other than 200, or a reply with no body,
     * throws an IOException.
     */
    public static synchronized InputStream GetUrlContent(String url, String pAllow) throws ClientProtocolException, IOException
    {
            // A new client is built for each call, so nothing is shared between requests apart
            // from the class lock.
            HttpClient client = new DefaultHttpClient();
            String lEncodedUrl = Uri.encode(url, pAllow);
            HttpGet request = new HttpGet(lEncodedUrl);
            HttpResponse response = client.execute(request);

            // Get the response
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() != 200)
            {
                throw new IOException("HTTP status " + status.getStatusCode());
            }
            HttpEntity entity = response.getEntity();
            if (entity == null)
            {
                throw new IOException("No content");
            }

            InputStream lInputStream = entity.getContent();
            return lInputStream;
    }

    /**
     * Returns false for an empty path or null stream. On success both streams are closed; on a
     * failed copy the file stream is closed too.
     */
    public static boolean SaveFile(String pFilePath, InputStream pInputStream)
    {
        boolean lResult = false;

        if( pFilePath.length() != 0 && pInputStream != null )
        {
            File lFile = new File(pFilePath);

            try
            {
                OutputStream lOut = new FileOutputStream(lFile);

                byte[] buf = new byte[1024];
                int len;
                try
                {
                    // Stops at the first read that returns 0 or -1. FileOutputStream has already
                    // truncated any existing file, so a failed copy leaves a partial file behind.
                    while( (len = pInputStream.read(buf)) > 0 )
                    {
                        lOut.write(buf, 0, len);
                    }
                }
                finally
                {
                    lOut.close();
                }
                pInputStream.close();
                lResult = true;
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return lResult;
    }

    /**
     * Copies the stream until read returns -1. On an IOException it returns the bytes gathered up
     * to that point instead of failing, so a short array can mean a broken read. The stream is
     * left open.
     */
    public static byte[] ToByteArray(InputStream pInputStream)
    {
        ByteArrayOutputStream lOutputStream = new ByteArrayOutputStream();

        byte[] lBuffer = new byte[1024];
        try
        {
            int lLength;
            while( (lLength = pInputStream.read(lBuffer)) > -1 )
            {
                lOutputStream.write(lBuffer, 0, lLength);
                lOutputStream.flush();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return lOutputStream.toByteArray();
    }

    /**
     * Starts from the action bar colour resource and replaces it only when the relation has a
     * "colour" tag that Color.parseColor accepts, for example "#FF0000" or "red". An unparsable
     * tag is logged together with the relation's ref, and the default colour is kept.
     */
    public static int GetColor(Relation pRel, Context pContext)
    {
        int lColor = pContext.getResources().getColor(R.color.actionbar_background);
        if( pRel != null && pRel.keyToValue.containsKey("colour") )
        {
            String lStringColor = pRel.keyToValue.get("colour");
            try
            {
                lColor = Color.parseColor(lStringColor);
            }
            catch (IllegalArgumentException e)
            {
                String lRef = "unknown";
                if( pRel.keyToValue.containsKey("ref") )
                {
                    lRef = pRel.keyToValue.get("ref");
                }
                String lMsg = String.format("VHelper.GetColor(), Color cannot be parsed for \"%s\": %s", lRef, lStringColor);
                Log.w(TAG, lMsg );
            }
        }

        return lColor;
    }

    /**
     * Multiplies hue, saturation and value separately, so (1, 1, 0.8) darkens a colour by a fifth
     * of its value. HSVToColor(float[]) returns a fully opaque colour, so any alpha in pColor is
     * lost.
     */
    public static int ColorHsvFactor(int pColor, float pHFactor, float pSFactor, float pVFactor)
    {
        float[] lHsv = new float[3];
        Color.colorToHSV(pColor, lHsv);
        lHsv[0] *= pHFactor;
        lHsv[1] *= pSFactor;
        lHsv[2] *= pVFactor;
        return Color.HSVToColor(lHsv);
    }

    /**
     * Gives "" both for a null relation and for one without a "ref" tag, so callers never get null
     * from here.
     */
    public static String GetRef(Relation pRel)
    {
        return ( pRel == null ) ? "" : ( pRel.keyToValue.containsKey("ref") ) ? pRel.keyToValue.get("ref") : "";
    }

    /**
     * Plain average of the coordinates of the member nodes found in pNodes, so a closed way that
     * repeats its first node counts that node twice.
     */
    public static double[] GetWayCenter(Way pWay, Map<Long, Node> pNodes)
    {
        double lLat = 0;
        double lLon = 0;
        for( long lNodeId : pWay.nodeIds )
        {
            Node lNode = pNodes.get(lNodeId);
            if( lNode != null )
            {
                lLat += lNode.lat;
                lLon += lNode.lon;
            }
        }
        // Divides by the number of ids, not by the number of nodes found. With 4 ids and only 3
        // nodes present, each sum is divided by 4. A way with no ids gives NaN for both
        // coordinates.
        lLat /= pWay.nodeIds.size();
        lLon /= pWay.nodeIds.size();

        double[] lLatLon = new double[2];
        lLatLon[0] = lLat;
        lLatLon[1] = lLon;

        return lLatLon;
    }

    public static double[] GetGeoPosition(OsmElement pElement, VOsmResponseParser.Osm pOsm)
    {
        Map<Long, Node> lNodes = null;
        if( pOsm != null )
        {
            lNodes = pOsm.nodes;
        }
        return GetGeoPosition(pElement, lNodes);
    }

    /**
     * Returns {lat, lon}. A Node gives its own position, a Way gives its centre from pNodes, and
     * any other element, such as a Relation, gives null. pNodes is read only for ways.
     */
    public static double[] GetGeoPosition(OsmElement pElement, Map<Long, Node> pNodes)
    {
        double[] lLatLon = null;

        if( pElement instanceof Node )
        {
            Node lNode = (Node)pElement;
            lLatLon = new double[2];
            lLatLon[0] = lNode.lat;
            lLatLon[1] = lNode.lon;
        }
        else if( pElement instanceof Way )
        {
            Way lWay = (Way)pElement;
            lLatLon = GetWayCenter(lWay, pNodes);
        }

        return lLatLon;
    }

    /**
     * Wraps the node's position in a one-point array for DrawNodes.
     */
    public static void DrawNode(Canvas pCanvas, VMapView pMapView, Node pNode, Bitmap pBookmarkBitmap, int pInColor, int pOutColor, float pDisplayDensity)
    {
        DrawNode(pCanvas, pMapView, pNode.lat, pNode.lon, pBookmarkBitmap, pInColor, pOutColor, pDisplayDensity);
    }

    public static void DrawNode(Canvas pCanvas, VMapView pMapView, double pLat, double pLon, Bitmap pBookmarkBitmap, int pInColor, int pOutColor, float pDisplayDensity)
    {
        double[] lGeoPositions = new double[2];
        lGeoPositions[0] = pLat;
        lGeoPositions[1] = pLon;
        DrawNodes(pCanvas, pMapView, lGeoPositions, 2, pBookmarkBitmap, pInColor, pOutColor, pDisplayDensity);
    }

    /**
     * pGeoPositions holds flat lat,lon pairs, and pSize counts doubles, not points, so one point
     * means pSize 2. degToPix returns pixel x,y pairs in the same layout.
     */
    public static void DrawNodes(Canvas pCanvas, VMapView pMapView, double[] pGeoPositions, int pSize, Bitmap pBookmarkBitmap, int pInColor, int pOutColor, float pDisplayDensity)
    {
        Paint lInPaint = new Paint();
        lInPaint.setStyle(Paint.Style.FILL);
        lInPaint.setAntiAlias(true);
        lInPaint.setColor(pInColor);
        // setAlpha comes after setColor because setColor replaces the alpha too. Swapping the two
        // lines would make the fill opaque.
        lInPaint.setAlpha(150);
        lInPaint.setStyle(Paint.Style.FILL);
        // With a round cap and a 16 dp stroke, drawPoints paints each point as a filled disc about
        // 16 dp wide, under the 9 dp ring drawn below.
        lInPaint.setStrokeWidth(16 * pDisplayDensity);
        lInPaint.setStrokeCap(Paint.Cap.ROUND);

        Paint lOutPaint = new Paint();
        lOutPaint.setStyle(Paint.Style.FILL);
        lOutPaint.setAntiAlias(true);
        lOutPaint.setColor(pOutColor);
        lOutPaint.setAlpha(255);
        lOutPaint.setStrokeWidth(2 * pDisplayDensity);
        lOutPaint.setStyle(Paint.Style.STROKE);

        float lOutRadius = 9 * pDisplayDensity;

        // A null projection skips all drawing for this call.
        float[] lPixPoints = pMapView.degToPix(pGeoPositions, pSize);
        if( lPixPoints != null )
        {
            // drawPoints takes a count of floats, so pSize floats draw pSize / 2 points.
            pCanvas.drawPoints(lPixPoints, 0, pSize, lInPaint);

            // Steps two floats at a time, one x,y pair per point. Each point gets an opaque
            // outline ring and, if a bitmap is given, the bitmap centred on it.
            for( int lIndex = 0 ; lIndex < pSize ; lIndex += 2 )
            {
                float lPixPosX = lPixPoints[lIndex];
                float lPixPosY = lPixPoints[lIndex + 1];

                pCanvas.drawCircle(lPixPosX, lPixPosY, lOutRadius, lOutPaint);
                if (pBookmarkBitmap != null)
                {
                    // Centres the bitmap on the point.
                    float lLeft = lPixPosX - pBookmarkBitmap.getWidth() / 2;
                    float lTop = lPixPosY - pBookmarkBitmap.getHeight() / 2;
                    pCanvas.drawBitmap(pBookmarkBitmap, lLeft, lTop, lOutPaint);
                }
            }
        }
    }

    public static void DrawWayCenter(Canvas pCanvas, VMapView pMapView, Way pWay, Map<Long, Node> pNodes, Bitmap pBookmarkBitmap, int pInColor, int pOutColor, float pDisplayDensity)
    {
        double[] lLatLon = GetWayCenter(pWay, pNodes);
        DrawNodes(pCanvas, pMapView, lLatLon, 2, pBookmarkBitmap, pInColor, pOutColor, pDisplayDensity);
    }

    /**
     * Projects each member node and draws a segment to the previous one. The circle of half the
     * stroke width at each vertex rounds the joints between segments.
     */
    public static void DrawWay(Canvas pCanvas, VMapView pMapView, Way pWay, Map<Long, Node> pNodes, Paint pPaint)
    {
        PointF lPixPos1;
        PointF lPixPos2 = null;
        for( long lNodeId : pWay.nodeIds )
        {
            // Shifts the last projected point into lPixPos1. A node missing from pNodes leaves
            // lPixPos2 null, so no segment is drawn on either side of the gap.
            lPixPos1 = lPixPos2;
            lPixPos2 = null;
            Node lNode;
            if( pNodes.containsKey(lNodeId) )
            {
                lNode = pNodes.get(lNodeId);
                lPixPos2 = pMapView.degToPix(new double[] { lNode.lat, lNode.lon });
                pCanvas.drawCircle(lPixPos2.x, lPixPos2.y, pPaint.getStrokeWidth() / 2, pPaint);
            }
            if( lPixPos1 != null && lPixPos2 != null )
            {
                pCanvas.drawLine(lPixPos1.x, lPixPos1.y, lPixPos2.x, lPixPos2.y, pPaint);
            }
        }
    }

    /**
     * Fills pConvertBBox when it is given, so a caller can reuse one box without allocating, and
     * returns that same object. The box is always reset first.
     */
    public static VMapView.BBox GetBBoxFromNodeList(Set<Node> pNodeList, VMapView.BBox pConvertBBox)
    {
        VMapView.BBox lBBox = pConvertBBox;
        if( lBBox == null)
        {
            lBBox = new VMapView.BBox();
        }
        lBBox.reset();

        // Only two or more nodes widen the box. An empty set or a single node leaves the box as
        // reset() set it.
        if( pNodeList.size() > 1 )
        {
            Iterator<Node> lNodeIt = pNodeList.iterator();
            Node lNode = lNodeIt.next();
            lBBox.mLeftLon = lNode.lon;
            lBBox.mBottomLat = lNode.lat;
            lBBox.mRightLon = lNode.lon;
            lBBox.mTopLat = lNode.lat;

            while( lNodeIt.hasNext() )
            {
                Node lNode1 = lNodeIt.next();
                lBBox.mLeftLon = Math.min(lBBox.mLeftLon, lNode1.lon);
                lBBox.mBottomLat = Math.min(lBBox.mBottomLat, lNode1.lat);
                lBBox.mRightLon = Math.max(lBBox.mRightLon, lNode1.lon);
                lBBox.mTopLat = Math.max(lBBox.mTopLat, lNode1.lat);
            }
        }

        return lBBox;
    }

    /**
     * Returns {node, squared pixel distance}: the closest node within 15 dp of pPosition, or
     * {null, Double.MAX_VALUE} when none is that close. Nodes that degToPix cannot place are
     * ignored.
     */
    public static Object[] GetNearestNode(Collection<Node> pNodeList, PointF pPosition, VMapView pMapView)
    {
        // The touch radius scales with screen density. At density 2 it is 30 px, compared as 900
        // against squared distances, so no square root is taken.
        float lSensitivity = 15 * pMapView.getResources().getDisplayMetrics().density;
        double lSquaredSensitivity = Math.pow(lSensitivity, 2);

        Node lNearestNode = null;
        double lNearestSquaredDist = Double.MAX_VALUE;
        for( Node lNode : pNodeList )
        {
            double[] lLatLon = new double[2];
            lLatLon[0] = lNode.lat;
            lLatLon[1] = lNode.lon;
            PointF lPixPos = pMapView.degToPix(lLatLon);
            if( lPixPos != null )
            {
                double lSquaredDist = Math.pow(pPosition.x - lPixPos.x, 2);
                lSquaredDist += Math.pow(pPosition.y - lPixPos.y, 2);
                // The comparison is strict, so on equal distances the node met first in iteration
                // order wins.
                if (lSquaredDist <= lSquaredSensitivity && (lSquaredDist < lNearestSquaredDist))
                {
                    lNearestNode = lNode;
                    lNearestSquaredDist = lSquaredDist;
                }
            }
        }

        // The distance is boxed as a Double so that GetNearestElem can compare node and way
        // results directly.
        return new Object[] { lNearestNode, lNearestSquaredDist };
    }

    /**
     * Same search as GetNearestNode, but each way is represented by its GetWayCenter point, so
     * only a touch near the centre selects a way.
     */
    public static Object[] GetNearestWayCenter(Collection<Way> pWays, Map<Long, Node> pWayNodes, PointF pPosition, VMapView pMapView)
    {
        float lSensitivity = 15 * pMapView.getResources().getDisplayMetrics().density;
        double lSquaredSensitivity = Math.pow(lSensitivity, 2);

        Way lNearestWay = null;
        double lNearestSquaredDist = Double.MAX_VALUE;

        for( Way lWay : pWays )
        {
            double lLatLon[] = VHelper.GetWayCenter(lWay, pWayNodes);
            PointF lPixPos = pMapView.degToPix(lLatLon);

            if( lPixPos != null )
            {
                double lSquaredDist = Math.pow(pPosition.x - lPixPos.x, 2);
                lSquaredDist += Math.pow(pPosition.y - lPixPos.y, 2);
                if (lSquaredDist <= lSquaredSensitivity && (lSquaredDist < lNearestSquaredDist))
                {
                    lNearestWay = lWay;
                    lNearestSquaredDist = lSquaredDist;
                }
            }
        }

        return new Object[] { lNearestWay, lNearestSquaredDist };
    }

    /**
     * Builds a SortedOsmElements from the set on every call, and then delegates.
     */
    public static OsmElement GetNearestElem(Set<OsmElement> pElements, Map<Long, Node> pWayNodes, PointF pPosition, VMapView pMapView)
    {
        SortedOsmElements lElements = new SortedOsmElements(pElements);
        return GetNearestElem(lElements, pWayNodes, pPosition, pMapView);
    }

    /**
     * Only nodes and ways are considered; relations in pElements are never returned.
     */
    public static OsmElement GetNearestElem(SortedOsmElements pElements, Map<Long, Node> pWayNodes, PointF pPosition, VMapView pMapView)
    {
        OsmElement lNearestElem;
        Object[] lNodeResult = GetNearestNode(pElements.nodes.values(), pPosition, pMapView);
        Object[] lWayResult = GetNearestWayCenter(pElements.ways.values(), pWayNodes, pPosition, pMapView);
        // A node is chosen only when it is strictly closer than the nearest way centre. On a tie,
        // including when neither search found anything (both Double.MAX_VALUE), the way result is
        // returned, which may be null.
        if( (double)lNodeResult[1] < (double)lWayResult[1] )
        {
            lNearestElem = (OsmElement) lNodeResult[0];
        }
        else
        {
            lNearestElem = (OsmElement) lWayResult[0];
        }

        return lNearestElem;
    }

    /**
     * Groups elements by type into maps keyed by id. Adding an element whose id is already present
     * replaces the earlier one.
     */
    public static class SortedOsmElements
    {
        public Map<Long, Node> nodes = new HashMap<>();
        public Map<Long, Way> ways = new HashMap<>();
        public Map<Long, Relation> relations = new HashMap<>();

        public SortedOsmElements()
        {
        }

        /**
         * Elements of any other subtype are silently dropped.
         */
        public SortedOsmElements(Set<OsmElement> pElements)
        {
            for( OsmElement lElement : pElements )
            {
                if( lElement instanceof Node )
                {
                    add( (Node)lElement );
                }
                if( lElement instanceof Way )
                {
                    add( (Way)lElement );
                }
                if( lElement instanceof Relation )
                {
                    add( (Relation)lElement );
                }
            }
        }

        public void add(Node pNode)
        {
            nodes.put(pNode.id, pNode);
        }

        public void add(Way pWay)
        {
            ways.put(pWay.id, pWay);
        }

        public void add(Relation pRelation)
        {
            relations.put(pRelation.id, pRelation);
        }

        public void clear()
        {
            nodes.clear();
            ways.clear();
            relations.clear();
        }
    }

    /**
     * Does nothing unless both the map view and the balloon are given. A null element hides the
     * balloon. Otherwise the balloon shows the element's text and is anchored at pLatLon in the
     * map view's layout.
     */
    public static void UpdateBalloon(View pBalloon, OsmElement pElement, double[] pLatLon, VMapView pMapView)
    {
        if( pMapView != null && pBalloon != null)
        {
            // The tag is set before the null check, so a hidden balloon carries a null tag and
            // code reading the tag always sees the element currently shown.
            pBalloon.setTag(pElement);

            if( pElement == null )
            {
                pBalloon.setVisibility(View.GONE);
            }
            else
            {
                String lText;
                if( pElement.keyToValue.containsKey("name") )
                {
                    lText = pElement.keyToValue.get("name") + "\n";
                    // With a name the text is "name\nref". The ref line is left empty when there
                    // is no ref or when the operator tag is "SNCF".
                    if( pElement.keyToValue.containsKey("ref") && ! "SNCF".equals(pElement.keyToValue.get("operator")) )
                    {
                        lText += pElement.keyToValue.get("ref");
                    }
                }
                else
                {
                    // Elements without a name fall back to their numeric OSM id.
                    lText = String.valueOf(pElement.id);
                }
                TextView lTextView = (TextView) pBalloon.findViewById(R.id.balloonTextView);
                lTextView.setText(lText);

                // The geoPoint in the layout params is what places the balloon over the element
                // inside VMapView.
                VMapView.LayoutParams lParams = pMapView.generateDefaultLayoutParams();
                lParams.geoPoint = pLatLon;
                pBalloon.setLayoutParams(lParams);

                pBalloon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each ByteSizeOf overload returns 0 for null. For strings the size is two bytes per char plus
     * a fixed 88, so "abc" counts as 94.
     */
    public static int ByteSizeOf(String pString)
    {
        return ( pString == null ) ? 0 : ( pString.length() * 2 ) + 88;
    }

    public static int ByteSizeOf(Calendar pCalendar)
    {
        return ( pCalendar == null ) ? 0 : 352;
    }

    public static int ByteSizeOf(byte[] pByteArray)
    {
        return ( pByteArray == null ) ? 0 : pByteArray.length + 27;
    }

    /**
     * The only exact figure here: the bitmap's row stride times its height, which is the size of
     * its pixel buffer.
     */
    public static int ByteSizeOf(Bitmap pBitmap)
    {
        return ( pBitmap == null ) ? 0 : pBitmap.getRowBytes() * pBitmap.getHeight();
    }

    /**
     * Adds 104 plus 40 per entry, then the key and value of each entry. Example: two Long keys
     * mapped to "ab" give 184 + 2 × (24 + 92) = 416.
     */
    public static int ByteSizeOf(TreeMap<? extends Object, ? extends Object> pTreeMap)
    {
        int lSize = ( pTreeMap == null ) ? 0 : ( pTreeMap.size() * 40 ) + 104;
        if( pTreeMap != null )
        {
            Iterator<? extends Object> lIt = pTreeMap.keySet().iterator();
            while (lIt.hasNext())
            {
                Object lKey = lIt.next();
                try
                {
                    // The type is tested by attempting a cast and catching ClassCastException. A
                    // null key passes the Long cast and counts 24.
                    Long l = (Long) lKey;
                    lSize += 24;
                }
                catch( ClassCastException e )
                {
                    try
                    {
                        String lKeyString = (String) lKey;
                        lSize += VHelper.ByteSizeOf(lKeyString);
                    }
                    catch (ClassCastException e1)
                    {
                        Log.w(TAG, "VHelper.ByteSizeOf: key type unknown.");
                    }
                }
                // Values are tried as String first, then as OsmElement through its own
                // getByteCount. A null value passes the String cast and adds 0. Other types only
                // log a warning.
                Object lValue = pTreeMap.get(lKey);
                try
                {
                    String lValueString = (String) lValue;
                    lSize += VHelper.ByteSizeOf(lValueString);
                }
                catch( ClassCastException e )
                {
                    try
                    {
                        OsmElement lValueNWR = (OsmElement) lValue;
                        lSize += lValueNWR.getByteCount();
                    }
                    catch (ClassCastException e1)
                    {
                        Log.w(TAG, "VHelper.ByteSizeOf: value type unknown.");
                    }
                }
            }
        }

        return lSize;
    }

    /**
     * Adds 150 plus 10 per element, then 24 for each Long and getByteCount() for each
     * Relation.Member. Elements of other types add nothing beyond the per-element 10.
     */
    public static int ByteSizeOf(Vector<? extends Object> pVector)
    {
        int lSize = ( pVector == null ) ? 0 : ( pVector.size() * 10 ) + 150;

        if( pVector != null )
        {
            Iterator<? extends Object> lIt = pVector.iterator();
            while (lIt.hasNext())
            {
                Object lValue = lIt.next();
                try
                {
                    Long l = (Long) lValue;
                    lSize += 24;
                } catch (ClassCastException e)
                {
                    try
                    {
                        Relation.Member lValueMember = (Relation.Member) lValue;
                        lSize += lValueMember.getByteCount();
                    } catch (ClassCastException e1)
                    {
                        Log.w(TAG, "VHelper.ByteSizeOf: type unknown.");
                    }
                }
            }
        }

        return lSize;
    }

    /**
     * Integer division of the grid width by the first child's width, so 1080 px over 350 px
     * children gives 3. An empty grid gives 1.
     */
    public static int GetNumColumns(GridView pGridView)
    {
        return ( pGridView.getChildCount() == 0 ) ? 1 : pGridView.getWidth() / pGridView.getChildAt(0).getWidth();
    }

    /**
     * Builds a sort key: a class letter (A, then B, then refs starting with T, then L, then
     * anything else), then the first number as a single char, then "a", or "b" when the ref ends
     * in S. "t3" gives "c", char 3, "a"; "14S" gives "e", char 14, "b".
     */
    @SuppressLint("DefaultLocale")
    public static String RefToComparableString(String pLineRef)
    {
        String lString = "";
        String lLineRef = pLineRef.toUpperCase();
        if( "A".equals(lLineRef) )
        {
            lString += "a";
        }
        else if( "B".equals(lLineRef) )
        {
            lString += "b";
        }
        else if (lLineRef.startsWith("T"))
        {
            lString += "c";
        }
        else if (lLineRef.startsWith("L"))
        {
            lString += "d";
        }
        else
        {
            lString += "e";
        }
        // A ref with no digits gets 0, so it sorts before numbered refs of the same class. A digit
        // run too large for an int makes parseInt throw NumberFormatException.
        Matcher lMatcher = sNumPattern.matcher(lLineRef);
        int lNum;
        if( lMatcher.find() )
        {
            lNum = Integer.parseInt(lMatcher.group());
        } else
        {
            lNum = 0;
        }
        // Storing the number as one char makes string order follow numeric order, so 9 sorts
        // before 14, where "9" versus "14" as text would not. Values above 65535 wrap, because
        // char holds 16 bits.
        lString += (char) lNum;
        // The check is on the uppercased ref, so a lowercase trailing "s" also counts.
        if (lLineRef.endsWith("S"))
        {
            lString += "b";
        }
        else
        {
            lString += "a";
        }
        return lString;
    }

    /**
     * Orders nodes by the same platform key as PlatformComparator.
     */
    public static class NodeComparator implements Comparator<Node>
    {
        @Override
        public int compare(Node pNode1, Node pNode2)
        {
            String lString1 = platformToComparableString(pNode1);
            String lString2 = platformToComparableString(pNode2);

            return lString1.compareTo(lString2);
        }
    }

    /**
     * The subway icon takes precedence, then tram (a tram tag or railway=station), and bus is the
     * default for everything else.
     */
    public static int GetDrawableOfOsmElement(OsmElement pOsmElement)
    {
        int lDrawable;
        if( "yes".equals(pOsmElement.keyToValue.get("subway")))
        {
            lDrawable = R.drawable.subway;
        }
        else if( "yes".equals(pOsmElement.keyToValue.get("tram")) || "station".equals(pOsmElement.keyToValue.get("railway")) )
        {
            lDrawable = R.drawable.tram;
        }
        else
        {
            lDrawable = R.drawable.bus;
        }
        return lDrawable;
    }

    /**
     * Resolves the theme's actionBarSize into pixels for the current display metrics. It returns 0
     * when the theme does not define that attribute.
     */
    public static int GetActionBarHeight(Activity pActivity)
    {
        TypedValue lTypedValue = new TypedValue();
        int lActionBarHeight = pActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, lTypedValue, true)
                ? TypedValue.complexToDimensionPixelSize(lTypedValue.data, pActivity.getResources().getDisplayMetrics())
                : 0;
        return lActionBarHeight;
    }

    /**
     * Tries the departure-board filter first and then the SNCF filter. It returns the first filter
     * that accepts the element, or null when neither does.
     */
    public static MapFragment.ElementFilter GetAElementFilter(OsmElement pElement)
    {
        MapFragment.ElementFilter lElementFilter = DepartureBoardFragment.GetElementFilter();
        if( ! lElementFilter.elementIsValid(pElement) )
        {
            lElementFilter = SncfDepBoardFragment.GetElementFilter();
            lElementFilter = ( lElementFilter.elementIsValid(pElement) ) ? lElementFilter : null;
        }
        return lElementFilter;
    }

    /**
     * True for railway=station or railway=halt, unless the element is tagged station=subway.
     */
    public static boolean IsARailwayStation(OsmElement pOsmElement)
    {
        boolean lIsRailwayStation = "station".equals(pOsmElement.keyToValue.get("railway"));
        boolean lIsSmallStation = "halt".equals(pOsmElement.keyToValue.get("railway"));

        return  (lIsRailwayStation || lIsSmallStation) && !"subway".equals(pOsmElement.keyToValue.get("station"));
    }

    /**
     * Returns null when there is no data manager or no filter list. Otherwise it builds one
     * Overpass QL union query for all filters and passes it on with the tile list, and the data is
     * saved after downloading.
     */
    public static Vector<VOsmDataManager.LoadedElement> requestNodesAndWays(VOsmDataManager pOsmDataMan,
                                                            List<MapFragment.ElementFilter> pElementFilters,
                                                            VOsmDataManager.OnUpdateListener pOsmDataListener,
                                                            Vector<VMTileManager.TileNumber> pTileNumList,
                                                            Calendar pCalendar, boolean pCount)
    {
        Vector<VOsmDataManager.LoadedElement> lRequestResult;
        if( pOsmDataMan == null )
        {
            lRequestResult = null;
        }
        else if( pElementFilters == null )
        {
            lRequestResult = null;
        }
        else
        {
            // For an operator X the union body is node(#bbox)["operator"="X"];
            // way(#bbox)["operator"="X"]["public_transport"="platform"]; node(w);. An empty filter
            // list gives "();out body;".
            String lQuery = "(";
            for( MapFragment.ElementFilter lElementFilter : pElementFilters )
            {
                String lOperator = lElementFilter.getOsmOperatorFilter();
                lQuery += "node(#bbox)[\"operator\"=\"" + lOperator + "\"];";
                // node(w) adds the member nodes of the matched platform ways, which the way
                // centres need. The #bbox token stays literal in the text sent to
                // requestCustomQuery.
                lQuery += "way(#bbox)[\"operator\"=\"" + lOperator + "\"][\"public_transport\"=\"platform\"];node(w);";
            }
            lQuery += ");";
            lQuery += "out body;";
            lRequestResult = pOsmDataMan.requestCustomQuery("OverpassQL",
                                                            lQuery,
                                                            pOsmDataListener,
                                                            pTileNumList,
                                                            pCalendar,
                                                            pCount,
                                                            VLoadingManager.LoadingInfo.SavingMode.SAVE_AFTER_DOWNLOADING);
        }

        return lRequestResult;
    }

    /**
     * Skips with the unknown-tag warning enabled.
     */
    public static void Skip(XmlPullParser pParser) throws XmlPullParserException, IOException
    {
        Skip(pParser, true);
    }

    /**
     * Must be called while the parser is on a START_TAG, and throws IllegalStateException
     * otherwise. It returns with the parser on that element's matching END_TAG, so the caller's
     * next() continues with the following sibling.
     */
    public static void Skip(XmlPullParser pParser, boolean pWithAlert) throws XmlPullParserException, IOException
    {
        if (pParser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        if( pWithAlert )
        {
            Log.w(TAG, "VHelper::skip() Tag unknown: " + pParser.getName());
        }
        // The depth counts open elements, so nested children are skipped whole. Any other event,
        // such as text, leaves the depth unchanged.
        int depth = 1;
        while( depth != 0 )
        {
            switch ( pParser.next() )
            {
                case XmlPullParser.END_TAG:
                    --depth;
                    break;
                case XmlPullParser.START_TAG:
                    ++depth;
                    break;
            }
        }
    }

    /**
     * Rounds the time left down into coarse steps. Under 15 s shows 0 seconds, then 15, 30 and 45
     * seconds, then whole minutes up to 59, then hours with any remaining minutes. A departure
     * already in the past falls into the first step.
     */
    public static String GetRemainingTime(Calendar pDepTime, Calendar pCurrentTime, Resources pResources)
    {
        long lCurrent = pCurrentTime.getTimeInMillis();
        long lDiff = pDepTime.getTimeInMillis() - lCurrent;
        String lRemainingTime;
        if( lDiff < 15000 ) // 15 s
        {
            lRemainingTime = pResources.getQuantityString(R.plurals.second, 1, 0);
        }
        else if( lDiff < 30000 ) // 30 s
        {
            lRemainingTime = pResources.getQuantityString(R.plurals.second, 15, 15);
        }
        else if( lDiff < 45000 ) // 45 s
        {
            lRemainingTime = pResources.getQuantityString(R.plurals.second, 30, 30);
        }
        else if( lDiff < 60000 ) // 60 s
        {
            lRemainingTime = pResources.getQuantityString(R.plurals.second, 45, 45);
        }
        else if( lDiff < 3600000 ) // 60 minutes
        {
            // Truncates, so 119,999 ms shows 1 minute.
            int lMinutes = (int) ( lDiff / 60000);
            lRemainingTime = pResources.getQuantityString(R.plurals.minute, lMinutes, lMinutes);
        }
        else
        {
            // Example: 5,700,000 ms gives 1 hour, and (5,700,000 − 3,600,000) / 60000 = 35
            // minutes, joined with a space. A whole number of hours shows no minute part.
            int lHours = (int) ( lDiff / 3600000 );
            int lMinutes = (int) ( (lDiff - (3600000 * lHours)) / 60000);
            lRemainingTime = pResources.getQuantityString(R.plurals.hour, lHours, lHours);
            if( lMinutes > 0 )
            {
                lRemainingTime += " ";
                lRemainingTime += pResources.getQuantityString(R.plurals.minute, lMinutes, lMinutes);
            }
        }

        return lRemainingTime;
    }

    /**
     * Reads a string resource and parses it as a float. Text that is not a number throws
     * NumberFormatException.
     */
    public static float GetFloat(Resources pResources, int pResourceId)
    {
        String lString = pResources.getString(pResourceId);
        return Float.parseFloat(lString);
    }

    /**
     * Returns an array that can hold pNeededExtraSize more values after pUsedSize, reusing
     * pContainer when it already fits. Callers must continue with the returned array, because it
     * may be a new one.
     */
    public static double[] checkSizeAndIncreaseIfNeed(double[] pContainer, int pUsedSize, int pNeededExtraSize, int pSizeToAdd)
    {
        double[] lPoints;

        // A null container gets a fresh array of pSizeToAdd, whatever pUsedSize is.
        if( pContainer == null )
        {
            lPoints = new double[pSizeToAdd];
        }
        else if( pContainer.length < pUsedSize + pNeededExtraSize )
        {
            // Grows by pSizeToAdd, not by the shortfall, and copies only the used prefix. Example:
            // length 10, used 9, needing 2 with pSizeToAdd 50 gives a new array of length 60
            // holding the 9 values. A pSizeToAdd smaller than the shortfall still leaves the array
            // too small.
            lPoints = new double[pContainer.length + pSizeToAdd];
            System.arraycopy(pContainer, 0, lPoints, 0, pUsedSize);
        }
        else
        {
            lPoints = pContainer;
        }

        return lPoints;
    }

    /**
     * Sorts platforms by transport mode first and then by line ref, through
     * platformToComparableString.
     */
    public static class PlatformComparator implements Comparator<OsmElement>
    {
        @Override
        public int compare(OsmElement pElem1, OsmElement pElem2)
        {
            String lString1 = platformToComparableString(pElem1);
            String lString2 = platformToComparableString(pElem2);

            return lString1.compareTo(lString2);
        }
    }

    /**
     * Prefixes "1" for subway, "2" for tram, "3" for bus and "4" otherwise, then appends the ref
     * key. A bus platform with ref "42" gives "3", "e", char 42, "a".
     */
    private static String platformToComparableString(OsmElement pPlatform)
    {
        String lString;
        if( "yes".equals(pPlatform.keyToValue.get("subway")))
        {
            lString = "1";
        }
        else if( "yes".equals(pPlatform.keyToValue.get("tram")))
        {
            lString = "2";
        }
        else if( "yes".equals(pPlatform.keyToValue.get("bus")))
        {
            lString = "3";
        }
        else
        {
            lString = "4";
        }
        String lRef = "";
        if( pPlatform.keyToValue.containsKey("ref") )
        {
            lRef = pPlatform.keyToValue.get("ref");
        }

        // An element without a ref goes through RefToComparableString as "", which gives "e", char
        // 0, "a".
        return lString + RefToComparableString(lRef);
    }

    /**
     * Compares name followed by ref with a French collator, so accents and case follow French
     * ordering. Missing tags contribute "", so an element with neither tag sorts as an empty
     * string.
     */
    public static class OsmElemNameComparator implements Comparator<OsmElement>
    {
        private Collator mCompareOperator = Collator.getInstance(Locale.FRENCH);

        @Override
        public int compare(OsmElement pOsmElem1, OsmElement pOsmElem2)
        {
            String lNameAndRef1 = "";
            if( pOsmElem1.keyToValue.containsKey("name") )
            {
                lNameAndRef1 += pOsmElem1.keyToValue.get("name");
            }
            if( pOsmElem1.keyToValue.containsKey("ref") )
            {
                lNameAndRef1 += pOsmElem1.keyToValue.get("ref");
            }
            String lNameAndRef2 = "";
            if( pOsmElem2.keyToValue.containsKey("name") )
            {
                lNameAndRef2 += pOsmElem2.keyToValue.get("name");
            }
            if( pOsmElem2.keyToValue.containsKey("ref") )
            {
                lNameAndRef2 += pOsmElem2.keyToValue.get("ref");
            }
            return mCompareOperator.compare(lNameAndRef1, lNameAndRef2);
        }
    }

    /**
     * Same ordering as OsmElemNameComparator, restricted to Node.
     */
    public static class NodeNameComparator implements Comparator<Node>
    {
        private Collator mCompareOperator = Collator.getInstance(Locale.FRENCH);

        @Override
        public int compare(Node pNode1, Node pNode2)
        {
            String lNameAndRef1 = "";
            if( pNode1.keyToValue.containsKey("name") )
            {
                lNameAndRef1 += pNode1.keyToValue.get("name");
            }
            if( pNode1.keyToValue.containsKey("ref") )
            {
                lNameAndRef1 += pNode1.keyToValue.get("ref");
            }
            String lNameAndRef2 = "";
            if( pNode2.keyToValue.containsKey("name") )
            {
                lNameAndRef2 += pNode2.keyToValue.get("name");
            }
            if( pNode2.keyToValue.containsKey("ref") )
            {
                lNameAndRef2 += pNode2.keyToValue.get("ref");
            }
            return mCompareOperator.compare(lNameAndRef1, lNameAndRef2);
        }
    }

    /**
     * Keeps objects in a TreeMap ordered by priority level and, within a level, by insertion
     * order. Iterating mMap in ascending key order therefore yields level 0 first.
     */
    public static class SorterByInt<T>
    {
        /**
         * Each level owns a block of 10000 consecutive keys. Level 2, for example, uses keys 20000
         * to 29999.
         */
        long mNumberObjectWithSamePriority = 10000;
        public TreeMap<Long, T> mMap = new TreeMap<>();
        long mPriorityLevelMax = (Long.MAX_VALUE / mNumberObjectWithSamePriority);

        /**
         * add a new object in map with priorities.
         *
         * @param pObject
         * @param pPriorityLevel: 0 is maximum priority
         * @return false if an error occurs
         */
        public boolean add(T pObject, int pPriorityLevel)
        {
            boolean lResult = false;

            // A negative level is rejected and returns false. A level at or above
            // mPriorityLevelMax is logged but still added.
            if( pPriorityLevel >= 0 )
            {
                if( pPriorityLevel >= mPriorityLevelMax )
                {
                    Log.e(TAG, "Over max level of priority: " + pPriorityLevel + " >= " + mPriorityLevelMax);
                }
                // The multiplication is done in long because mNumberObjectWithSamePriority is a
                // long. The loop then finds the first free slot in the level's block, so the third
                // object at level 2 gets key 20002.
                long lPosition = pPriorityLevel * mNumberObjectWithSamePriority;
                while (mMap.containsKey(lPosition))
                {
                    ++lPosition;
                }
                // Once 10000 objects share a level, the search runs into the next level's block,
                // and the object is refused with false.
                if (lPosition < (pPriorityLevel + 1) * mNumberObjectWithSamePriority)
                {
                    mMap.put(lPosition, pObject);
                    lResult = true;
                }
            }
            return lResult;
        }
    }
}
