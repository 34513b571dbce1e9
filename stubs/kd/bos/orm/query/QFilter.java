// Stand-in for the ERP platform's query filter: property, compare type ("=", "!=", "<>", "in") and value,
// with further filters joined by and(). A property that holds a record compares by that record's id.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String compareType;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compareType, Object value) {
        this.property = property;
        this.compareType = compareType;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String compareType, Object value) {
        return and(new QFilter(property, compareType, value));
    }

    public boolean test(DynamicObject record) {
        Object held = record.get(property);
        Object actual = held instanceof DynamicObject ? ((DynamicObject) held).getPkValue() : held;
        boolean matched;
        // This stub matches only "=", "!=", "<>" and "in" and throws on any other compare type,
        // unlike the platform's QFilter, which also takes types such as ">" and "like".
        switch (compareType) {
            case "=":
                matched = same(actual, value);
                break;
            case "!=":
            case "<>":
                matched = !same(actual, value);
                break;
            case "in":
                matched = ((Collection<?>) value).stream().anyMatch(item -> same(actual, item));
                break;
            default:
                throw new IllegalArgumentException("unsupported compare type: " + compareType);
        }
        return matched && ands.stream().allMatch(filter -> filter.test(record));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a != null && b != null && a.toString().equals(b.toString());
    }
}
