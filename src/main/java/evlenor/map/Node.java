/*
 * Holds a map point with fixed latitude and longitude, on top of the id, tags and metadata kept by
 * OsmElement.
 */
package evlenor.map;

import java.util.TreeMap;

/**
 * Point d'interet 
 */
public class Node extends OsmElement {
	public final double lat;
	public final double lon;
	
	/**
	 * @see evlenor.map.OsmElement.getByteCount
	 */
	@Override
	public int getByteCount() {
		// Adds 48 bytes (2 * 8 * 3) to the base estimate for this node's own fields.
		int lSize = super.getByteCount();
		
		// Taille ajoutee par le noeud
		lSize += 2 * 8 * 3;
		
		return lSize;
	}
	
	@Override
	public boolean equals(Object pObject) {
		if (!(pObject instanceof Node)){ return false; }
		Node lNode = (Node) pObject;
		// Equality uses the id only, so two nodes with the same id compare equal even if their
		// coordinates or tags differ.
		return id == lNode.id;
	}
	
	public Node(long pId, TreeMap<String, String> pKeyToValue, double pLat, double pLon) {
		super(pId, pKeyToValue);
		lat = pLat;
		lon = pLon;
	}

	public Node(long pId, TreeMap<String, String> pKeyToValue, MetaInfo pMeta, double pLat, double pLon) {
		super(pId, pKeyToValue, pMeta);
		lat = pLat;
		lon = pLon;
	}
}
