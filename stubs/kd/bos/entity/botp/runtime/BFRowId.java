/*
 * Stand-in for the platform class kd.bos.entity.botp.runtime.BFRowId: the id of one row of a
 * bill, as (main table id, bill id, table id, entry id). A bill head row has table id == main
 * table id and entry id == bill id.
 */
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {

    private final Long mainTableId;
    private final Long billId;
    private final Long tableId;
    private final Long entryId;

    public BFRowId(Long mainTableId, Long billId, Long tableId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.tableId = tableId;
        this.entryId = entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BFRowId)) {
            return false;
        }
        BFRowId other = (BFRowId) obj;
        return Objects.equals(mainTableId, other.mainTableId) && Objects.equals(billId, other.billId)
            && Objects.equals(tableId, other.tableId) && Objects.equals(entryId, other.entryId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainTableId, billId, tableId, entryId);
    }

    @Override
    public String toString() {
        return "(" + mainTableId + "," + billId + "," + tableId + "," + entryId + ")";
    }
}
