package evlenor.bookmark;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import evlenor.map.Node;
import evlenor.map.OsmElement;
import evlenor.map.VHelper;
import evlenor.map.VOsmResponseParser;
import evlenor.map.Way;

/**
 * Bound service that keeps bookmarks in three maps and writes all of them to a JSON file in the
 * app's files directory after every change.
 */
public class VBookmarkService extends Service
{
  @Override
  public void onCreate()
  {
    Log.d("vvv", "VBookmarkService.onCreate()");
    super.onCreate();
    initialize();
  } // End of onCreate()

  @Override
  public IBinder onBind(Intent pIntent)
  {
    Log.d("vvv", "VBookmarkService.onBind()");
    // Each bind returns the same binder, which hands out this instance directly.
    return mBinder;
  } // End of onBind()

  /**
   * Returns true if the given osm element is contained in the bookmarks.
   * @param pOsmElem The osm element to search.
   * @return true if the given osm element is contained in the bookmarks.
   */
  public boolean contains(OsmElement pOsmElem)
  {
    boolean lResult = false;
    // Elements that are neither Node nor Way are never reported as bookmarked.
    if (pOsmElem instanceof Node)
    {
      lResult = containsNode(pOsmElem.id);
    }
    else
    if (pOsmElem instanceof Way)
    {
      lResult = containsWay(pOsmElem.id);
    }
    return lResult;
  } // End of contains()

  /**
   * Returns true if the given node id. is contained in the bookmarks.
   * @param pNodeId The node id. to search.
   * @return true if the given node id. is contained in the bookmarks.
   */
  public boolean containsNode(Long pNodeId)
  {
    boolean lResult = mNodeBookmarks.containsKey(pNodeId);
    return lResult;
  } // End of containsNode()

  /**
   * Returns true if the given way id. is contained in the bookmarks.
   * @param pWayId The way id. to search.
   * @return true if the given way id. is contained in the bookmarks.
   */
  public boolean containsWay(Long pWayId)
  {
    boolean lResult = mWayBookmarks.containsKey(pWayId);
    return lResult;
  } // End of containsWay()

  /**
   * Returns the node with the given node id. from bookmarks.
   * @param pNodeId The node id.
   * @return The node or null if there is no node with the given node id.
   */
  public Node getNode(Long pNodeId)
  {
    Node lNode = mNodeBookmarks.get(pNodeId);
    return lNode;
  } // End of getNode()

  /**
   * Add the given osm element to the bookmarks.
   * @param pOsmElement The osm element to add to the bookmarks.
   * @param pWayNodes The nodes of the way, used if the element is a way.
   */
  public void add(OsmElement pOsmElement, Map<Long, Node> pWayNodes)
  {
    if (pOsmElement instanceof Node)
    {
      // put replaces an entry with the same id, so adding a bookmark twice keeps a single entry.
      mNodeBookmarks.put(pOsmElement.id, (Node)pOsmElement);
    }
    else
    if (pOsmElement instanceof Way)
    {
      mWayBookmarks.put(pOsmElement.id, (Way)pOsmElement);
      // The caller's map is stored by reference, so later changes to it show up here and in the
      // next save.
      mWayIdToNodes.put(pOsmElement.id, pWayNodes);
    }

    saveBookmarksFile();
  } // End of add()

  /**
   * Remove the given osm element from the bookmarks.
   * @param pOsmElement The osm element to remove from the bookmarks.
   * @return The removed element from the bookmarks or null if there is no element with the given node id.
   */
  public OsmElement remove(OsmElement pOsmElement)
  {
    OsmElement lResult = null;
    if (pOsmElement instanceof Node)
    {
      lResult = removeNode(pOsmElement.id);
    }
    else
    if (pOsmElement instanceof Way)
    {
      lResult = removeWay(pOsmElement.id);
    }

    return lResult;
  } // End of remove()

  /**
   * Remove the given node id. from the bookmarks.
   * @param pNodeId The node id. to remove from the bookmarks.
   * @return The removed node from the bookmarks or null if there is no node with the given node id.
   */
  public Node removeNode(Long pNodeId)
  {
    // The file is rewritten even when the id was not bookmarked.
    Node lNodeToRemove = mNodeBookmarks.remove(pNodeId);
    saveBookmarksFile();
    return lNodeToRemove;
  } // End of removeNode()

