/*
 * Reads the botp_billtracker records that link source bills to downstream bills, and through
 * EntryTrackReader the entry-level rows behind those links. The single-step reads query the
 * tracker by a source table id and a set of source bill ids. The full reads repeat them
 * breadth-first: they group each level's target ids by table id and feed them back as the next
 * sources, for at most 100 levels. The variants that drop repeats keep an accumulated map and a
 * frontier map, and the next frontier gets only the ids that the accumulated map accepts. The
 * shared EntryTrackReader is created lazily on first use unless one was set beforehand.
 */
package kd.bos.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

final class BillTrackReader {
	
	private static final String FORM_BOTP_BILLTRACKER = "botp_billtracker";
	private static final String KEY_S_TABLEID = "stableid";
	private static final String KEY_S_BILLID = "sbillid";
	private static final String KEYS_TTABLEID_TBILLID = "ttableid, tbillid";
	private static final String KEYS_STABLEID_SBILLID_TTABLEID_TBILLID = "stableid, sbillid, ttableid, tbillid";
	private static final String ALGO_KEY_READ_DOWN_BILL_BFROWIDS = "kd.bos.botp.BillTrackReader.readDownBillBFRowIds";
	private static final String ALGO_KEY_READ_DOWN_BILL_BFROWS = "kd.bos.botp.BillTrackReader.readDownBillBFRows";
	
	private EntryTrackReader entryTrackReader;
	
	/**
	 * Creates the reader on the first call, so a reader set earlier through the setter is kept;
	 * the check is not synchronized.
	 */
	public EntryTrackReader getEntryTrackReader() {
		if (this.entryTrackReader == null) {
			this.entryTrackReader = new EntryTrackReader();
		}
		return this.entryTrackReader;
	}
	
	public void setEntryTrackReader(EntryTrackReader entryTrackReader) {
		this.entryTrackReader = entryTrackReader;
	}
	
