/*
 * Reads the botp_tabledefine records that register each table of an entity: the main table
 * under the entity number as its key, and every entry table under its entry key. The services
 * use it to turn an entity number into table ids and a main table id back into an entity number.
 */
package kd.bos.botp;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

class ConvertDataService {
	
	private static final String FORM_BOTP_TABLEDEFINE = "botp_tabledefine";
	private static final String KEY_TABLEID = "tableid";
	private static final String KEY_ENTITYNUMBER = "entitynumber";
	private static final String KEY_ENTITYKEY = "entitykey";
	private static final String KEYS_TABLEID_ENTITYNUMBER = "tableid, entitynumber";
	private static final String ALGO_KEY_LOAD_TABLEDEFINE = "kd.bos.botp.ConvertDataService.loadTableDefine";
	
	/**
	 * Returns the table of the entity registered under entityKey; the entity number as the key
	 * gives the main table. Null when no such table is registered.
	 */
	public TableDefine loadTableDefine(String entityNumber, String entityKey) {
		return this.loadTableDefine(new QFilter[] {
				new QFilter(KEY_ENTITYNUMBER, "=", entityNumber), new QFilter(KEY_ENTITYKEY, "=", entityKey)});
	}
	
	/**
	 * Returns the table with that id; null when no such table is registered.
	 */
	public TableDefine loadTableDefine(Long tableId) {
		return this.loadTableDefine(new QFilter[] {new QFilter(KEY_TABLEID, "=", tableId)});
	}
	
	private TableDefine loadTableDefine(QFilter[] filters) {
		try (DataSet ds = ORM.create().queryDataSet(ALGO_KEY_LOAD_TABLEDEFINE, FORM_BOTP_TABLEDEFINE, KEYS_TABLEID_ENTITYNUMBER, filters)) {
			if (!ds.hasNext()) {
				return null;
			}
			Row row = ds.next();
			TableDefine tableDefine = new TableDefine();
			tableDefine.setTableId(row.getLong(0));
			tableDefine.setEntityNumber(row.getString(1));
			return tableDefine;
		}
	}
}
