/*
 * Builds in-memory directed graphs of business-flow links from BFRow records, where each record
 * pairs a row id with the id of its source row. The upstream builders create BFRowLinkUpNode
 * objects keyed by BFRowId and link each row to its source through getSNodes. They also mirror
 * those links at bill level by collapsing ids to (mainTableId, billId, mainTableId, billId), and
 * entry nodes left without a source then borrow their bill's sources. The downstream builders link
 * each source node to its targets through getTNodes instead. Methods that take an entity number
 * load the main table definition through ConvertDataService, turn the requested bill or entry ids
 * into node keys and pick those nodes out of the graph; every call builds fresh maps, and only the
 * two constants are shared.
 */
package kd.bos.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;

/**
 * 溯源节点构建器
 *
 */
final class LinkTreeBuilder {
    /**
     * Text forms of true and false, used to read the botp_track_search_whole option variable; the
     * false text is passed as the default argument.
     */
    private static final String BOOLEAN_TRUE = String.valueOf(true);
    private static final String BOOLEAN_FALSE = String.valueOf(false);

    /**
     * Returns the graph nodes whose table id equals myTableId and whose entry id is in myEntryIds.
     * Those nodes keep every upstream edge found in allEntryBFRows, so callers can walk the chain
     * to its roots. myTableId must be non-null, because Long.compare unboxes it.
     */
    protected List<BFRowLinkUpNode> buildLinkUpNodes(List<BFRow> allEntryBFRows, Long myTableId, Long[] myEntryIds) {
        // 处理分录级数据
        Map<BFRowId, BFRowLinkUpNode> allNodes = new HashMap<>(allEntryBFRows.size() * 2);
        // Bill-level nodes, keyed by an id whose table and entry parts are replaced with the main
        // table id and bill id. For example, entry (main 100, bill 7, table 101, entry 55) maps to
        // (100, 7, 100, 7), so all entries of one bill share one node.
        Map<BFRowId, BFRowLinkUpNode> allBillNodes = new HashMap<>(allEntryBFRows.size() * 2);
        // This pass only creates nodes, for both the row and its source, at entry and bill level.
        // The linking pass that follows can then fetch any node without a null check, even a
        // source that never appears as a row.
        for (BFRow row : allEntryBFRows) {
            BFRowId rowId = row.getId();
            // 本级节点
            BFRowLinkUpNode node = allNodes.get(rowId);
            if (node == null) {
                node = new BFRowLinkUpNode(rowId);
                allNodes.put(rowId, node);
            }
            // 上游节点
            BFRowId sRowId = row.getSId();
            BFRowLinkUpNode sNode = allNodes.get(sRowId);
            if (sNode == null) {
                sNode = new BFRowLinkUpNode(sRowId);
                allNodes.put(sRowId, sNode);
            }
            // 本级单据id
            BFRowId billId = new BFRowId(rowId.getMainTableId(), rowId.getBillId(),
                    rowId.getMainTableId(), rowId.getBillId());
            BFRowLinkUpNode billNode = allBillNodes.get(billId);
            if (billNode == null) {
                billNode = new BFRowLinkUpNode(billId);
                allBillNodes.put(billId, billNode);
            }
            // 上游单据id
            BFRowId sBillId = new BFRowId(sRowId.getMainTableId(), sRowId.getBillId(),
                    sRowId.getMainTableId(), sRowId.getBillId());
            BFRowLinkUpNode sBillNode = allBillNodes.get(sBillId);
            if (sBillNode == null) {
                sBillNode = new BFRowLinkUpNode(sBillId);
                allBillNodes.put(sBillId, sBillNode);
            }
        }
        // 构建有向图
        for (BFRow row : allEntryBFRows) {
            // 构建分录的上游关系
            BFRowLinkUpNode node = allNodes.get(row.getId());
            // One node exists per id, so a repeated (row, source) pair adds no second edge.
            if (!node.getSNodes().containsKey(row.getSId())) {
                BFRowLinkUpNode sNode = allNodes.get(row.getSId());
                node.getSNodes().put(row.getSId(), sNode);
            }
            // 构建单据的上游关系
            BFRowId billId = new BFRowId(row.getId().getMainTableId(), row.getId().getBillId(),
                    row.getId().getMainTableId(), row.getId().getBillId());
            BFRowId sBillId =  new BFRowId(row.getSId().getMainTableId(), row.getSId().getBillId(),
                    row.getSId().getMainTableId(), row.getSId().getBillId());
            BFRowLinkUpNode billNode = allBillNodes.get(billId);
            // Every entry link between two bills becomes one bill edge. For example, three entries
            // of bill B sourced from entries of bill A all yield the single edge B to A.
            if (!billNode.getSNodes().containsKey(sBillId)) {
                BFRowLinkUpNode sBillNode = allBillNodes.get(sBillId);
                billNode.getSNodes().put(sBillId, sBillNode);
            }
        }
        // 遍历所有分录节点，如果上游节点为空，那么使用其所属单据节点的上游节点
        for (Map.Entry<BFRowId, BFRowLinkUpNode> node : allNodes.entrySet()) {
            // Nodes with no source are rows that only appear as sources, or rows from the head of
            // the chain. Such a node takes its bill node's sources, which are bill-level nodes.
            // For example, if entry S1 of bill B appears only as a source, but another row of bill
            // B links to bill A, then S1 gets A's bill node as its source.
            if (node.getValue().getSNodes().isEmpty()) {
                BFRowId rowId = node.getKey();
                BFRowId billId = new BFRowId(rowId.getMainTableId(), rowId.getBillId(), rowId.getMainTableId(), rowId.getBillId());
                BFRowLinkUpNode billNode = allBillNodes.get(billId);
                // Every key in allNodes came from a row or source id whose bill node was created
                // in the first pass, so this lookup finds a node.
                if (billNode != null) {
                    node.getValue().getSNodes().putAll(billNode.getSNodes());
                }
            }
        }
        // 获取返回节点
        List<BFRowLinkUpNode> myNodes = new ArrayList<>(16);
        // Set used for membership checks; an empty myEntryIds gives an empty result.
        Set<Long> entryIds = new HashSet<>(myEntryIds.length);
        for (Long entryId : myEntryIds) {
            entryIds.add(entryId);
        }
        for (Map.Entry<BFRowId, BFRowLinkUpNode> node : allNodes.entrySet()) {
            BFRowId myRowId = node.getKey();
            if (Long.compare(myRowId.getTableId(), myTableId) == 0 &&
                    entryIds.contains(myRowId.getEntryId())) {
                myNodes.add(node.getValue());
            }
        }
        return myNodes;
    }

