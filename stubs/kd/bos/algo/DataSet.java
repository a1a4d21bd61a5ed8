/*
 * Stand-in for the platform class kd.bos.algo.DataSet: the rows of one query, already read into
 * memory by the stand-in ORM, handed out one by one.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements AutoCloseable {

    private final Iterator<Object[]> rows;

    public DataSet(List<Object[]> rows) {
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public void close() {
        // the connection was closed when the rows were read
    }
}
