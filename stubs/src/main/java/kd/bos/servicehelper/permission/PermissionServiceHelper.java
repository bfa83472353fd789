/* Stand-in of the host platform's PermissionServiceHelper, not the real one: the permissions of
 * stubs/data.json. */
package kd.bos.servicehelper.permission;

import com.fasterxml.jackson.databind.JsonNode;

import stub.ApiHost;

public class PermissionServiceHelper {

    /** the view permission item */
    private static final String VIEW = "47150e89000000ac";

    private static boolean listed(String list, long userId) {
        for (JsonNode id : ApiHost.data.path("permissions").path(list))
            if (id.asLong() == userId)
                return true;
        return false;
    }

    public static boolean isSuperUser(long userId) {
        return listed("super", userId);
    }

    public static boolean isAdminUser(long userId) {
        return listed("admin", userId);
    }

    public static boolean hasViewPermission(long userId, String appId, String entity) {
        for (JsonNode grant : ApiHost.data.path("permissions").path("view"))
            if (grant.path("user").asLong() == userId && grant.path("app").asText().equals(appId)
                    && grant.path("entity").asText().equals(entity))
                return true;
        return false;
    }

    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        // Any item but the view item gives false in this stub, unlike the platform, which checks
        // whichever item is passed.
        return VIEW.equals(permItem) && hasViewPermission(userId, appId, entity);
    }
}
