/*
 * Exposes RPA operations as POST endpoints under /basic. Every endpoint first checks whether the
 * calling user may use the RPA interface, then forwards its arguments to the rpacp RpaService
 * through DispatchServiceHelper.invokeBizService. It wraps the returned value in a CustomApiResult
 * success. A permission refusal yields code "-3", and any other failure yields "-1" with a
 * localized message. Only getProcessList does local work before dispatching: it resolves the given
 * account to a bos_user id through ORM. The class holds no mutable state, and its constants fix
 * the dispatch target and the resource project used for localized strings.
 */
package kd.rpac.rpacp.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ValidationUtils;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.rpac.rpacp.business.UserHelper;

/**
 * rpac流程机器人接口
 */
@ApiController(value = "rpac", desc = "rpacAPI控制类")
@ApiMapping("/basic")
public class RpacApiController {

    private static final Log logger = LogFactory.getLog(RpacApiController.class);

    /**
     * Passed as the resource project to every ResManager.loadKDString call, so each message key
     * such as RpacApiController_9 is looked up under this project.
     */
    private static final String SYSTEMTYPE = "rpac-rpacp-webapi";
    /**
     * Together with the app id "rpac", these name the service that every endpoint dispatches to;
     * only the method name and argument array differ per endpoint.
     */
    private static final String RPACP = "rpacp";
    private static final String RPASERVICE = "RpaService";

    // 根据用户名获取流程
    @ApiPostMapping("/getProcessList")
    public CustomApiResult<Object> getProcessListService(@Valid @ApiParam(required = true, value = "苍穹平台用户名/手机号") String user,
                                                         @ApiParam(value = "流程标签") String procLabel) {
        // The permission check runs before any parameter handling, so a caller without the role
        // gets "-3" even when the account is unknown.
        if (!validApiPermission())
            return CustomApiResult
                    .fail("-3",
                            ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "RpacApiController_9", SYSTEMTYPE));
        // The account is resolved here so the remote service receives a bos_user id rather than
        // the raw username or phone number.
        String userId = queryUserIdByAccount(user);
        // A null id means no bos_user row matched the phone or username, and the request stops
        // with "-1" before any remote call.
        if (userId == null)
            return CustomApiResult
                    .fail("-1", ResManager.loadKDString("用户不存在", "RpacApiController_8", SYSTEMTYPE));

