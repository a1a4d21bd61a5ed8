/*
 * Stand-in for the platform class kd.bos.entity.botp.runtime.BFRowLinkDownNode: a row in a
 * downstream link graph, with the nodes of its target rows.
 */
package kd.bos.entity.botp.runtime;

import java.util.HashMap;
import java.util.Map;

public class BFRowLinkDownNode {

    private final BFRowId rowId;
    private final Map<BFRowId, BFRowLinkDownNode> tNodes = new HashMap<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public Map<BFRowId, BFRowLinkDownNode> getTNodes() {
        return tNodes;
    }
}
