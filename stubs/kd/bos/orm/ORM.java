// Stand-in for the ERP platform's ORM: hands out ids above every id the store holds.
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.MemoryStore;

public class ORM {

    private static final AtomicLong LAST_ID = new AtomicLong();

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(DynamicObjectType type) {
        return LAST_ID.updateAndGet(last -> Math.max(last, MemoryStore.maxId()) + 1);
    }
}