        List<Map<String, Object>> listResult;
        try {
            logger.info("api——获取流程列表...");
            // Arguments are passed positionally as userId then procLabel; procLabel is optional
            // and may be null. The unchecked cast assumes the service returns a list of maps.
            listResult = (List<Map<String, Object>>) DispatchServiceHelper
                    .invokeBizService("rpac", RPACP, RPASERVICE,
                            "getProcessList", new Object[]{userId, procLabel});
            logger.info("api——获取流程成功!");
        } catch (KDException ex) {
            logger.error("api——获取流程失败：", ex);
            // The remote service signals an unknown user only through its exception text, so the
            // message is matched against the same localized string. That case is reported as
            // success with an empty list instead of an error.
            if (ex.getMessage().contains(ResManager.loadKDString("用户不存在", "RpacApiController_8", SYSTEMTYPE))){
                // 用户不存在时返回成功状态和空列表
                return CustomApiResult
                        .success(new ArrayList<>());
            }
            // Other KDException failures pass their own message through to the caller, unlike the
            // generic catch below, which hides the detail behind a fixed message.
            return CustomApiResult
                    .fail("-1", ex.getMessage());
        } catch (Exception ex) {
            // This branch catches anything that is not a KDException, including a failed cast of
            // the returned value.
            logger.error("api——获取流程失败：", ex);
            return CustomApiResult
                    .fail("-1", ResManager.loadKDString("获取流程失败!", "RpacApiController_1", SYSTEMTYPE));
        }
        return CustomApiResult
                .success(listResult);
    }

    // 获取流程可用机器人
    @ApiPostMapping("/getRobotList")
    public CustomApiResult<Object> getRobotListService(@Valid @ApiParam(required = true, value = "流程id") String processId) {
        // Unlike getProcessList, processId is sent to the service as given, with no local lookup.
        if (!validApiPermission())
            return CustomApiResult
                    .fail("-3",
                            ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "RpacApiController_9", SYSTEMTYPE));
        List<Map<String, Object>> result;
        try {
            logger.info("api——获取机器人列表...");
            result = (List<Map<String, Object>>) DispatchServiceHelper
                    .invokeBizService("rpac", RPACP, RPASERVICE,
                            "getRobotList", new Object[]{processId});
            logger.info("api——获取机器人列表成功!");
        } catch (Exception ex) {
            logger.error("api——获取机器人列表失败：", ex);
            return CustomApiResult
                    .fail("-1", ResManager.loadKDString("获取机器人失败!", "RpacApiController_2", SYSTEMTYPE));
        }
        return CustomApiResult
                .success(result);
    }

    // api增加流程任务
    @ApiPostMapping("/addTask")
    public CustomApiResult<Object> addTaskService(@Valid @ApiParam(required = true, value = "流程编码") String procCode,
                                                  @Valid @ApiParam(required = true, value = "机器人id") String robotId,
                                                  @ApiParam(value = "流程版本号") String processVersion,
                                                  @ApiParam(value = "流程参数") List<Map<String,String>> params) {
        if (!validApiPermission())
            return CustomApiResult
                    .fail("-3",
                            ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "RpacApiController_9", SYSTEMTYPE));
        String taskId;
        try {
            logger.info("api——新增流程任务...");
            // The argument order procCode, robotId, processVersion, params must match the
            // service's addTask signature. processVersion and params are optional and are
            // forwarded even when null.
            taskId = (String) DispatchServiceHelper
                    .invokeBizService("rpac", RPACP, RPASERVICE,
                            "addTask", new Object[]{procCode, robotId, processVersion,params});
            logger.info("api——新增流程任务成功!");
        } catch (Exception ex) {
            logger.error("api——新增流程任务失败：", ex);
            return CustomApiResult
                    .fail("-1", ResManager.loadKDString("新增任务失败!", "RpacApiController_3", SYSTEMTYPE));
        }
        return CustomApiResult.success(taskId);
    }

    // api获取任务运行日志url
    @ApiPostMapping("/getTaskLogUrl")
    public CustomApiResult<Object> getTaskLogUrlService(@Valid @ApiParam(required = true, value = "任务id") String taskId) {
        if (!validApiPermission())
            return CustomApiResult
                    .fail("-3",
                            ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "RpacApiController_9", SYSTEMTYPE));
        String logurl;
        try {
            logger.info("api——获取任务运行日志url...");
            logurl = (String) DispatchServiceHelper
                    .invokeBizService("rpac", RPACP, RPASERVICE,
                            "getTaskLogUrl", new Object[]{taskId});
            logger.info("api——获取任务运行日志url成功!");
            // Relative log paths are made absolute with the current client context path. For
            // example, a returned "/log/7" becomes that context path followed by "/log/7". Values
            // already starting with "http" are kept unchanged. This runs inside the try, so any
            // exception here is also turned into the "-1" response.
            if (!logurl.startsWith("http"))
                logurl = RequestContext.get().getClientFullContextPath() + logurl;
        } catch (Exception ex) {
            logger.error("api——获取任务运行日志url失败：", ex);
            return CustomApiResult
                    .fail("-1", ResManager.loadKDString("获取任务运行日志url失败!", "RpacApiController_4", SYSTEMTYPE));
        }
        return CustomApiResult
                .success(logurl);
    }

    // 根据任务id查询任务信息
    @ApiPostMapping("/getTaskInfo")
    public CustomApiResult<Object> getTaskInfoService(@Valid @ApiParam(required = true, value = "任务id") String taskId) {
        if (!validApiPermission())
            return CustomApiResult
                    .fail("-3",
                            ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "RpacApiController_9", SYSTEMTYPE));
        Map<String, Object> response;
        try {
            logger.info("api——获取任务信息...");
            // The task info map is returned to the caller as is, with no filtering of its keys.
            response = (Map<String, Object>) DispatchServiceHelper
                    .invokeBizService("rpac", RPACP, RPASERVICE,
                            "getTaskInfo", new Object[]{taskId});
            logger.info("api——获取任务信息成功!");
        } catch (Exception ex) {
            logger.error("api——获取任务信息失败：", ex);
            return CustomApiResult
                    .fail("-1", ResManager.loadKDString("获取任务信息失败!", "RpacApiController_5", SYSTEMTYPE));
        }
        return CustomApiResult.success(response);
    }

    // 根据流程编号和版本号获取流程参数
    @ApiPostMapping("/getProcessParams")
    public CustomApiResult<Object> getProcessParamsService(@Valid @ApiParam(required = true, value = "流程编号") String procCode,
                                                           @ApiParam(value = "流程版本号") String procVer) {
        if (!validApiPermission())
            return CustomApiResult
                    .fail("-3",
                            ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "RpacApiController_9", SYSTEMTYPE));
        List<Map<String, String>> mapList;
        try {
            logger.info("api——获取流程参数...");
            // The dispatched method name "getProcessParms" must match the service's method name
            // exactly. procVer is optional and is forwarded even when null.
            mapList = (List<Map<String, String>>) DispatchServiceHelper
                    .invokeBizService("rpac", RPACP, RPASERVICE,
                            "getProcessParms", new Object[]{procCode, procVer});
            logger.info("api——获取流程参数成功!");
        } catch (Exception ex) {
            logger.error("api——获取流程参数失败：", ex);
            return CustomApiResult
                    .fail("-1", ResManager.loadKDString("获取流程参数失败!", "RpacApiController_6", SYSTEMTYPE));
        }
        return CustomApiResult
                .success(mapList);
    }

    // 对字符串加密
    @ApiPostMapping("/encryptStr")
    public CustomApiResult<Object> encryptStrService(@Valid @ApiParam(required = true, value = "待加密字符串") String str) {
        if (!validApiPermission())
            return CustomApiResult
                    .fail("-3",
                            ResManager.loadKDString("该用户没有使用RPA接口的权限，请联系系统管理员", "RpacApiController_9", SYSTEMTYPE));
        String encryptedStr;
        try {
            logger.info("api——字符串加密...");
            // The encryption itself happens in the remote service's passwordEncrypt; this endpoint
            // only relays the input string and the result.
            encryptedStr = (String) DispatchServiceHelper
                    .invokeBizService("rpac", RPACP, RPASERVICE,
                            "passwordEncrypt", new Object[]{str});
            logger.info("api——字符串加密成功!");
        } catch (Exception ex) {
            logger.error("api——字符串加密：", ex);
            return CustomApiResult
                    .fail("-1", ResManager.loadKDString("字符串加密失败!", "RpacApiController_7", SYSTEMTYPE));
        }
        return CustomApiResult.success(encryptedStr);
    }

    /**
     * Returns the id as a string, or null when no user matches. Which column is searched depends
     * on the shape of the input.
     */
    private String queryUserIdByAccount(String account) {
        ORM orm = ORM.create();
        logger.info("查询账户的userid：-----：" + account);
        QFilter[] qFilters;
        // Input that ValidationUtils treats as a phone number is matched against the phone field.
        // Anything else is matched against the username field, so a username that looks like a
        // phone number is never looked up as a username.
        if (ValidationUtils.isPhone(account))
            qFilters = new QFilter[]{new QFilter("phone", "=", account)};
        else
            qFilters = new QFilter[]{new QFilter("username", "=", account)};
        // Only the id field is selected. queryOne yields null when no row matches, which drives
        // the null return below.
        DynamicObject user = orm.queryOne("bos_user", "id", qFilters);
        if (user != null) {
            logger.info("账户的userid：-----：" + user.get("id").toString());
            return user.get("id").toString();
        }
        return null;
    }

    // 校验RPA接口权限
    private boolean validApiPermission() {
        try {
            // The check uses the user of the current request context, not the account passed to
            // any endpoint, so the permission belongs to the API caller.
            long userId = RequestContext.get().getCurrUserId();
            // Super users pass without the role check. Everyone else needs the role that
            // UserHelper.isUserHaveRole tests.
            return PermissionServiceHelper.isSuperUser(userId) || UserHelper.isUserHaveRole(userId);
        } catch (Exception ex) {
            logger.error("校验RPA角色权限失败：", ex);
        }
        // Any exception during the check is logged and treated as no permission, so endpoints
        // answer "-3" rather than failing open.
        return false;
    }

}