  /**
   * This function returns a collection of the nodes in the bookmarks.
   * @return A collection of the nodes in the bookmarks.
   */
  public Collection<Node> getNodes()
  {
    // Live view of the map; it changes with add and remove. The fragment copies it before
    // iterating.
    return mNodeBookmarks.values();
  } // End of getNodes()

  /**
   * This function returns the way with the given way id.
   * @param pWayId The way id. to search.
   * @return The way or null if there is no way with the given way id.
   */
  public Way getWay(Long pWayId)
  {
    Way lWay = mWayBookmarks.get(pWayId);
    return lWay;
  } // End of getWay()

  /**
   * This function returns the nodes of a way.
   * @param pWayId The way id. to search.
   * @return The nodes and node ids. in a map.
   */
  public Map<Long, Node> getWayNodes(Long pWayId)
  {
    Map<Long, Node> lNodes = mWayIdToNodes.get(pWayId);
    return lNodes;
  } // End of getWayNodes()

  /**
   * Remove the given way id. from the bookmarks.
   * @param pWayId The way id. to remove from the bookmarks.
   * @return The removed way from the bookmarks or null if there is no way with the given way id.
   */
  public Way removeWay(Long pWayId)
  {
    Way lRemovedWay = mWayBookmarks.remove(pWayId);
    // Both maps drop the way so that their keys stay matched.
    mWayIdToNodes.remove(pWayId);
    saveBookmarksFile();
    return lRemovedWay;
  } // End of removeWay()

  /**
   * This function returns a collection of the ways in the bookmarks.
   * @return A collection of the ways in the bookmarks.
   */
  public Collection<Way> getWays()
  {
    return mWayBookmarks.values();
  } // End of getWays()

  private final IBinder mBinder = new VBookmarkBinder();
  private final HashMap<Long, Node> mNodeBookmarks = new HashMap<Long, Node>(); // The bookmarks. - Node id is the key and node is the value.
  private final HashMap<Long, Way> mWayBookmarks = new HashMap<Long, Way>(); // The bookmarks. - Way id is the key and way is the value.
  private final HashMap<Long, Map<Long, Node>> mWayIdToNodes = new HashMap<Long, Map<Long, Node>>(); // Way id is the key and nodes in a map are the value.
  private File mBookmarksFile; // The file to store bookmarks.

  public class VBookmarkBinder extends Binder
  {
    public VBookmarkService getService()
    {
      return VBookmarkService.this;
    } // End of getService()
  } // End of class VBookmarkBinder

  /**
   * Do some initialization for the bookmark service.
   */
  private void initialize()
  {
    // Existing bookmark files are found by this name, and the file holds ways too.
    mBookmarksFile = new File(getFilesDir(), "NodeBookmarks.json");
    loadBookmarksFile();
  } // End of initialize()

