// Stand-in for the ERP platform's database: one in-memory store of records by entity name and id.
// Records go in and come out as copies, so a change reaches the store only when it is saved.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();

    /** Puts records in: entity name to a list of records; a nested object is a referenced record, an array holds entry rows. */
    public static void load(JSONObject records) {
        records.forEach((entityName, rows) -> ((JSONArray) rows).forEach(row ->
                save(toRecord(EntityMetadataCache.getDataEntityType(entityName), (JSONObject) row))));
    }

    /** Every record, by entity name, as JSON. */
    public static synchronized JSONObject toJSON() {
        JSONObject json = new JSONObject(true);
        TABLES.forEach((entityName, table) -> json.put(entityName, table.values().stream().map(DynamicObject::toJSON).collect(Collectors.toList())));
        return json;
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    public static synchronized void save(DynamicObject record) {
        TABLES.computeIfAbsent(record.getDynamicObjectType().getName(), name -> new LinkedHashMap<>()).put(toId(record.getPkValue()), record.copy());
    }

    public static synchronized DynamicObject find(String entityName, Object pk) {
        DynamicObject record = pk == null ? null : TABLES.getOrDefault(entityName, Map.of()).get(toId(pk));
        return record == null ? null : record.copy();
    }

    public static synchronized List<DynamicObject> query(String entityName, QFilter[] filters) {
        return TABLES.getOrDefault(entityName, Map.of()).values().stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)))
                .map(DynamicObject::copy).collect(Collectors.toList());
    }

    public static synchronized long maxId() {
        return TABLES.values().stream().flatMap(table -> table.keySet().stream()).mapToLong(Long::longValue).max().orElse(0L);
    }

    private static Long toId(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString());
    }

    private static DynamicObject toRecord(DynamicObjectType type, JSONObject json) {
        DynamicObject record = new DynamicObject(type);
        json.forEach((name, value) -> {
            if (value instanceof JSONObject) {
                record.set(name, toRecord(new DynamicObjectType(name), (JSONObject) value));
            } else if (value instanceof JSONArray) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(name);
                ((JSONArray) value).forEach(row -> rows.add(toRecord(rows.getDynamicObjectType(), (JSONObject) row)));
            } else {
                record.set(name, value instanceof Integer ? Long.valueOf((Integer) value) : value);
            }
        });
        return record;
    }
}
