/*
 * Answers whether perm_userrole has a row whose user is the given id and whose role equals the
 * RPA_API_ROLE code; only the row's existence counts, its id goes unused.
 */
package kd.rpac.rpacp.business;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 用户角色查询
 */
public class UserHelper {

    /** RPA接口角色的编码 */
    public static final String RPA_API_ROLE = "rpac_api";

    /**
     * 用户是否拥有RPA接口角色
     * @param userId 用户id
     * @return perm_userrole中有该用户与RPA接口角色的关联时为true
     */
    public static boolean isUserHaveRole(long userId) {
        QFilter[] qFilters = new QFilter[]{new QFilter("user", "=", userId), new QFilter("role", "=", RPA_API_ROLE)};
        return ORM.create().queryOne("perm_userrole", "id", qFilters) != null;
    }
}