  /**
   * Load the bookmarks file.
   */
  private void loadBookmarksFile()
  {
    // With no file, all maps start empty.
    if (mBookmarksFile.exists() == true)
    {
      try
      {
        FileInputStream lStream = new FileInputStream(mBookmarksFile);
        String lString;
        try
        {
          lString = VHelper.InputStreamToString(lStream);
        }
        finally
        {
          lStream.close();
        }

        JSONObject lRootObject = new JSONObject(lString);
        // "nodeDict" is required: if it is missing, the JSONException skips every later section.
        // "wayDict" and "wayIdToNodes" are optional, so files without them still load.
        JSONObject lNodeDict = lRootObject.getJSONObject("nodeDict");
        Iterator<String> lNodeIdIt = lNodeDict.keys();
        while (lNodeIdIt.hasNext())
        {
          String lNodeId = lNodeIdIt.next();
          JSONObject lObject = lNodeDict.getJSONObject(lNodeId);
          Node lNode = VOsmResponseParser.ReadNodeFromJson(lObject);
          // Keyed by the node's own id, not by the JSON key.
          mNodeBookmarks.put(lNode.id, lNode);
        }

        if (lRootObject.has("wayDict") == true)
        {
          JSONObject lWayDict = lRootObject.getJSONObject("wayDict");
          Iterator<String> lWayIdIt = lWayDict.keys();
          while (lWayIdIt.hasNext())
          {
            String lWayId = lWayIdIt.next();
            JSONObject lObject = lWayDict.getJSONObject(lWayId);
            Way lWay = VOsmResponseParser.ReadWayFromJson(lObject);
            mWayBookmarks.put(lWay.id, lWay);
          }
        }

        if (lRootObject.has("wayIdToNodes") == true)
        {
          JSONObject lJsonWayIdToNodes = lRootObject.getJSONObject("wayIdToNodes");
          Iterator<String> lWayIdIt = lJsonWayIdToNodes.keys();
          while (lWayIdIt.hasNext())
          {
            String lWayId = lWayIdIt.next();
            JSONArray lJsonArray = lJsonWayIdToNodes.getJSONArray(lWayId);
            Map<Long, Node> lNodes = new HashMap<Long, Node>();

            for (int lIndex = 0; lIndex < lJsonArray.length(); lIndex++)
            {
              JSONObject lNodeObject = lJsonArray.getJSONObject(lIndex);
              Node lNode = VOsmResponseParser.ReadNodeFromJson(lNodeObject);
              lNodes.put(lNode.id, lNode);
            }

            // Here the key is parsed from the JSON key instead.
            mWayIdToNodes.put(Long.parseLong(lWayId), lNodes);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        e.printStackTrace();
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      // The count covers node bookmarks only.
      Log.v("vvv", "Bookmark file \"" + mBookmarksFile.getName() + "\" read with " + mNodeBookmarks.size() + " bookmark(s).");
    }
  } // End of loadBookmarksFile()

  /**
   * Save the bookmarks file.
   */
  private void saveBookmarksFile()
  {
    try
    {
      JSONObject lRootObject = new JSONObject();
      // Written on save but never checked when loading.
      lRootObject.put("version", 1);

      JSONObject lNodeDict = new JSONObject();
      Iterator<Node> lNodeIt = mNodeBookmarks.values().iterator();
      while (lNodeIt.hasNext())
      {
        Node lNode = lNodeIt.next();
        JSONObject lObject = VOsmResponseParser.WriteNodeToJson(lNode);
        // Keys are decimal id strings, e.g. 123 becomes "123".
        lNodeDict.put(Long.toString(lNode.id), lObject);
      }

      lRootObject.put("nodeDict", lNodeDict);

      JSONObject lWayDict = new JSONObject();
      Iterator<Way> lWayIt = mWayBookmarks.values().iterator();
      while (lWayIt.hasNext())
      {
        Way lWay = lWayIt.next();
        JSONObject lObject = VOsmResponseParser.WriteWayToJson(lWay);
        lWayDict.put(Long.toString(lWay.id), lObject);
      }

      lRootObject.put("wayDict", lWayDict);

      JSONObject lJsonWayIdToNodes = new JSONObject();
      Iterator<Long> lWayIdIt = mWayIdToNodes.keySet().iterator();
      while (lWayIdIt.hasNext())
      {
        Long lWayId = lWayIdIt.next();
        Way lWay = mWayBookmarks.get(lWayId);

        Map<Long, Node> lNodes = mWayIdToNodes.get(lWayId);
        Iterator<Node> lNodeIt2 = lNodes.values().iterator();
        JSONArray lJsonArray = new JSONArray();

        // Only nodes which belong to the way are written.
        while (lNodeIt2.hasNext())
        {
          Node lNode = lNodeIt2.next();
          if (lWay.nodeIds.contains(lNode.id) == true)
          {
            JSONObject lNodeObject = VOsmResponseParser.WriteNodeToJson(lNode);
            lJsonArray.put(lNodeObject);
          }
        }

        lJsonWayIdToNodes.put(Long.toString(lWayId), lJsonArray);
      }

      lRootObject.put("wayIdToNodes", lJsonWayIdToNodes);

      try
      {
        // Indented by 2 spaces. The whole file is replaced on every save.
        String lString = lRootObject.toString(2);
        FileWriter lFileWriter = new FileWriter(mBookmarksFile);
        try
        {
          lFileWriter.write(lString);
          lFileWriter.flush();
        }
        finally
        {
          lFileWriter.close();
        }
        Log.v("vvv", "Bookmark file \"" + mBookmarksFile.getName() + "\" saved with " + mNodeBookmarks.size() + " bookmark(s).");
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  } // End of saveBookmarksFile()
}
