// Stand-in for the ERP platform's user service: a user's main org is the org that its record's "mainorg" holds.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MemoryStore;

public class UserServiceHelper {

    public static long getUserMainOrgId(long userId) {
        DynamicObject user = MemoryStore.find("bos_user", userId);
        DynamicObject mainOrg = user == null ? null : user.getDynamicObject("mainorg");
        return mainOrg == null ? 0L : mainOrg.getLong("id");
    }
}