    /**
     * Builds the same graph as the other overload. The returned nodes, however, are new nodes made
     * from myEntryBFRows, each with exactly one source edge. That edge points into the graph, or
     * to a stand-alone node when the source id is not in the graph.
     */
    protected List<BFRowLinkUpNode> buildLinkUpNodes(List<BFRow> allEntryBFRows, List<BFRow> myEntryBFRows) {
        // 处理分录级数据
        Map<BFRowId, BFRowLinkUpNode> allNodes = new HashMap<>(allEntryBFRows.size() * 2);
        Map<BFRowId, BFRowLinkUpNode> allBillNodes = new HashMap<>(allEntryBFRows.size() * 2);
        for (BFRow sRow : allEntryBFRows) {
            BFRowId rowId = sRow.getId();
            // 本级节点
            BFRowLinkUpNode node = allNodes.get(rowId);
            if (node == null) {
                node = new BFRowLinkUpNode(rowId);
                allNodes.put(rowId, node);
            }
            // 上游节点
            BFRowId sRowId = sRow.getSId();
            BFRowLinkUpNode sNode = allNodes.get(sRowId);
            if (sNode == null) {
                sNode = new BFRowLinkUpNode(sRowId);
                allNodes.put(sRowId, sNode);
            }
            // 本级单据id
            BFRowId billId = new BFRowId(rowId.getMainTableId(), rowId.getBillId(),
                    rowId.getMainTableId(), rowId.getBillId());
            BFRowLinkUpNode billNode = allBillNodes.get(billId);
            if (billNode == null) {
                billNode = new BFRowLinkUpNode(billId);
                allBillNodes.put(billId, billNode);
            }
            // 上游单据id
            BFRowId sBillId = new BFRowId(sRowId.getMainTableId(), sRowId.getBillId(),
                    sRowId.getMainTableId(), sRowId.getBillId());
            BFRowLinkUpNode sBillNode = allBillNodes.get(sBillId);
            if (sBillNode == null) {
                sBillNode = new BFRowLinkUpNode(sBillId);
                allBillNodes.put(sBillId, sBillNode);
            }
        }
        // 构建有向图
        for (BFRow sRow : allEntryBFRows) {
            // 构建分录的上游关系
            BFRowLinkUpNode node = allNodes.get(sRow.getId());
            if (!node.getSNodes().containsKey(sRow.getSId())) {
                BFRowLinkUpNode sNode = allNodes.get(sRow.getSId());
                node.getSNodes().put(sRow.getSId(), sNode);
            }
            // 构建单据的上游关系
            BFRowId billId = new BFRowId(sRow.getId().getMainTableId(), sRow.getId().getBillId(),
                    sRow.getId().getMainTableId(), sRow.getId().getBillId());
            BFRowId sBillId =  new BFRowId(sRow.getSId().getMainTableId(), sRow.getSId().getBillId(),
                    sRow.getSId().getMainTableId(), sRow.getSId().getBillId());
            BFRowLinkUpNode billNode = allBillNodes.get(billId);
            if (!billNode.getSNodes().containsKey(sBillId)) {
                BFRowLinkUpNode sBillNode = allBillNodes.get(sBillId);
                billNode.getSNodes().put(sBillId, sBillNode);
            }
        }
        // 遍历所有分录节点，如果上游节点为空，那么使用其所属单据节点的上游节点
        for (Map.Entry<BFRowId, BFRowLinkUpNode> node : allNodes.entrySet()) {
            if (node.getValue().getSNodes().isEmpty()) {
                BFRowId rowId = node.getKey();
                BFRowId billId = new BFRowId(rowId.getMainTableId(), rowId.getBillId(), rowId.getMainTableId(), rowId.getBillId());
                BFRowLinkUpNode billNode = allBillNodes.get(billId);
                if (billNode != null) {
                    node.getValue().getSNodes().putAll(billNode.getSNodes());
                }
            }
        }
        // 获取返回节点
        List<BFRowLinkUpNode> myNodes = new ArrayList<>(16);
        for (BFRow myRow : myEntryBFRows) {
            BFRowId myRowId = myRow.getId();
            // A new node is made for every row rather than reused from the graph. A row id
            // repeated in myEntryBFRows therefore gives separate nodes, and other sources of that
            // id found in allEntryBFRows are not attached.
            BFRowLinkUpNode myNode = new BFRowLinkUpNode(myRowId);
            BFRowId sRowId = myRow.getSId();
            BFRowLinkUpNode sNode = allNodes.get(sRowId);
            // The source id is absent from allEntryBFRows, so a detached node is made. If other
            // entries of the same source bill were seen, it inherits that bill's upstream bills;
            // otherwise it stays without sources.
            if (sNode == null) {
                sNode = new BFRowLinkUpNode(sRowId);
                BFRowId sBillId = new BFRowId(sRowId.getMainTableId(), sRowId.getBillId(), sRowId.getMainTableId(), sRowId.getBillId());
                BFRowLinkUpNode sBillNode = allBillNodes.get(sBillId);
                if (sBillNode != null) {
                    sNode.getSNodes().putAll(sBillNode.getSNodes());
                }
            }
            if (!myNode.getSNodes().containsKey(sRowId)) {
                myNode.getSNodes().put(sRowId, sNode);
            }
            myNodes.add(myNode);
        }
        return myNodes;
    }

