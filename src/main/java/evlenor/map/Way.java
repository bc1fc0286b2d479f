/*
 * An OSM way: an OsmElement plus its list of node ids, which are counted in its byte size.
 */
package evlenor.map;

import java.util.TreeMap;
import java.util.Vector;

public class Way extends OsmElement {
	//
	public final Vector<Long> nodeIds;
	//
	public int getByteCount(){
		int lSize = super.getByteCount();
		return lSize + VHelper.ByteSizeOf(nodeIds);
	}
	//
	//
	//
	public boolean equals(Object pObject)
	{
		// Equal when both are ways with the same id; tags and node ids are ignored.
		if (!(pObject instanceof Way)){ return false; }
		Way lWay = (Way)pObject;
		return (id == lWay.id);
	}
	//
	public Way(long pId, TreeMap<String, String> pKeyToValue, Vector<Long> pNodeIds){
		super(pId, pKeyToValue);
		nodeIds = pNodeIds;
	}
	//
	protected Way(long pId, TreeMap<String, String> pKeyToValue, MetaInfo pMeta, Vector<Long> pNodeIds){
		super(pId, pKeyToValue, pMeta);
		nodeIds = pNodeIds;
	}
}
