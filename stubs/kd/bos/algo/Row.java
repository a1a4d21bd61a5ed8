/*
 * Stand-in for the platform class kd.bos.algo.Row: one row of a DataSet, read by column index.
 */
package kd.bos.algo;

public class Row {

    private final Object[] values;

    public Row(Object[] values) {
        this.values = values;
    }

    public Long getLong(int index) {
        Object value = values[index];
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(int index) {
        Object value = values[index];
        return value == null ? null : value.toString();
    }
}