    /**
     * One-level link without any graph. Each row gets a new node whose only source is a new node
     * with no sources of its own. Rows are not merged, so nothing above the direct source is
     * reachable.
     */
    protected List<BFRowLinkUpNode> buildDirtLinkUpNodes(List<BFRow> bfRows) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>(16);
        for (BFRow myRow : bfRows) {
            BFRowId myRowId = myRow.getId();
            BFRowLinkUpNode myNode = new BFRowLinkUpNode(myRowId);
            BFRowId sRowId = myRow.getSId();
            BFRowLinkUpNode sNode = new BFRowLinkUpNode(sRowId);
            if (!myNode.getSNodes().containsKey(sRowId)) {
                myNode.getSNodes().put(sRowId, sNode);
            }
            nodes.add(myNode);
        }
        return nodes;
    }

    /**
     * Bill-level upstream graph, built from allRows as given with no entry-to-bill collapsing. The
     * result maps each requested bill id to the node keyed (mainTableId, billId, mainTableId,
     * billId). For example, main table 100 and bill 7 give key (100, 7, 100, 7).
     */
    protected Map<Long, BFRowLinkUpNode> buildBillLinkUpNodes(String entityNumber, Long[] billIds, List<BFRow> allRows) {
        // 构建节点
        Map<BFRowId, BFRowLinkUpNode> allNodes = new HashMap<>(allRows.size() * 2);
        for (BFRow row : allRows) {
            BFRowId rowId = row.getId();
            // 本级节点
            BFRowLinkUpNode node = allNodes.get(rowId);
            if (node == null) {
                node = new BFRowLinkUpNode(rowId);
                allNodes.put(rowId, node);
            }
            // 上游节点
            BFRowId sRowId = row.getSId();
            BFRowLinkUpNode sNode = allNodes.get(sRowId);
            if (sNode == null) {
                sNode = new BFRowLinkUpNode(sRowId);
                allNodes.put(sRowId, sNode);
            }
        }
        // 构建有向图
        for (BFRow row : allRows) {
            // 构建单据的上游关系
            BFRowLinkUpNode node = allNodes.get(row.getId());
            // A duplicate (row, source) pair adds no extra edge.
            if (!node.getSNodes().containsKey(row.getSId())) {
                BFRowLinkUpNode sNode = allNodes.get(row.getSId());
                node.getSNodes().put(row.getSId(), sNode);
            }
        }
        // 获取服务实例
        ConvertDataService reader = new ConvertDataService();
        // 获取单据模型
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long mainTableId = mainTableDefine.getTableId();
        // 获取返回节点
        Map<Long, BFRowLinkUpNode> myNodes = new HashMap<>(billIds.length);
        for (Long billId : billIds) {
            BFRowId myRowId = new BFRowId(mainTableId, billId, mainTableId, billId);
            // Bill ids absent from allRows are left out, so the map can hold fewer entries than
            // billIds; duplicate ids collapse to one key.
            BFRowLinkUpNode myNode = allNodes.get(myRowId);
            if (myNode != null) {
                myNodes.put(billId, myNode);
            }
        }
        return myNodes;
    }

    /**
     * Downstream entry graph, where edges run from each source node to its target nodes. Only
     * nodes in the entity's main table are returned. With a blank entryKey, the nodes chosen are
     * those whose bill id is in entryIds. Otherwise the nodes must be in the entryKey table, and
     * also in entryIds unless whole-chain search is switched on.
     */
    protected List<BFRowLinkDownNode> buildLinkDownNodes(String entityNumber, String entryKey, Long[] entryIds, List<BFRow> allEntryBFRows, OperateOption option) {
        // 有向图构建
        Map<BFRowId, BFRowLinkDownNode> allNodes = new HashMap<>();
        for (BFRow entryRow : allEntryBFRows) {
            // 构建源单有向图节点
            BFRowId sRowId = entryRow.getSId();
            if (!allNodes.containsKey(sRowId)) {
                BFRowLinkDownNode node = new BFRowLinkDownNode(sRowId);
                allNodes.put(sRowId, node);
            }
            // 构建目标单有向图节点
            BFRowId rowId = entryRow.getId();
            if (!allNodes.containsKey(rowId)) {
                BFRowLinkDownNode node = new BFRowLinkDownNode(rowId);
                allNodes.put(rowId, node);
            }
        }
        // 构建有向节点的强关联
        for (BFRow entryRow : allEntryBFRows) {
            BFRowLinkDownNode node = allNodes.get(entryRow.getId());
            BFRowLinkDownNode sNode = allNodes.get(entryRow.getSId());
            // The edge is stored on the source node, which is the reverse of the upstream
            // builders.
            if (!sNode.getTNodes().containsKey(entryRow.getId())) {
                sNode.getTNodes().put(entryRow.getId(), node);
            }
        }
        // 获取服务实例
        ConvertDataService reader = new ConvertDataService();
        // 获取单据定义
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long mainTableId = mainTableDefine.getTableId();
        TableDefine tableDefine = mainTableDefine;
        boolean checkEntryId = false;
        // 通过操作参数控制是否全链溯源
        boolean searchWhole = option != null && StringUtils.equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_search_whole", BOOLEAN_FALSE));
        // A non-blank entryKey switches selection from bill ids to entry ids in that entry's
        // table.
        if (StringUtils.isNotBlank(entryKey)) {
            checkEntryId = true;
            // 获取分录定义
            tableDefine = reader.loadTableDefine(entityNumber, entryKey);
        }
        // 获取返回节点
        HashSet<Long> myEntryIds = new HashSet<Long>();
        for (Long entryId : entryIds) {
            myEntryIds.add(entryId);
        }
        List<BFRowLinkDownNode> myNodes = new ArrayList<>();
        for (Map.Entry<BFRowId, BFRowLinkDownNode> item : allNodes.entrySet()) {
            BFRowId rowId = item.getKey();
            BFRowLinkDownNode node = item.getValue();
            // Nodes from other documents in the chain, such as upstream sources, are skipped even
            // when their ids match.
            if (rowId.getMainTableId().compareTo(mainTableId) != 0) {
                continue;
            }
            if (!checkEntryId) { // 单据级
                // At bill level, entryIds are read as bill ids, so every node of a listed bill in
                // the main table qualifies, entry or bill keyed.
                if (myEntryIds.contains(rowId.getBillId())) {
                    myNodes.add(node);
                }
            } else { // 分录级
                if (!searchWhole && rowId.getTableId().compareTo(tableDefine.getTableId()) == 0 && myEntryIds.contains(rowId.getEntryId())) {
                    myNodes.add(node);
                } else if (searchWhole && rowId.getTableId().compareTo(tableDefine.getTableId()) == 0) {
                    myNodes.add(node);
                }
            }
        }
        return myNodes;
    }

    /**
     * Bill-level downstream graph, built from allRows as given. The result maps each requested
     * bill id to its node, whose getTNodes reach the target bills.
     */
    protected Map<Long, BFRowLinkDownNode> buildBillLinkDownNodes(String entityNumber, Long[] billIds, List<BFRow> allRows) {
        // 有向图构建
        Map<BFRowId, BFRowLinkDownNode> allNodes = new HashMap<>(allRows.size() * 2);
        for (BFRow row : allRows) {
            // 构建源单有向图节点
            BFRowId sRowId = row.getSId();
            BFRowLinkDownNode sNode = allNodes.get(sRowId);
            if (sNode == null) {
                sNode = new BFRowLinkDownNode(sRowId);
                allNodes.put(sRowId, sNode);
            }
            // 构建目标单有向图节点
            BFRowId rowId = row.getId();
            BFRowLinkDownNode node = allNodes.get(rowId);
            if (node == null) {
                node = new BFRowLinkDownNode(rowId);
                allNodes.put(rowId, node);
            }
        }
        // 构建有向节点的强关联
        for (BFRow row : allRows) {
            BFRowLinkDownNode node = allNodes.get(row.getSId());
            // A duplicate (source, target) pair adds no extra edge.
            if (!node.getTNodes().containsKey(row.getId())) {
                BFRowLinkDownNode tNode = allNodes.get(row.getId());
                node.getTNodes().put(row.getId(), tNode);
            }
        }
        // 获取服务实例
        ConvertDataService reader = new ConvertDataService();
        // 获取单据定义
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long mainTableId = mainTableDefine.getTableId();
        // 获取返回节点
        Map<Long, BFRowLinkDownNode> myNodes = new HashMap<>(billIds.length);
        // Bill ids absent from the graph are left out, and duplicate ids collapse to one key.
        for (Long billId : billIds) {
            BFRowId myRowId = new BFRowId(mainTableId, billId, mainTableId, billId);
            BFRowLinkDownNode myNode = allNodes.get(myRowId);
            if (myNode != null) {
                myNodes.put(billId, myNode);
            }
        }
        return myNodes;
    }
}
