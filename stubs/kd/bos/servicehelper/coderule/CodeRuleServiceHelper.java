// Stand-in for the ERP platform's code rule service: no code rule is registered here, so none exists.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    /**
     * Always false in this stub, whereas the platform checks the entity's configured code rules.
     */
    public static boolean isExist(String entityName, DynamicObject bill, String orgId) {
        return false;
    }

    public static String getCodeRule(String entityName, DynamicObject bill, String orgId) {
        return null;
    }
}
