/*
 * Stand-in for the platform class kd.bos.entity.botp.runtime.BFRow: one link, from the source
 * row sId to the row id.
 */
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRow {

    private BFRowId id;
    private BFRowId sId;

    public BFRowId getId() {
        return id;
    }

    public void setId(BFRowId id) {
        this.id = id;
    }

    public BFRowId getSId() {
        return sId;
    }

    public void setSId(BFRowId sId) {
        this.sId = sId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BFRow)) {
            return false;
        }
        BFRow other = (BFRow) obj;
        return Objects.equals(id, other.id) && Objects.equals(sId, other.sId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, sId);
    }

    @Override
    public String toString() {
        return sId + "->" + id;
    }
}
