/*
 * Reads the botp_entrytracker records that link source rows to target rows, and the
 * botp_billtracker records read upward, from the target bills to their source bills. The
 * single-step reads query the tracker by a target table id and a set of target bill ids. The full
 * reads repeat them breadth-first: they group each level's source ids by table id and feed them
 * back as the next targets, for at most 100 levels, keeping an accumulated map and a frontier map
 * so that every id is read once. It also answers which bills own given entries, which bills still
 * exist, and whether a row has a tracker, and lends addToMap to the other readers and services.
 */
package kd.bos.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

final class EntryTrackReader {
	
	private static final String FORM_BOTP_ENTRYTRACKER = "botp_entrytracker";
	private static final String FORM_BOTP_BILLTRACKER = "botp_billtracker";
	private static final String KEY_ID = "id";
	private static final String KEY_S_MAINTABLEID = "smaintableid";
	private static final String KEY_S_BILLID = "sbillid";
	private static final String KEY_S_TABLEID = "stableid";
	private static final String KEY_S_ENTRYID = "sentryid";
	private static final String KEY_T_MAINTABLEID = "tmaintableid";
	private static final String KEY_T_BILLID = "tbillid";
	private static final String KEY_T_TABLEID = "ttableid";
	private static final String KEY_T_ENTRYID = "tentryid";
	private static final String KEYS_ENTRYTRACKER = "smaintableid, sbillid, stableid, sentryid, tmaintableid, tbillid, ttableid, tentryid";
	private static final String KEYS_STABLEID_SBILLID_TTABLEID_TBILLID = "stableid, sbillid, ttableid, tbillid";
	private static final String ALGO_KEY_READ_UP_ENTRY_BFROWS = "kd.bos.botp.EntryTrackReader.readUpEntryBFRows";
	private static final String ALGO_KEY_READ_UP_BILL_BFROWS = "kd.bos.botp.EntryTrackReader.readUpBillBFRows";
	private static final String ALGO_KEY_READ_BILLIDS = "kd.bos.botp.EntryTrackReader.readBillIds";
	private static final String ALGO_KEY_READ_EXISTS_BILLIDS = "kd.bos.botp.EntryTrackReader.readExistsBillIds";
	private static final String ALGO_KEY_IS_EXISTS_ENTRYTRACKER = "kd.bos.botp.EntryTrackReader.isExistsEntryTracker";
	
	/**
	 * Adds value to the set under key, creating the set on first use. Returns true only when the
	 * value was not in the set yet, so callers use it to keep an accumulated map and a frontier.
	 */
	public <T> boolean addToMap(Map<Long, Set<T>> map, Long key, T value) {
		return map.computeIfAbsent(key, k -> new HashSet<>()).add(value);
	}
	
	/**
	 * Returns the table of the entity registered under entryKey; the entity number as the key
	 * gives the main table.
	 */
	public TableDefine loadTableDefine(String entityNumber, String entryKey) {
		return new ConvertDataService().loadTableDefine(entityNumber, entryKey);
	}
	
