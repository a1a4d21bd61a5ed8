/*
 * Answers business-flow tracking queries: which rows and bills lie upstream of given bills or
 * entries, which lie downstream, and whether a bill or entry has been pushed. Public methods first
 * return an empty result for a blank entity number or an empty id array, then read OperateOption
 * flags. They delegate row reads to EntryTrackReader for upstream data and for the shared addToMap
 * helper, and to BillTrackReader for downstream data. LinkTreeBuilder then shapes the rows into
 * link nodes, and ConvertDataService table definitions turn entity numbers into table ids.
 * Multi-level walks keep two table-id-to-bill-id maps, one accumulated and one pending, and stop
 * after at most 100 rounds.
 */
package kd.bos.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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

// 业务流水数据服务
public class BusinessFlowDataService {

    /**
     * Option flags count as on only when the variable's text equals this value, so any other text
     * such as "TRUE" or "1" reads as off.
     */
    private static final String               BOOLEAN_TRUE   = String.valueOf(true);
    /**
     * Passed as the default to getVariableValue, so an option that lacks a variable reads as off.
     */
    private static final String               BOOLEAN_FALSE  = String.valueOf(false);
    /**
     * The three helpers are null until their getter first runs; always reach them through the
     * getters, never through the fields.
     */
    private BillTrackReader                   billTrackReader;
    private EntryTrackReader                  entryTrackReader;
    private LinkTreeBuilder                   linkTreeBuilder;

    /**
     * Creates the reader on first call and keeps it for the rest of this service instance's life.
     */
    private BillTrackReader getBillTrackReader() {
        if (billTrackReader == null) {
            billTrackReader = new BillTrackReader();
        }
        return billTrackReader;
    }

    /**
     * Same lazy pattern; EntryTrackReader also supplies the addToMap helper that every multi-level
     * walk below uses for bookkeeping.
     */
    private EntryTrackReader getEntryTrackReader() {
        if (entryTrackReader == null) {
            entryTrackReader = new EntryTrackReader();
        }
        return entryTrackReader;
    }

    /**
     * Same lazy pattern; the builder only shapes rows that the readers have already loaded.
     */
    private LinkTreeBuilder getLinkTreeBuilder() {
        if (linkTreeBuilder == null) {
            linkTreeBuilder = new LinkTreeBuilder();
        }
        return linkTreeBuilder;
    }

