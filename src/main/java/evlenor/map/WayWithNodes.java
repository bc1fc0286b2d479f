/*
 * Pairs a way's id, key-to-value map, meta and node ids with a lookup map from node id to node.
 */
package evlenor.map;

import java.util.Map;

public class WayWithNodes extends Way
{
    Map<Long, Node> nodes = null;
    
    public WayWithNodes(Way pWay, Map<Long, Node> pNodes)
    {
        super(pWay.id, pWay.keyToValue, pWay.meta, pWay.nodeIds);
        this.nodes = pNodes;
    }

}
