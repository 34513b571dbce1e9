/*
 * Loads the "bos_org" record of the given id and returns its "currency" reference, or null when no
 * organization is found.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// 组织的本位币
public class CurrencyHelper {

    public static DynamicObject getCurrency(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        return org == null ? null : org.getDynamicObject("currency");
    }
}
