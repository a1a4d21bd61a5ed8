/*
 * Stand-in for the platform class kd.bos.entity.botp.runtime.BFRowLinkUpNode: a row in an
 * upstream link graph, with the nodes of its source rows.
 */
package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.Map;

public class BFRowLinkUpNode {

    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkUpNode> sNodes = new HashMap<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sNodes;
    }
}
