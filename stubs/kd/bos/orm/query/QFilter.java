/*
 * Stand-in for the platform class kd.bos.orm.query.QFilter: one condition on a field, with the
 * compare operator "=" (a single value) or "in" (an array of values). The stand-in ORM turns it
 * into SQL with bound parameters.
 */
package kd.bos.orm.query;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }
}
