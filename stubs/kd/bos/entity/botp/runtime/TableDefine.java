/*
 * Stand-in for the platform class kd.bos.entity.botp.runtime.TableDefine: one table of an
 * entity, as registered in botp_tabledefine.
 */
package kd.bos.entity.botp.runtime;

public class TableDefine {

    private Long tableId;
    private String entityNumber;

    public Long getTableId() {
        return tableId;
    }

    public void setTableId(Long tableId) {
        this.tableId = tableId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