	/**
	 * Returns one row per tracker record whose target main table and target bill match, carrying
	 * the target row as its id and the source row as its sId; null or empty bill ids return an
	 * empty list without a query.
	 */
	protected List<BFRow> readUpEntryBFRows(Long mainTableId, Long[] billIds) {
		if (billIds == null || billIds.length == 0) {
			return new ArrayList<>();
		}
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter(KEY_T_MAINTABLEID, "=", mainTableId));
		qFilters.add(new QFilter(KEY_T_BILLID, "in", billIds));
		List<BFRow> rows = new ArrayList<>(billIds.length);
		try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_UP_ENTRY_BFROWS, FORM_BOTP_ENTRYTRACKER, KEYS_ENTRYTRACKER, qFilters.toArray(new QFilter[0]))) {
			while (ds.hasNext()) {
				Row row = ds.next();
				BFRow bfRow = new BFRow();
				bfRow.setSId(new BFRowId(row.getLong(0), row.getLong(1), row.getLong(2), row.getLong(3)));
				bfRow.setId(new BFRowId(row.getLong(4), row.getLong(5), row.getLong(6), row.getLong(7)));
				rows.add(bfRow);
			}
		}
		return rows;
	}
	
	/**
	 * Reads the rows of the given bills through the main table of the entity.
	 */
	protected List<BFRow> readUpEntryBFRows(String entityNumber, Long[] billIds) {
		TableDefine mainTableDefine = this.loadTableDefine(entityNumber, entityNumber);
		return this.readUpEntryBFRows(mainTableDefine.getTableId(), billIds);
	}
	
	/**
	 * Reads the rows of the given bills and keeps only the rows of table tableId whose own entry
	 * id is in entryIds. entryIds is read only when searchWhole is false.
	 */
	protected List<BFRow> readUpEntryBFRows(
			Long mainTableId, 
			Long tableId, 
			Long[] billIds,
			Set<Long> entryIds, 
			boolean searchEntry, 
			boolean searchWhole) {
		List<BFRow> allEntryRows = new ArrayList<>();
		for (BFRow bfRow : this.readUpEntryBFRows(mainTableId, billIds)) {
			// With searchEntry false every row passes this test; with it true, only rows whose
			// source main table id differs from their source table id go on.
			if (!searchEntry || Long.compare(bfRow.getSId().getMainTableId(), bfRow.getSId().getTableId()) != 0) {
				// With searchWhole true, every row of table tableId is kept; otherwise its entry id
				// must also be in entryIds.
				if (Long.compare(tableId, bfRow.getId().getTableId()) == 0 && (searchWhole || entryIds.contains(bfRow.getId().getEntryId()))) {
					allEntryRows.add(bfRow);
				}
			}
		}
		return allEntryRows;
	}
	
	/**
	 * Resolves the entity's main table and entry table, and, when billIds is null or empty, the
	 * bills that own entryIds, then reads one level of rows of those entries.
	 */
	protected List<BFRow> readUpEntryBFRows(
			String entityNumber, 
			String entryKey, 
			Long[] billIds,
			Long[] entryIds, 
			boolean searchEntry, 
			boolean searchWhole) {
		TableDefine mainTableDefine = this.loadTableDefine(entityNumber, entityNumber);
		TableDefine entryTableDefine = this.loadTableDefine(entityNumber, entryKey);
		Long[] myBillIds = billIds;
		if (myBillIds == null || myBillIds.length == 0) {
			myBillIds = this.readBillIds(entityNumber, entryKey, entryIds).toArray(new Long[0]);
		}
		Set<Long> myEntryIds = new HashSet<>(Arrays.asList(entryIds));
		return this.readUpEntryBFRows(mainTableDefine.getTableId(), entryTableDefine.getTableId(), myBillIds, myEntryIds, searchEntry, searchWhole);
	}
	
	/**
	 * A blank entryKey makes entryIds bill ids and reads every row of those bills; otherwise reads
	 * the rows of the given entries only.
	 */
	protected List<BFRow> readUpEntryBFRows(String entityNumber, String entryKey, Long[] entryIds, boolean searchEntry) {
		if (StringUtils.isBlank(entryKey)) {
			return this.readUpEntryBFRows(entityNumber, entryIds);
		}
		return this.readUpEntryBFRows(entityNumber, entryKey, null, entryIds, searchEntry, false);
	}
	
	/**
	 * Walks entry-level links upward. Each level's source rows become the target rows of the next
	 * readUpEntryBFRows call, with the same searchEntry and searchWhole filters at every level.
	 */
	protected List<BFRow> readFullUpEntryBFRows(
			String entityNumber, 
			String entryKey, 
			Long[] billIds,
			Long[] entryIds, 
			boolean searchEntry, 
			boolean searchWhole) {
		List<BFRow> allEntryRows = new ArrayList<>();
		List<BFRow> sourceBFRows = this.readUpEntryBFRows(entityNumber, entryKey, billIds, entryIds, searchEntry, searchWhole);
		allEntryRows.addAll(sourceBFRows);
		// Both maps are keyed by source table id; allSourceRowIds holds every row id seen so far,
		// and sourceRowIds holds only those accepted at the current level.
		Map<Long, Set<BFRowId>> allSourceRowIds = new HashMap<>();
		Map<Long, Set<BFRowId>> sourceRowIds = new HashMap<>();
		for (BFRow bfRow : sourceBFRows) {
			Long sTableId = bfRow.getSId().getTableId();
			if (this.addToMap(allSourceRowIds, sTableId, bfRow.getSId())) {
				this.addToMap(sourceRowIds, sTableId, bfRow.getSId());
			}
		}
		int count = 0;
		while (sourceRowIds.size() > 0 && count < 100) {
			count++;
			List<BFRow> list = new ArrayList<>();
			for (Map.Entry<Long, Set<BFRowId>> entry : sourceRowIds.entrySet()) {
				Long sTableId = entry.getKey();
				// The main table id comes from the first id in the group, so every id under one
				// table id is expected to share it.
				Long sMainTableId = entry.getValue().iterator().next().getMainTableId();
				Set<Long> sBillIds = new HashSet<>(entry.getValue().size());
				Set<Long> sEntryIds = new HashSet<>(entry.getValue().size());
				for (BFRowId rowId : entry.getValue()) {
					sBillIds.add(rowId.getBillId());
					sEntryIds.add(rowId.getEntryId());
				}
				list.addAll(this.readUpEntryBFRows(sMainTableId, sTableId, sBillIds.toArray(new Long[0]), sEntryIds, searchEntry, searchWhole));
			}
			allEntryRows.addAll(list);
			sourceRowIds.clear();
			for (BFRow bfRow : list) {
				Long sTableId = bfRow.getSId().getTableId();
				if (this.addToMap(allSourceRowIds, sTableId, bfRow.getSId())) {
					this.addToMap(sourceRowIds, sTableId, bfRow.getSId());
				}
			}
		}
		return allEntryRows;
	}
	
	/**
	 * Collects the given bills and, when onlyDirtLink is false, every bill above them through the
	 * bill tracker, then reads the rows of all collected bills with one call per main table.
	 */
	protected List<BFRow> readFullUpEntryBFRows(String entityNumber, Long[] billIds, boolean onlyDirtLink) {
		TableDefine mainTableDefine = this.loadTableDefine(entityNumber, entityNumber);
		Map<Long, Set<Long>> allBillIds = new HashMap<>();
		for (Long billId : billIds) {
			this.addToMap(allBillIds, mainTableDefine.getTableId(), billId);
		}
		if (!onlyDirtLink) {
			for (BFRow billRow : this.readFullUpBillBFRows(entityNumber, billIds)) {
				this.addToMap(allBillIds, billRow.getSId().getMainTableId(), billRow.getSId().getBillId());
			}
		}
		List<BFRow> allEntryRows = new ArrayList<>();
		for (Map.Entry<Long, Set<Long>> entry : allBillIds.entrySet()) {
			allEntryRows.addAll(this.readUpEntryBFRows(entry.getKey(), entry.getValue().toArray(new Long[0])));
		}
		return allEntryRows;
	}
	
	/**
	 * Returns the bill tracker records whose target table and target bill match, each id built in
	 * the table-twice, bill-twice form; null or empty bill ids return an empty set without a
	 * query.
	 */
	protected Set<BFRow> readUpBillBFRows(Long mainTableId, Long[] billIds) {
		if (billIds == null || billIds.length == 0) {
			return new HashSet<>();
		}
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter(KEY_T_TABLEID, "=", mainTableId));
		qFilters.add(new QFilter(KEY_T_BILLID, "in", billIds));
		Set<BFRow> rows = new HashSet<>();
		try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_UP_BILL_BFROWS, FORM_BOTP_BILLTRACKER, KEYS_STABLEID_SBILLID_TTABLEID_TBILLID, qFilters.toArray(new QFilter[0]))) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long sTableId = row.getLong(0);
				Long sBillId = row.getLong(1);
				Long tTableId = row.getLong(2);
				Long tBillId = row.getLong(3);
				BFRow bfRow = new BFRow();
				bfRow.setSId(new BFRowId(sTableId, sBillId, sTableId, sBillId));
				bfRow.setId(new BFRowId(tTableId, tBillId, tTableId, tBillId));
				rows.add(bfRow);
			}
		}
		return rows;
	}
	
	protected Set<BFRow> readUpBillBFRows(String entityNumber, Long[] billIds) {
		TableDefine mainTableDefine = this.loadTableDefine(entityNumber, entityNumber);
		return this.readUpBillBFRows(mainTableDefine.getTableId(), billIds);
	}
	
	/**
	 * Returns the bill links of the given bills and of every level above them; each bill is read
	 * once, so a cycle ends, for at most 100 levels.
	 */
	protected Set<BFRow> readFullUpBillBFRows(String entityNumber, Long[] billIds) {
		TableDefine mainTableDefine = this.loadTableDefine(entityNumber, entityNumber);
		Map<Long, Set<Long>> allBillIds = new HashMap<>();
		Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
		for (Long billId : billIds) {
			if (this.addToMap(allBillIds, mainTableDefine.getTableId(), billId)) {
				this.addToMap(tgtBillIds, mainTableDefine.getTableId(), billId);
			}
		}
		Set<BFRow> allRows = new HashSet<>();
		int count = 0;
		while (tgtBillIds.size() > 0 && count < 100) {
			count++;
			Set<BFRow> rows = new HashSet<>();
			for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
				rows.addAll(this.readUpBillBFRows(entry.getKey(), entry.getValue().toArray(new Long[0])));
			}
			allRows.addAll(rows);
			tgtBillIds.clear();
			for (BFRow row : rows) {
				Long sMainTableId = row.getSId().getMainTableId();
				Long sBillId = row.getSId().getBillId();
				if (this.addToMap(allBillIds, sMainTableId, sBillId)) {
					this.addToMap(tgtBillIds, sMainTableId, sBillId);
				}
			}
		}
		return allRows;
	}
	
	/**
	 * Returns the ids of the bills that own the given entries of the entry table, from the tracker
	 * records where an entry stands as target or as source.
	 */
	protected HashSet<Long> readBillIds(String entityNumber, String entryKey, Long[] entryIds) {
		TableDefine tableDefine = this.loadTableDefine(entityNumber, entryKey);
		String[][] sides = {{KEY_T_TABLEID, KEY_T_ENTRYID, KEY_T_BILLID}, {KEY_S_TABLEID, KEY_S_ENTRYID, KEY_S_BILLID}};
		HashSet<Long> billIds = new HashSet<>();
		for (String[] side : sides) {
			QFilter[] qFilters = {new QFilter(side[0], "=", tableDefine.getTableId()), new QFilter(side[1], "in", entryIds)};
			try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_BILLIDS, FORM_BOTP_ENTRYTRACKER, side[2], qFilters)) {
				while (ds.hasNext()) {
					billIds.add(ds.next().getLong(0));
				}
			}
		}
		return billIds;
	}
	
	/**
	 * Returns those of billIds that still stand in the entity's own table.
	 */
	protected HashSet<Long> readExistsBillIds(String entityNumber, Long[] billIds) {
		HashSet<Long> existBillIds = new HashSet<>();
		QFilter[] qFilters = {new QFilter(KEY_ID, "in", billIds)};
		try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_EXISTS_BILLIDS, entityNumber, KEY_ID, qFilters)) {
			while (ds.hasNext()) {
				existBillIds.add(ds.next().getLong(0));
			}
		}
		return existBillIds;
	}
	
	/**
	 * Tells whether a tracker record has the row (tableId, entryId) on its source side when
	 * isSource is true, or on its target side otherwise, and one of billIds of mainTableId on the
	 * other side.
	 */
	protected boolean isExistsEntryTracker(Long tableId, Long entryId, boolean isSource, Long mainTableId, Long[] billIds) {
		QFilter[] qFilters;
		if (isSource) {
			qFilters = new QFilter[] {new QFilter(KEY_S_TABLEID, "=", tableId), new QFilter(KEY_S_ENTRYID, "=", entryId),
					new QFilter(KEY_T_MAINTABLEID, "=", mainTableId), new QFilter(KEY_T_BILLID, "in", billIds)};
		} else {
			qFilters = new QFilter[] {new QFilter(KEY_T_TABLEID, "=", tableId), new QFilter(KEY_T_ENTRYID, "=", entryId),
					new QFilter(KEY_S_MAINTABLEID, "=", mainTableId), new QFilter(KEY_S_BILLID, "in", billIds)};
		}
		try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY_IS_EXISTS_ENTRYTRACKER, FORM_BOTP_ENTRYTRACKER, KEY_S_TABLEID, qFilters)) {
			return ds.hasNext();
		}
	}
}
