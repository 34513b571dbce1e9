// Stand-in for the ERP platform's save service: writes the record to the MemoryStore under its entity name.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class SaveServiceHelper {

    public static void update(DynamicObject record) {
        MemoryStore.save(record);
    }
}