    /**
     * 加载交易关系链向上节点。
     * 
     * @param entityNumber
     *            单据表达式
     * @param entryKey
     *            分录表达式
     * @param entryIds
     *            分录标识
     * @return 交易关系链向上节点列表
     * @deprecated 请使用新接口
     */
    @Deprecated
    public List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] entryIds) {
        // Only the entity number and ids are checked; a blank entryKey is passed straight to the
        // reader. Each empty result is a new mutable list.
        if (StringUtils.isBlank(entityNumber) || entryIds == null || entryIds.length == 0) {
            return new ArrayList<>();
        }
        // 读取本层
        List<BFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(entityNumber, entryKey, entryIds, false);
        // 读取所有上层
        List<BFRowId> srcBFRowIds = new ArrayList<>(16);
        // Collects the source id of every own row to seed the upstream walk; duplicates are
        // harmless because the walk deduplicates by main table and bill.
        for (BFRow row : myEntryBFRows) {
            srcBFRowIds.add(row.getSId());
        }
        // The walk returns only rows from the upper levels, so the builder receives those and the
        // own rows as two separate lists.
        List<BFRow> allEntryBFRows = loadSourceRowIds(srcBFRowIds);
        // 构建关系链节点
        return getLinkTreeBuilder().buildLinkUpNodes(allEntryBFRows, myEntryBFRows);
    }

    /**
     * 加载交易关系链向上节点。
     * 
     * @param entityNumber
     *            单据表达式
     * @param entryKey
     *            分录表达式
     * @param entryIds
     *            分录标识
     * @return 交易关系链向上节点列表
     * @deprecated 请使用新接口
     */
    @Deprecated
    public List<BFRowLinkUpNode> loadDirtLinkUpNodes(String entityNumber, String entryKey, Long[] entryIds) {
        // Unlike loadLinkUpNodes, only the direct layer is read and no upstream walk is made, so
        // the result covers one level.
        if (StringUtils.isBlank(entityNumber) || entryIds == null || entryIds.length == 0) {
            return new ArrayList<>();
        }
        // 读取本层
        List<BFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(entityNumber, entryKey, entryIds, false);
        // 构建关系链节点
        return getLinkTreeBuilder().buildDirtLinkUpNodes(myEntryBFRows);
    }

    /**
     * 加载单据中所有分录的交易关系链向上关联节点列表。
     * 
     * @param targetEntityNumber
     *            目标单据表达式
     * @param targetBillIds
     *            目标单据标识数组
     * @param option
     *            操作选项
     * @return 交易关联节点列表
     */
    public List<BFRowLinkUpNode> loadLinkUpNodes(
        String targetEntityNumber, Long[] targetBillIds, OperateOption option) {
        if (StringUtils.isBlank(targetEntityNumber) || targetBillIds == null || targetBillIds.length == 0) {
            return new ArrayList<>(0);
        }
        // Both flags are read even when option is null; a null option leaves every flag off and
        // selects the full entry-level path.
        boolean isDirtLink = option != null && StringUtils
            .equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
        boolean isBillLink = option != null && StringUtils
            .equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_bill_link", BOOLEAN_FALSE));
        // Bill-level mode takes precedence. No entry rows are read, and the dirt flag is forwarded
        // as onlyDirtSource, so the dirt flag limits that read to one level.
        if (isBillLink) {
            // 加载单据关联节点
            Map<Long, BFRowLinkUpNode> billLinkUpNodes =
                loadBillLinkUpNodes(targetEntityNumber, targetBillIds, isDirtLink);
            // Node order follows the iteration order of the map that the builder returned.
            return new ArrayList<>(billLinkUpNodes.values());
        }
        // 读取所有本层
        List<BFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetBillIds);
        // Dirt mode stops after the direct layer, so only links that point straight at these bills
        // are built.
        if (isDirtLink) {
            // 构建脏关系链节点
            return getLinkTreeBuilder().buildDirtLinkUpNodes(myEntryBFRows);
        }
        // 读取所有上层
        List<BFRowId> srcBFRowIds = new ArrayList<>(16);
        // Same seeding as the deprecated overload: the source side of each own row starts the
        // bill-by-bill upstream walk.
        for (BFRow row : myEntryBFRows) {
            srcBFRowIds.add(row.getSId());
        }
        List<BFRow> allEntryBFRows = loadSourceRowIds(srcBFRowIds);
        // 构建关系链节点
        return getLinkTreeBuilder().buildLinkUpNodes(allEntryBFRows, myEntryBFRows);
    }

    /**
     * 加载单据中指定分录的交易关系链向上关联节点列表。
     * 
     * @param targetEntityNumber
     *            目标单据表达式
     * @param targetEntryKey
     *            目标分录表达式
     * @param targetBillIds
     *            目标单据标识列表
     * @param targetEntryIds
     *            目标分录标识数组
     * @param option
     *            操作选项
     * @return 关联节点列表
     */
    public List<BFRowLinkUpNode> loadLinkUpNodes(
        String targetEntityNumber, String targetEntryKey, Long[] targetBillIds, Long[] targetEntryIds,
        OperateOption option) {
        // Only the entry ids are required; targetBillIds may be null or empty and is forwarded as
        // given.
        if (StringUtils.isBlank(targetEntityNumber) || targetEntryIds == null || targetEntryIds.length == 0) {
            return new ArrayList<>(0);
        }
        // The search_entry and search_whole flags are forwarded untouched to the reader in both
        // branches; this method does not interpret them.
        boolean isDirtLink = option != null && StringUtils
            .equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
        boolean searchEntry = option != null && StringUtils
            .equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_search_entry", BOOLEAN_FALSE));
        boolean searchWhole = option != null && StringUtils
            .equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_search_whole", BOOLEAN_FALSE));
        // Dirt mode reads a single upstream layer of the given entries and builds nodes from it
        // alone.
        if (isDirtLink) {
            // 读取所有本层
            List<BFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(
                targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, searchEntry, searchWhole);
            // 构建脏关系链节点
            return getLinkTreeBuilder().buildDirtLinkUpNodes(myEntryBFRows);
        }
        // 读取所有上游行
        List<BFRow> allEntryBFRows = getEntryTrackReader().readFullUpEntryBFRows(
            targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, searchEntry, searchWhole);
        // 加载分录表定义
        TableDefine tableDefine = getEntryTrackReader().loadTableDefine(targetEntityNumber, targetEntryKey);
        // 构建关系链节点
        return getLinkTreeBuilder().buildLinkUpNodes(allEntryBFRows, tableDefine.getTableId(), targetEntryIds);
    }

    /**
     * 加载指定单据向上关联节点。
     * 
     * @param entityNumber
     *            单据表达式
     * @param billIds
     *            单据标识列表
     * @param onlyDirtSource
     *            是否只读取脏单据
     * @return 单据id、关联节点映射
     */
    public Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(
        String entityNumber, Long[] billIds, boolean onlyDirtSource) {
        // Has no guard of its own; loadBillLinkUp returns an empty list for a blank number or no
        // ids, and the builder still receives the original billIds.
        List<BFRow> allRows = loadBillLinkUp(entityNumber, billIds, onlyDirtSource);
        return getLinkTreeBuilder().buildBillLinkUpNodes(entityNumber, billIds, allRows);
    }

    /**
     * 加载交易关系链向下节点。
     * 
     * @param srcEntityNumber
     *            单据表达式
     * @param srcEntryKey
     *            分录表达式
     * @param srcEntryIds
     *            分录标识
     * @return 交易关系链向下节点列表
     * @deprecated 请使用新接口
     */
    @Deprecated
    public List<BFRowLinkDownNode> loadLinkDownNodes(String srcEntityNumber, String srcEntryKey, Long[] srcEntryIds) {
        // Deprecated downstream lookup. The option is always null, so dirt and search flags are
        // never applied on this path.
        if (StringUtils.isBlank(srcEntityNumber) || srcEntryIds == null || srcEntryIds.length == 0) {
            return new ArrayList<>();
        }
        // 读取所有下层
        List<BFRow> allEntryBFRows = new ArrayList<>(0);
        // With a blank entry key the ids are treated as bill ids and the whole-bill downstream
        // read is used.
        if (StringUtils.isBlank(srcEntryKey)) {
            allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcEntryIds, null);
        } else {
            // Resolves the bills that own the entries so that the entry-level read can be scoped
            // to those bills.
            Set<Long> myBillIds = getEntryTrackReader().readBillIds(srcEntityNumber, srcEntryKey, srcEntryIds);
            allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcEntryKey, myBillIds.toArray(new Long[0]), srcEntryIds,
                null);
        }
        // 构建下游节点
        return getLinkTreeBuilder().buildLinkDownNodes(srcEntityNumber, srcEntryKey, srcEntryIds, allEntryBFRows, null);
    }

    /**
     * 加载交易关系链向下脏节点。
     * 
     * @param entityNumber
     *            单据表达式
     * @param entryKey
     *            分录表达式
     * @param entryIds
     *            分录标识
     * @return 交易关系链向下脏节点列表
     * @deprecated 请使用新接口
     */
    @Deprecated
    public List<BFRowLinkDownNode> loadDirtLinkDownNodes(String entityNumber, String entryKey, Long[] entryIds) {
        if (StringUtils.isBlank(entityNumber) || entryIds == null || entryIds.length == 0) {
            return new ArrayList<>();
        }
        // 读取所有下层
        List<BFRow> allEntryBFRows = new ArrayList<>(0);
        // Builds a fresh option that carries only the dirt flag, so the reader limits itself to
        // dirt links. The builder call below still receives null.
        if (StringUtils.isBlank(entryKey)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("botp_track_only_dirt_link", BOOLEAN_TRUE);
            allEntryBFRows = loadTargetRowIds(entityNumber, entryIds, option);
        } else {
            // The bill ids owning the entries scope the entry-level downstream read, as in
            // loadLinkDownNodes.
            HashSet<Long> myBillIds = getEntryTrackReader().readBillIds(entityNumber, entryKey, entryIds);
            OperateOption option = OperateOption.create();
            option.setVariableValue("botp_track_only_dirt_link", BOOLEAN_TRUE);
            allEntryBFRows = loadTargetRowIds(entityNumber, entryKey, myBillIds.toArray(new Long[0]), entryIds, option);
        }
        // 构建下游节点
        return getLinkTreeBuilder().buildLinkDownNodes(entityNumber, entryKey, entryIds, allEntryBFRows, null);
    }

    /**
     * 加载单据中所有分录的交易关系链向下关联节点列表。
     * 
     * @param srcEntityNumber
     *            源单据表达式
     * @param srcBillIds
     *            源单据标识数组
     * @param option
     *            操作选项
     * @return 关联节点列表
     */
    public List<BFRowLinkDownNode> loadLinkDownNodes(
        String srcEntityNumber, Long[] srcBillIds, OperateOption option) {
        if (StringUtils.isBlank(srcEntityNumber) || srcBillIds == null || srcBillIds.length == 0) {
            return new ArrayList<>(0);
        }
        // A null option turns every flag off, giving the full entry-level downstream read.
        boolean onlyDirtLink = option != null && StringUtils
            .equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
        boolean onlyBillLink = option != null && StringUtils
            .equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_bill_link", BOOLEAN_FALSE));
        // Bill-level mode takes precedence and forwards onlyDirtLink as onlyDirtTarget; no entry
        // rows are read in that case.
        if (onlyBillLink) {
            // 加载单据关联节点
            Map<Long, BFRowLinkDownNode> map = loadBillLinkDownNodes(srcEntityNumber, srcBillIds, onlyDirtLink);
            return new ArrayList<>(map.values());
        }
        // 读取所有下级数据行
        List<BFRow> allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcBillIds, option);
        // 构建下游节点
        return getLinkTreeBuilder().buildLinkDownNodes(srcEntityNumber, "", srcBillIds, allEntryBFRows, option);
    }

    /**
     * 加载单据中指定分录的交易关系链向下关联节点列表。
     * 
     * @param srcEntityNumber
     *            源单据表达式
     * @param srcEntryKey
     *            源单据分录表达式
     * @param srcBillIds
     *            源单据标识数组
     * @param srcEntryIds
     *            源单据分录标识数组
     * @param option
     *            操作选项
     * @return 关联节点列表
     */
    public List<BFRowLinkDownNode> loadLinkDownNodes(
        String srcEntityNumber, String srcEntryKey, Long[] srcBillIds, Long[] srcEntryIds, OperateOption option) {
        // srcBillIds may be null; only the entry ids are required. The option reaches both the
        // reader and the builder.
        if (StringUtils.isBlank(srcEntityNumber) || srcEntryIds == null || srcEntryIds.length == 0) {
            return new ArrayList<>(0);
        }
        // 读取所有下级数据行
        List<BFRow> allEntryBFRows = loadTargetRowIds(srcEntityNumber, srcEntryKey, srcBillIds, srcEntryIds, option);
        // 构建下游节点
        return getLinkTreeBuilder().buildLinkDownNodes(srcEntityNumber, srcEntryKey, srcEntryIds, allEntryBFRows,
            option);
    }

    /**
     * 读取指定单据向下关联节点。
     * 
     * @param entityNumber
     *            单据表达式
     * @param billIds
     *            单据标识列表
     * @param onlyDirtTarget
     *            是否只读取脏单据
     * @return 单据id、关联节点映射
     */
    public Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds,
        boolean onlyDirtTarget) {
        // Has no guard of its own; loadBillLinkDown returns an empty list on blank or empty input,
        // and the builder still receives billIds.
        List<BFRow> allRows = loadBillLinkDown(entityNumber, billIds, onlyDirtTarget);
        return getLinkTreeBuilder().buildBillLinkDownNodes(entityNumber, billIds, allRows);
    }

    /**
     * 加载指定数据行的上级BFRow列表。
     * 
     * @param targetEntityNumber
     *            目标单据表达式
     * @param targetEntryKey
     *            目标数据表达式
     * @param targetEntryIds
     *            目标数据分录标识列表
     * @return BFRow列表
     * @deprecated 请使用新接口
     */
    @Deprecated
    public List<BFRow> loadSourceRowIds(String targetEntityNumber, String targetEntryKey, Long[] targetEntryIds) {
        // The result lists the own rows first and then every upper-level row; callers get one flat
        // list with no level markers.
        if (StringUtils.isBlank(targetEntityNumber) || targetEntryIds == null || targetEntryIds.length == 0) {
            return new ArrayList<>(0);
        }
        // 读取本层
        List<BFRow> myEntryBFRows =
            getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetEntryKey, targetEntryIds, false);
        // 读取所有上级
        // 待读取的上级行标识
        List<BFRowId> srcBFRowIds = new ArrayList<>(16);
        for (BFRow row : myEntryBFRows) {
            srcBFRowIds.add(row.getSId());
        }
        // 读取所有上游节点
        List<BFRow> srcEntryBFRows = loadSourceRowIds(srcBFRowIds);
        List<BFRow> allEntryBFRows = new ArrayList<>();
        allEntryBFRows.addAll(myEntryBFRows);
        allEntryBFRows.addAll(srcEntryBFRows);
        return allEntryBFRows;
    }

    /**
     * 加载指定单据的所有上级BFRow列表。
     * 
     * @param targetEntityNumber
     *            目标单据实体编码
     * @param targetBillIds
     *            目标单据标识数组
     * @param option
     *            操作选项
     * @return BFRow列表
     */
    public List<BFRow> loadSourceRowIds(
        String targetEntityNumber, Long[] targetBillIds, OperateOption option) {
        if (StringUtils.isBlank(targetEntityNumber) || targetBillIds == null || targetBillIds.length == 0) {
            return new ArrayList<>(0);
        }
        // Only the dirt flag is read here, and the search flags in the option are ignored; the
        // reader decides how far up to go from this flag.
        boolean onlyDirtLink = option != null && StringUtils
            .equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
        return getEntryTrackReader().readFullUpEntryBFRows(targetEntityNumber, targetBillIds, onlyDirtLink);
    }

    /**
     * 加载指定分录的上级BFRow列表。
     * 
     * @param targetEntityNumber
     *            目标单据表达式
     * @param targetEntryKey
     *            目标分录表达式
     * @param targetBillIds
     *            目标单据标识数组
     * @param targetEntryIds
     *            目标分录标识数组
     * @param option
     *            操作选项
     * @return BFRow列表
     */
    public List<BFRow> loadSourceRowIds(
        String targetEntityNumber, String targetEntryKey, Long[] targetBillIds, Long[] targetEntryIds,
        OperateOption option) {
        if (StringUtils.isBlank(targetEntityNumber) || targetEntryIds == null || targetEntryIds.length == 0) {
            return new ArrayList<>(0);
        }
        // Only the dirt flag matters here. Unlike loadLinkUpNodes, search_entry and search_whole
        // are always passed as false, whatever the option holds.
        boolean isDirtLink = option != null && StringUtils
            .equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
        // Dirt mode returns just the direct upstream rows; otherwise the reader returns the whole
        // upstream chain.
        if (isDirtLink) {
            // 读取本层
            return getEntryTrackReader().readUpEntryBFRows(
                targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, false, false);
        } else {
            // 读取所有上游行
            return getEntryTrackReader().readFullUpEntryBFRows(
                targetEntityNumber, targetEntryKey, targetBillIds, targetEntryIds, false, false);
        }
    }

    /**
     * 加载指定数据行的所有上级BFRow列表。
     * 
     * @param entryRowIds
     *            数据行标识列表
     * @return BFRow列表
     */
    public List<BFRow> loadSourceRowIds(List<BFRowId> entryRowIds) {
        // 待处理的单据列表
        Map<Long, Set<Long>> allSrcBillIds = new HashMap<>(entryRowIds.size());
        // Pending bills for the next round, keyed by main table id. allSrcBillIds acts as the
        // visited set: a pair is queued only when addToMap on it returns true, so each bill is
        // read at most once. The walk never checks entryRowIds for null.
        Map<Long, Set<Long>> srcBillIds = new HashMap<>(entryRowIds.size());
        for (BFRowId entryRowId : entryRowIds) {
            if (getEntryTrackReader().addToMap(allSrcBillIds, entryRowId.getMainTableId(), entryRowId.getBillId())) {
                getEntryTrackReader().addToMap(srcBillIds, entryRowId.getMainTableId(), entryRowId.getBillId());
            }
        }

        // Collects the rows of every round in round order: the rows of the first-level source
        // bills come first.
        List<BFRow> allEntryBFRows = new ArrayList<>(entryRowIds.size());
        // 每次读取后的结果，在下次循环中需要找到其srcbfrow
        List<BFRow> entryBFRows = new ArrayList<>(entryRowIds.size());
        // 限制循环次数，预防死循环
        for (int count = 0; srcBillIds.size() > 0 && count < 100; ++count) {
            // The buffer is reused across rounds, so it must be emptied before each round's reads.
            entryBFRows.clear();
            for (Map.Entry<Long, Set<Long>> entry : srcBillIds.entrySet()) {
                Long targetMainTableId = entry.getKey();
                Set<Long> targetBillIds = entry.getValue();
                // Rows are read per main table, one call for every table that has pending bills.
                entryBFRows
                    .addAll(getEntryTrackReader().readUpEntryBFRows(targetMainTableId, targetBillIds.toArray(new Long[0])));
            }

            // 清除读过的单据，将本次读到的单据加入待读取的集合
            srcBillIds.clear();
            for (BFRow bfRow : entryBFRows) {
                // Follows the source side of each row one level further up; bills already seen in
                // any round are not queued again.
                if (getEntryTrackReader().addToMap(allSrcBillIds, bfRow.getSId().getMainTableId(), bfRow.getSId().getBillId())) {
                    getEntryTrackReader().addToMap(srcBillIds, bfRow.getSId().getMainTableId(), bfRow.getSId().getBillId());
                }
            }
            // The buffer's contents are copied into the result before the next round clears the
            // buffer.
            allEntryBFRows.addAll(entryBFRows);
        }
        return allEntryBFRows;
    }

    /**
     * 加载指定数据行的下级BFRow列表。
     * 
     * @param srcEntityNumber
     *            源单据表达式
     * @param srcEntryKey
     *            源数据分录表达式
     * @param srcEntryIds
     *            源数据分录标识数组
     * @return BFRow列表
     * @deprecated 请使用新接口
     */
    @Deprecated
    public List<BFRow> loadTargetRowIds(String srcEntityNumber, String srcEntryKey, Long[] srcEntryIds) {
        // Deprecated downstream read that uses no option, so it never applies the dirt or search
        // flags.
        if (StringUtils.isBlank(srcEntityNumber) || srcEntryIds == null || srcEntryIds.length == 0) {
            return new ArrayList<>();
        }
        // 读取本层以及下层
        if (StringUtils.isBlank(srcEntryKey)) {
            // A blank entry key makes the ids bill ids.
            return loadTargetRowIds(srcEntityNumber, srcEntryIds, null);
        } else {
            // Finds the owning bills so the entry-level read can be scoped; an empty set yields an
            // empty bill array and is passed on as is.
            Set<Long> myBillIds = getEntryTrackReader().readBillIds(srcEntityNumber, srcEntryKey, srcEntryIds);
            return loadTargetRowIds(srcEntityNumber, srcEntryKey, myBillIds.toArray(new Long[0]), srcEntryIds, null);
        }
    }

    /**
     * 加载所有下级关联BFRow列表
     * 
     * @param srcEntityNumber
     *            源单据表达式
     * @param srcBillIds
     *            源单据标识数组
     * @param option
     *            操作选项
     * @return BFRow列表
     */
    public List<BFRow> loadTargetRowIds(
        String srcEntityNumber, Long[] srcBillIds, OperateOption option) {
        if (StringUtils.isBlank(srcEntityNumber) || srcBillIds == null || srcBillIds.length == 0) {
            return new ArrayList<>();
        }
        // A new ConvertDataService is created on every call. Passing the entity number as the key
        // gives the bill's main table definition, and its id keys the downstream read.
        ConvertDataService reader = new ConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
        Long myMainTableId = mainTableDefine.getTableId();
        boolean onlyDirtLink = option != null && StringUtils
            .equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
        // The whole downstream chain is read in a single call; only the dirt flag is taken from
        // the option.
        return getBillTrackReader().readFullDownEntryBFRows(myMainTableId, srcBillIds, onlyDirtLink);

    }

    /**
     * 加载指定数据行的所有下级关联BFRow列表
     * 
     * @param srcEntityNumber
     *            源单据表达式
     * @param srcEntryKey
     *            源单据分录表达式
     * @param srcBillIds
     *            源单据标识数组
     * @param srcEntryIds
     *            源单据分录数组
     * @param option
     *            操作选项
     * @return BFRow列表
     */
    public List<BFRow> loadTargetRowIds(
        String srcEntityNumber, String srcEntryKey, Long[] srcBillIds, Long[] srcEntryIds, OperateOption option) {
        if (StringUtils.isBlank(srcEntityNumber) || srcEntryIds == null || srcEntryIds.length == 0) {
            return new ArrayList<>();
        }
        // Both the main table id and the entry table id are needed, because the downstream read is
        // scoped to specific entries inside specific bills.
        ConvertDataService reader = new ConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
        Long myMainTableId = mainTableDefine.getTableId();
        TableDefine entryTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntryKey);
        Long myEntryTableId = entryTableDefine.getTableId();
        // Duplicate entry ids collapse into one here; a null element would be kept as a set
        // member.
        Set<Long> myEntryIds = new HashSet<>(srcEntryIds.length);
        for (Long entryId : srcEntryIds) {
            myEntryIds.add(entryId);
        }
        boolean onlyDirtLink = option != null && StringUtils
            .equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_only_dirt_link", BOOLEAN_FALSE));
        boolean searchEntry = option != null && StringUtils
            .equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_search_entry", BOOLEAN_FALSE));
        boolean searchWhole = option != null && StringUtils
            .equals(BOOLEAN_TRUE, option.getVariableValue("botp_track_search_whole", BOOLEAN_FALSE));
        // All three flags go to the bill reader, which performs the full downstream walk for the
        // selected entries.
        return getBillTrackReader().readFullDownEntryBFRows(
            myMainTableId, myEntryTableId, srcBillIds, myEntryIds, onlyDirtLink, searchEntry, searchWhole);
    }

    /**
     * 加载单据向上关联列表。
     * 
     * @param entityNumber
     *            单据表达式
     * @param billIds
     *            单据标识列表
     * @param onlyDirtSource
     *            是否只读取脏单据
     * @return BFRow列表
     */
    public List<BFRow> loadBillLinkUp(String entityNumber, Long[] billIds, boolean onlyDirtSource) {
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return new ArrayList<>(0);
        }
        // onlyDirtSource limits the read to the bills' direct upstream links; otherwise the whole
        // upstream chain is read. Rows come back as a Set, so duplicate rows are merged and the
        // list order follows the set's iteration order.
        if (onlyDirtSource) {
            return new ArrayList<>(getEntryTrackReader().readUpBillBFRows(entityNumber, billIds));
        } else {
            return new ArrayList<>(getEntryTrackReader().readFullUpBillBFRows(entityNumber, billIds));
        }
    }

    /**
     * 加载单据向下关联列表。
     * 
     * @param entityNumber
     *            单据表达式
     * @param billIds
     *            单据标识列表
     * @param onlyDirtTarget
     *            是否只读取脏单据
     * @return BFRow列表
     */
    public List<BFRow> loadBillLinkDown(String entityNumber, Long[] billIds, boolean onlyDirtTarget) {
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return new ArrayList<>(0);
        }
        // The entity number is turned into its main table id, because BillTrackReader's downstream
        // reads are keyed by table id.
        ConvertDataService reader = new ConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long mainTableId = mainTableDefine.getTableId();
        // onlyDirtTarget selects the single-level read; otherwise every level below is returned.
        if (onlyDirtTarget) {
            return getBillTrackReader().readDownBillBFRows(mainTableId, billIds);
        } else {
            return getBillTrackReader().readFullDownBillBFRows(mainTableId, billIds);
        }
    }

    /**
     * 查找与指定单据相联系的单据列表。
     * 
     * @param entityNumber
     *            单据表达式
     * @param billIds
     *            单据标识列表
     * @return 单据表达式、单据标识列表映射
     */
    public Map<String, HashSet<Long>> findLinkBills(String entityNumber, Long[] billIds) {
        // The walks up and down run one after the other, and each starts again from the given
        // bills.
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return new HashMap<>();
        }
        // 找到所有上层的单据
        Map<String, HashSet<Long>> sourceBills = findSourceBills(entityNumber, billIds);
        // 找到所有下层的单据
        Map<String, HashSet<Long>> targetBills = findTargetBills(entityNumber, billIds);
        // 整合
        Map<String, HashSet<Long>> linkBills = new LinkedHashMap<>();
        // Source entries come first in the LinkedHashMap. For an entity number found on both
        // sides, the target ids are added to the source set, so both sides are kept.
        // Example: source {"X":{1}} and target {"X":{2}} give {"X":{1,2}}.
        linkBills.putAll(sourceBills);
        for (Map.Entry<String, HashSet<Long>> item : targetBills.entrySet()) {
            linkBills.computeIfAbsent(item.getKey(), k -> new HashSet<>()).addAll(item.getValue());
        }
        return linkBills;
    }

    /**
     * 查找与指定单据对应的源单单据列表。
     * 
     * @param entityNumber
     *            单据表达式
     * @param billIds
     *            单据标识列表
     * @return 单据表达式、单据标识列表映射
     */
    public Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return new HashMap<>();
        }
        // The given bills are looked up under the main table of their own entity.
        ConvertDataService reader = new ConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long myMainTableId = mainTableDefine.getTableId();
        HashSet<Long> myBillIds = new HashSet<>();
        for (Long billId : billIds) {
            myBillIds.add(billId);
        }
        // 如果指定的单据列表本身为空，则返回空的关联表
        if (myBillIds.size() == 0) {
            return new LinkedHashMap<>();
        }
        // 关联的所有单据列表
        Map<Long, Set<Long>> allLinkBills = new LinkedHashMap<>();
        // 待处理的单据列表，初始化为本身的单据列表
        Map<Long, Set<Long>> srcBillIds = new HashMap<>();
        // The starting bills are pending but never added to allLinkBills, so they appear in the
        // result only if the chain leads back to them.
        srcBillIds.put(myMainTableId, myBillIds);
        // 读取上游，限制循环次数预防死循环
        int count = 0;
        // 上级关联的单据
        Set<BFRow> allBillLinkRows = new HashSet<>();
        // Walks upward one bill level per round and gives up after 100 rounds, the same limit as
        // the entry-level walk.
        while (srcBillIds.size() > 0 && count < 100) {
            count++;
            // The set is reused across rounds and holds only the rows read in the current round.
            allBillLinkRows.clear();
            // 读取所有待处理单据的上级关联的单据
            for (Map.Entry<Long, Set<Long>> entry : srcBillIds.entrySet()) {
                Long targetMainTableId = entry.getKey();
                Long[] targetBillIds = entry.getValue().toArray(new Long[0]);
                // Reads the bill-level upstream links of one main table's pending bills; a Set
                // merges duplicate link rows across tables.
                Set<BFRow> billLinkRows = getEntryTrackReader().readUpBillBFRows(targetMainTableId, targetBillIds);
                allBillLinkRows.addAll(billLinkRows);
            }
            // 清除读过的单据，将本次读到的单据加入待读取的集合
            srcBillIds.clear();
            // The source side of each link names the next bills to read; a bill is queued only
            // when addToMap on the accumulated map returns true, which keeps any bill from being
            // read twice.
            for (BFRow billLinkRow : allBillLinkRows) {
                Long sMainTableId = billLinkRow.getSId().getMainTableId();
                Long sBillId = billLinkRow.getSId().getBillId();
                if (getEntryTrackReader().addToMap(allLinkBills, sMainTableId, sBillId)) {
                    getEntryTrackReader().addToMap(srcBillIds, sMainTableId, sBillId);
                }
            }
        }
        // 转换成单据表达式映射表
        Map<String, HashSet<Long>> linkBills = new LinkedHashMap<>();
        // Turns table ids back into entity numbers. Table ids with no definition are dropped, and
        // each id set is copied into a HashSet to fit the return type.
        for (Map.Entry<Long, Set<Long>> item : allLinkBills.entrySet()) {
            Long sMainTableId = item.getKey();
            TableDefine tableDefine = reader.loadTableDefine(sMainTableId);
            if (tableDefine != null) {
                HashSet<Long> sBillIds = new HashSet<Long>(item.getValue());
                linkBills.put(tableDefine.getEntityNumber(), sBillIds);
            }
        }
        return linkBills;
    }

    /**
     * 查找与指定单据对应的目标单据列表。
     * 
     * @param entityNumber
     *            单据表达式
     * @param billIds
     *            单据标识列表
     * @return 单据表达式、单据标识列表映射
     */
    public Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        if (StringUtils.isBlank(entityNumber) || billIds == null || billIds.length == 0) {
            return new HashMap<>();
        }
        ConvertDataService reader = new ConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(entityNumber, entityNumber);
        Long myMainTableId = mainTableDefine.getTableId();
        // Duplicate ids are merged; the initial capacity only sizes the set.
        Set<Long> myBillIds = new HashSet<>(16);
        for (Long billId : billIds) {
            myBillIds.add(billId);
        }
        // 如果指定的单据列表本身为空，则返回空的关联表
        if (myBillIds.size() == 0) {
            return new LinkedHashMap<>();
        }
        Map<Long, Set<Long>> allLinkBills = new LinkedHashMap<>();
        // 待处理的单据列表，初始化为本身的单据列表
        Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
        // The starting bills are pending but not part of allLinkBills, so they are left out of the
        // result unless the downstream chain reaches them again.
        tgtBillIds.put(myMainTableId, myBillIds);
        // 读取下游
        int count = 0;
        // Walks downward one bill level per round, stopping when nothing new is queued or after
        // 100 rounds.
        while (tgtBillIds.size() > 0 && count < 100) {
            count++;
            List<BFRowId> allBillRowIds = new ArrayList<>();
            // 读取下游所有单据的信息
            for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
                Long sMainTableId = entry.getKey();
                Long[] sBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);
                // Returns ids of rows one level below these bills; the loop below keys them by
                // getTableId, not by getMainTableId as the other walks do.
                List<BFRowId> billRowIds = getBillTrackReader().readDownBillBFRowIds(sMainTableId, sBillIds);
                allBillRowIds.addAll(billRowIds);
            }
            // 清除读过的单据，将本次读到的单据加入待读取的集合
            tgtBillIds.clear();
            for (BFRowId billRowId : allBillRowIds) {
                // Bills already collected are not queued again, so a cycle between bills ends the
                // walk instead of repeating it.
                if (getEntryTrackReader().addToMap(allLinkBills, billRowId.getTableId(), billRowId.getBillId())) {
                    getEntryTrackReader().addToMap(tgtBillIds, billRowId.getTableId(), billRowId.getBillId());
                }
            }
        }
        // 转换成单据表达式映射表
        Map<String, HashSet<Long>> linkBills = new LinkedHashMap<>();
        for (Map.Entry<Long, Set<Long>> item : allLinkBills.entrySet()) {
            Long mainTableId = item.getKey();
            TableDefine tableDefine = reader.loadTableDefine(mainTableId);
            if (tableDefine != null) {
                // Only target bills that readExistsBillIds still reports as existing are kept; an
                // entity whose bills all fail that check is left out of the result.
                HashSet<Long> existBillIds = getEntryTrackReader().readExistsBillIds(
                    tableDefine.getEntityNumber(), item.getValue().toArray(new Long[0]));
                if (!existBillIds.isEmpty()) {
                    linkBills.put(tableDefine.getEntityNumber(), existBillIds);
                }
            }
        }
        return linkBills;
    }

    // 查找受脏单影响的目标BFRow列表。
    public Map<Long, List<BFRow>> findDirtTargetBills(String srcEntityNumber, Long[] srcBillIds) { // NOSONAR
        // Unlike the other lookups there is no blank or empty guard, so srcBillIds must not be
        // null. The result is keyed by source bill id.
        Map<Long, List<BFRow>> result = new HashMap<>(srcBillIds.length);
        Set<Long> myBillIds = new HashSet<>(10);
        for (Long billId : srcBillIds) {
            myBillIds.add(billId);
        }
        ConvertDataService reader = new ConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
        Long myMainTableId = mainTableDefine.getTableId();
        // 读取下层
        List<BFRowId> targetBillRowIds = getBillTrackReader().readDownBillBFRowIds(myMainTableId, srcBillIds);
        if (targetBillRowIds.isEmpty()) {
            return result;
        }
        // 待处理的单据列表
        Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
        // Groups those downstream bills by main table so their upstream links can be read with one
        // call per table.
        for (BFRowId rowId : targetBillRowIds) {
            Long tMainTableId = rowId.getMainTableId();
            Long tBillId = rowId.getBillId();
            getEntryTrackReader().addToMap(tgtBillIds, tMainTableId, tBillId);
        }
        for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
            Long tMainTableId = entry.getKey();
            Long[] tBillIds = entry.getValue().toArray(new Long[0]);
            // Reads each downstream bill's upstream links; a link is kept only when it names this
            // entity's main table and one of the given bills.
            Set<BFRow> linkRows = getEntryTrackReader().readUpBillBFRows(tMainTableId, tBillIds);
            for (BFRow linkRow : linkRows) {
                Long srcBillId = linkRow.getSId().getBillId();
                // Example: given bills {1,2}, downstream bill 9 links up to bills 1 and 5. The
                // result is {1:[link row of 9]}; the link to 5 is skipped, and bill 2 gets no
                // entry because nothing links to it.
                if (Long.compare(myMainTableId, linkRow.getSId().getMainTableId()) == 0 && myBillIds.contains(srcBillId)) {
                    if (!result.containsKey(srcBillId)) {
                        result.put(srcBillId, new ArrayList<>());
                    }
                    result.get(srcBillId).add(linkRow);
                }
            }
        }
        return result;
    }

    /**
     * 查找受脏单影响的源单据列表。
     * 
     * @param targetEntityNumber
     *            目标单据表达式
     * @param targetBillIds
     *            目标单据标识列表
     * @return 单据标识、BFRow列表映射
     */
    public Map<Long, List<BFRow>> findDirtSourceBills(String targetEntityNumber, Long[] targetBillIds) {
        if (StringUtils.isBlank(targetEntityNumber) || targetBillIds == null || targetBillIds.length == 0) {
            return new HashMap<>(0);
        }
        // Reads a single upstream layer of every entry of these bills.
        List<BFRow> myEntryBFRows = getEntryTrackReader().readUpEntryBFRows(targetEntityNumber, targetBillIds);
        Map<Long, List<BFRow>> result = new HashMap<>(targetBillIds.length);
        for (BFRow myRow : myEntryBFRows) {
            // Groups rows by their own bill id (getId), not their source, so each key is a given
            // bill with at least one upstream link; bills without links have no key.
            List<BFRow> bfRows = result.computeIfAbsent(myRow.getId().getBillId(), s -> new ArrayList<>());
            bfRows.add(myRow);
        }
        return result;
    }

    /**
     * 单据是否下推过。
     * 
     * @param srcEntityNumber
     *            单据表达式
     * @param srcBillId
     *            单据标识
     * @return 是否下推过
     */
    public boolean isPush(String srcEntityNumber, Long srcBillId) {
        // Has no guard; a blank entity number or a missing table definition is passed straight to
        // the lookups below.
        ConvertDataService reader = new ConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
        Long myMainTableId = mainTableDefine.getTableId();
        // 读取下层
        List<BFRowId> targetBillRowIds = getBillTrackReader().readDownBillBFRowIds(myMainTableId, new Long[] {srcBillId});
        if (targetBillRowIds.isEmpty()) {
            return false;
        }
        // 待处理的单据列表
        Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
        // Groups the downstream bills by main table so their upstream links can be read with one
        // call per table.
        for (BFRowId rowId : targetBillRowIds) {
            getEntryTrackReader().addToMap(tgtBillIds, rowId.getMainTableId(), rowId.getBillId());
        }
        for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
            Long targetMainTableId = entry.getKey();
            Long[] targetBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);
            // Returns true at the first downstream table whose bills have an upstream bill link
            // back to this entity's main table and srcBillId.
            Set<BFRow> bfRows = getEntryTrackReader().readUpBillBFRows(targetMainTableId, targetBillIds);
            for (BFRow bfRow : bfRows) {
                if (Long.compare(myMainTableId, bfRow.getSId().getMainTableId()) == 0 && srcBillId.equals(bfRow.getSId().getBillId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 某一分录数据标识是否推送.
     * 
     * @param srcEntityNumber
     *            单据表达式
     * @param srcEntryKey
     *            分录表达式
     * @param srcEntryId
     *            分录标识
     * @return 是否推送
     * @deprecated 请使用新接口
     **/
    @Deprecated
    public boolean isPush(String srcEntityNumber, String srcEntryKey, Long srcEntryId) {
        // With a blank entry key, srcEntryId is treated as a bill id and the bill-level check is
        // used.
        boolean isEntry = StringUtils.isNotBlank(srcEntryKey);
        if (isEntry) {
            // Looks up the bill that owns the entry; if none is found the entry counts as not
            // pushed. Otherwise the first bill from the set is used for the entry-level check.
            HashSet<Long> myBillIds = getEntryTrackReader().readBillIds(srcEntityNumber, srcEntryKey, new Long[] {srcEntryId});
            if (myBillIds.isEmpty()) {
                return false;
            } else {
                return isPush(srcEntityNumber, srcEntryKey, myBillIds.iterator().next(), srcEntryId);
            }
        } else {
            return isPush(srcEntityNumber, srcEntryId);
        }
    }

    /**
     * 某单据的指定分录是否推送过。
     * 
     * @param srcEntityNumber
     *            单据表达式
     * @param srcEntryKey
     *            分录表达式
     * @param srcBillId
     *            单据标识
     * @param srcEntryId
     *            分录标识
     * @return 分录是否推送过
     */
    public boolean isPush(String srcEntityNumber, String srcEntryKey, Long srcBillId, Long srcEntryId) {
        // First checks at bill level; if the owning bill has no downstream rows the entry cannot
        // have been pushed, so the entry table is never loaded.
        ConvertDataService reader = new ConvertDataService();
        TableDefine mainTableDefine = reader.loadTableDefine(srcEntityNumber, srcEntityNumber);
        Long myMainTableId = mainTableDefine.getTableId();
        // 读取下层
        List<BFRowId> targetBillRowIds = getBillTrackReader().readDownBillBFRowIds(myMainTableId, new Long[] {srcBillId});
        if (targetBillRowIds.isEmpty()) {
            return false;
        }
        // The entry table id and entry id identify the specific source entry whose trackers are
        // checked below.
        TableDefine tableDefine = reader.loadTableDefine(srcEntityNumber, srcEntryKey);
        Long myEntryTableId = tableDefine.getTableId();
        Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
        for (BFRowId rowId : targetBillRowIds) {
            getEntryTrackReader().addToMap(tgtBillIds, rowId.getMainTableId(), rowId.getBillId());
        }
        // Checks one downstream main table at a time and returns true at the first table whose
        // given bills have a tracker from this entry; false only if none does.
        for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
            Long targetMainTableId = entry.getKey();
            Long[] targetBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);
            boolean existEntryTracker = getEntryTrackReader()
                .isExistsEntryTracker(myEntryTableId, srcEntryId, true, targetMainTableId, targetBillIds);
            if (existEntryTracker) {
                return true;
            }
        }
        return false;
    }
}