	/**
	 * Returns one id per tracker row whose source table and source bill match; null or empty bill
	 * ids return an empty list without a query. Each id is built from the target table id and
	 * target bill id alone, each passed twice, because a bill-level tracker row carries no entry
	 * of its own.
	 */
	protected List<BFRowId> readDownBillBFRowIds(Long srcMainTableId, Long[] srcBillIds) {
		if (srcBillIds == null || srcBillIds.length == 0) {
			return new ArrayList<>();
		}
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter(KEY_S_TABLEID, "=", srcMainTableId));
		qFilters.add(new QFilter(KEY_S_BILLID, "in", srcBillIds));
		List<BFRowId> rowIds = new ArrayList<>(srcBillIds.length);
		try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_DOWN_BILL_BFROWIDS, FORM_BOTP_BILLTRACKER, KEYS_TTABLEID_TBILLID, qFilters.toArray(new QFilter[0]))) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long tTableId = row.getLong(0);
				Long tBillId = row.getLong(1);
				BFRowId rowId = new BFRowId(tTableId, tBillId, tTableId, tBillId);
				rowIds.add(rowId);
			}
		}
		return rowIds;
	}
	
	/**
	 * Runs the same query as readDownBillBFRowIds but also reads the source columns, so every
	 * BFRow carries both its source id and its target id, both built in the same table-twice,
	 * bill-twice form.
	 */
	protected List<BFRow> readDownBillBFRows(Long srcMainTableId, Long[] srcBillIds) {
		if (srcBillIds == null || srcBillIds.length == 0) {
			return new ArrayList<>();
		}
		List<QFilter> qFilters = new ArrayList<>(2);
		qFilters.add(new QFilter(KEY_S_TABLEID, "=", srcMainTableId));
		qFilters.add(new QFilter(KEY_S_BILLID, "in", srcBillIds));
		List<BFRow> rows = new ArrayList<>(srcBillIds.length);
		try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY_READ_DOWN_BILL_BFROWS, FORM_BOTP_BILLTRACKER, KEYS_STABLEID_SBILLID_TTABLEID_TBILLID, qFilters.toArray(new QFilter[0]))) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long sTableId = row.getLong(0);
				Long sBillId = row.getLong(1);
				Long tTableId = row.getLong(2);
				Long tBillId = row.getLong(3);
				BFRowId sRowId = new BFRowId(sTableId, sBillId, sTableId, sBillId);
				BFRowId rowId = new BFRowId(tTableId, tBillId, tTableId, tBillId);
				BFRow bfRow = new BFRow();
				bfRow.setSId(sRowId);
				bfRow.setId(rowId);
				rows.add(bfRow);
			}
		}
		return rows;
	}
	
	/**
	 * Finds the bills directly downstream of srcBillIds, then asks the entry reader for the rows
	 * of those target bills and keeps only the rows that point back at the given source.
	 * srcEntryIds is read only when searchWhole is false.
	 */
	protected List<BFRow> readDownEntryBFRows(
			Long srcMainTableId, 
			Long srcTableId, 
			Long[] srcBillIds,
			Set<Long> srcEntryIds, 
			boolean searchEntry, 
			boolean searchWhole) {
		List<BFRowId> targetBillRowIds = this.readDownBillBFRowIds(srcMainTableId, srcBillIds);
		// Groups target bill ids by main table id, so each table gets one call to the entry
		// reader.
		Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
		for (BFRowId rowId : targetBillRowIds) {
			Long tMainTableId = rowId.getMainTableId();
			Long tBillId = rowId.getBillId();
			this.getEntryTrackReader().addToMap(tgtBillIds, tMainTableId, tBillId);
		}
		List<BFRow> allEntryRows = new ArrayList<>();
		for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
			Long tMainTableId = entry.getKey();
			Long[] tBillIds = entry.getValue().toArray(new Long[0]);
			List<BFRow> bfRows = this.getEntryTrackReader().readUpEntryBFRows(tMainTableId, tBillIds);
			for (BFRow bfRow : bfRows) {
				// With searchEntry false every row passes this test; with it true, only rows whose
				// target main table id differs from their target table id go on.
				if (!searchEntry || Long.compare(bfRow.getId().getMainTableId(), bfRow.getId().getTableId()) != 0) {
					// With searchWhole true, every row whose source table is srcTableId is kept;
					// otherwise its source entry id must also be in srcEntryIds, so source entry 7
					// passes only if 7 is in the set.
					if (searchWhole) {
						if (Long.compare(srcTableId, bfRow.getSId().getTableId()) == 0) {
							allEntryRows.add(bfRow);
						}
					} else {
						if (Long.compare(srcTableId, bfRow.getSId().getTableId()) == 0 && srcEntryIds.contains(bfRow.getSId().getEntryId())) {
							allEntryRows.add(bfRow);
						}
					}
				}
			}
		}
		return allEntryRows;
	}
	
	/**
	 * Returns the links from the start bills plus every further level, where each level reads the
	 * links of the previous level's targets. Targets are not filtered for repeats, so a bill
	 * reached twice is read twice and a cycle runs until the 100-level cap.
	 */
	protected List<BFRow> readFullDownBillBFRows(Long srcMainTableId, Long[] srcBillIds) {
		List<BFRow> rows = this.readDownBillBFRows(srcMainTableId, srcBillIds);
		List<BFRow> allRows = new ArrayList<>(rows);
		int count = 0;
		// follow downstream links level by level, at most 100 levels
		while (!rows.isEmpty() && count < 100) {
			count++;
			Map<Long, Set<Long>> targetBillIds = new HashMap<>(2);
			for (BFRow row : rows) {
				Long tMainTableId = row.getId().getMainTableId();
				Long tBillId = row.getId().getBillId();
				this.getEntryTrackReader().addToMap(targetBillIds, tMainTableId, tBillId);
			}
			// rows is emptied and refilled in place, so it always holds the newest level, and the
			// while test stops once a level finds no links.
			rows.clear();
			for (Map.Entry<Long, Set<Long>> entry : targetBillIds.entrySet()) {
				Long tMainTableId = entry.getKey();
				Long[] tBillIds = entry.getValue().toArray(new Long[0]);
				rows.addAll(this.readDownBillBFRows(tMainTableId, tBillIds));
			}
			allRows.addAll(rows);
		}
		return allRows;
	}
	
	/**
	 * Collects the target bills downstream of srcBillIds, and every further level when
	 * onlyDirtLink is false, then reads the entry rows of all collected bills with one call per
	 * main table.
	 */
	protected List<BFRow> readFullDownEntryBFRows(Long srcMainTableId, Long[] srcBillIds, boolean onlyDirtLink) {
		List<BFRowId> targetBillRowIds = this.readDownBillBFRowIds(srcMainTableId, srcBillIds);
		Map<Long, Set<Long>> allTgtBillIds = new HashMap<>();
		Map<Long, Set<Long>> tgtBillIds = new HashMap<>();
		for (BFRowId rowId : targetBillRowIds) {
			Long tMainTableId = rowId.getMainTableId();
			Long tBillId = rowId.getBillId();
			// tgtBillIds is the frontier for the next level; a bill enters it only when adding it
			// to allTgtBillIds returns true.
			if (this.getEntryTrackReader().addToMap(allTgtBillIds, tMainTableId, tBillId)) {
				this.getEntryTrackReader().addToMap(tgtBillIds, tMainTableId, tBillId);
			}
		}
		if (!onlyDirtLink) {
			int count = 0;
			while (tgtBillIds.size() > 0 && count < 100) {
				count++;
				List<BFRowId> allBillRowIds = new ArrayList<>();
				for (Map.Entry<Long, Set<Long>> entry : tgtBillIds.entrySet()) {
					Long sMainTableId = entry.getKey();
					Long[] sBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);
					List<BFRowId> billRowIds = this.readDownBillBFRowIds(sMainTableId, sBillIds);
					allBillRowIds.addAll(billRowIds);
				}
				// Cleared only after every read of this level, because the loop above iterates it;
				// it is then refilled with just the bills found at this level.
				tgtBillIds.clear();
				for (BFRowId billRowId : allBillRowIds) {
					Long tMainTableId = billRowId.getMainTableId();
					Long tBillId = billRowId.getBillId();
					if (this.getEntryTrackReader().addToMap(allTgtBillIds, tMainTableId, tBillId)) {
						this.getEntryTrackReader().addToMap(tgtBillIds, tMainTableId, tBillId);
					}
				}
			}
		}
		List<BFRow> allEntryRows = new ArrayList<>();
		// The entry reader is called once per main table with the bills from every level, so bills
		// 5 and 9 of one table go in a single call.
		for (Map.Entry<Long, Set<Long>> entry : allTgtBillIds.entrySet()) {
			Long tMainTableId = entry.getKey();
			Long[] tBillIds = entry.getValue().toArray(new Long[entry.getValue().size()]);
			List<BFRow> entryRows = this.getEntryTrackReader().readUpEntryBFRows(tMainTableId, tBillIds);
			allEntryRows.addAll(entryRows);
		}
		return allEntryRows;
	}
	
	/**
	 * Walks entry-level links instead of bill links. Each level's target rows become the source
	 * rows of the next readDownEntryBFRows call, with the same searchEntry and searchWhole filters
	 * at every level. onlyDirtLink returns the first level only.
	 */
	protected List<BFRow> readFullDownEntryBFRows(
			Long srcMainTableId, 
			Long srcEntryTableId, 
			Long[] srcBillIds,
			Set<Long> srcEntryIds, 
			boolean onlyDirtLink,
			boolean searchEntry, 
			boolean searchWhole) {
		List<BFRow> allEntryRows = new ArrayList<>();
		List<BFRow> targetBFRows = this.readDownEntryBFRows(srcMainTableId, srcEntryTableId, srcBillIds, srcEntryIds, searchEntry, searchWhole);
		allEntryRows.addAll(targetBFRows);
		if (onlyDirtLink) {
			return allEntryRows;
		}
		// Both maps are keyed by target table id; allTargetRowIds holds every row id seen so far,
		// and targetRowIds holds only those accepted at the current level.
		Map<Long, Set<BFRowId>> allTargetRowIds = new HashMap<>();
		Map<Long, Set<BFRowId>> targetRowIds = new HashMap<>();
		for (BFRow bfRow : targetBFRows) {
			Long tTableId = bfRow.getId().getTableId();
			if (this.getEntryTrackReader().addToMap(allTargetRowIds, tTableId, bfRow.getId())) {
				this.getEntryTrackReader().addToMap(targetRowIds, tTableId, bfRow.getId());
			}
		}
		int count = 0;
		while (targetRowIds.size() > 0 && count < 100) {
			count++;
			List<BFRow> list = new ArrayList<>();
			for (Map.Entry<Long, Set<BFRowId>> entry : targetRowIds.entrySet()) {
				Long tTableId = entry.getKey();
				// The main table id comes from the first id in the group, so every id under one
				// table id is expected to share it.
				Long tMainTableId = entry.getValue().iterator().next().getMainTableId();
				Set<Long> tBillIds = new HashSet<>(entry.getValue().size());
				Set<Long> tEntryIds = new HashSet<>(entry.getValue().size());
				for (BFRowId rowId : entry.getValue()) {
					tBillIds.add(rowId.getBillId());
					tEntryIds.add(rowId.getEntryId());
				}
				// The group's bill ids and entry ids become the sources; targetBFRows is
				// overwritten by each call and is not read after the loop.
				targetBFRows = this.readDownEntryBFRows(tMainTableId, tTableId, tBillIds.toArray(new Long[0]), tEntryIds, searchEntry, searchWhole);
				allEntryRows.addAll(targetBFRows);
				list.addAll(targetBFRows);
			}
			targetRowIds.clear();
			for (BFRow bfRow : list) {
				Long tTableId = bfRow.getId().getTableId();
				if (this.getEntryTrackReader().addToMap(allTargetRowIds, tTableId, bfRow.getId())) {
					this.getEntryTrackReader().addToMap(targetRowIds, tTableId, bfRow.getId());
				}
			}
		}
		return allEntryRows;
	}

}
