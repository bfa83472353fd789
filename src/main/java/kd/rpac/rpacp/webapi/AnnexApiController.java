/*
 * Exposes two POST endpoints that let an API caller turn a document's business code into its
 * primary key and then list the files attached to that record. Both endpoints first call
 * validApiPermission, which needs the entity metadata to exist and the current user to be a super
 * user or hold view permission in the entity's app. getAnnexFileInfo then loads the record, runs a
 * second app-level check for non-admin users, and gathers attachments from attachment-type fields
 * and from attachment panels into one list. Failures are logged and mapped to result codes: -3 for
 * denied permission, -4 for a permission-check error, -1 otherwise.
 */
package kd.rpac.rpacp.webapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;

/**
 * The /basic prefix combines with each method's mapping, so the endpoints are /basic/getPkId and
 * /basic/getAnnexFileInfo.
 */
@ApiController(value = "rpac", desc = "附件下载控制类")
@ApiMapping(value = "/basic")
public class AnnexApiController  {

    /** 后台打印的实例 */
    private static final Log logger = LogFactory.getLog(AnnexApiController.class);

    /**
     * 初始化
     * */
    public static final int INITIALIZATION = 4;



    /**
     * 获取pkId
     * */
    @ApiPostMapping(value = "/getPkId")
    public CustomApiResult<Object> getPkId(
            @Valid@ApiParam(required = true, value = "单据标识") String entityNumber,
            @Valid@ApiParam(required = true, value = "单据编码") String number) {

        // The outer catch handles failures outside the inner load, such as a metadata lookup
        // error, and answers -1 with its own message.
        try {
            // An unknown entity number also makes this false, so it is reported as -3 rather than
            // -1.
            if (!validApiPermission(entityNumber)) {
                return CustomApiResult.fail("-3", ResManager.loadKDString("该用户没有该单据的查看权限，请联系系统管理员",
                        "RpacApiController_10","rpac-rpacp-webapi",new Object[0]));
            }
            Map<String, Object> resultInfo = new HashMap<>();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            DataEntityPropertyCollection dataEntityProperties = mainEntityType.getProperties();
            // Entities with a number property are searched by it, otherwise by billno; if neither
            // exists the filter still uses number, e.g. an entity with only billno gets the filter
            // billno = the given code.
            String fieldName = "number";
            if(dataEntityProperties.containsKey("number")) {
                fieldName = "number";
            }else if(dataEntityProperties.containsKey("billno")){
                fieldName = "billno";
            }
            DynamicObject dynamicObject = null;
            // Any exception from the load or from reading the key is answered here with the
            // not-found message instead of reaching the outer catch.
            try {
                // 通过number获取pkId，一条基础资料的number编码是唯一的，所以此处使用单个获取
                dynamicObject = BusinessDataServiceHelper.loadSingle(entityNumber, new QFilter[]{new QFilter(fieldName, "=", number)});
                // The result holds a single entry, e.g. {"id": 12345}, which callers can pass as
                // pkId to getAnnexFileInfo.
                resultInfo.put("id", dynamicObject.getPkValue());
                return CustomApiResult.success(resultInfo);
            } catch (Exception e) {
                logger.error("api——表单不存在/数据不存在：", e);
                return CustomApiResult.fail("-1", ResManager.loadKDString("表单不存在/数据不存在",
                		"AnnexApiController_3","rpac-rpacp-webapi",new Object[0]));
            }
        }catch (Exception e) {
            logger.error("api——获取getPkId失败：", e);
            return CustomApiResult.fail("-1", ResManager.loadKDString("获取getPkId失败"
            		,"AnnexApiController_5","rpac-rpacp-webapi",new Object[0]));
        }
    }


    /**
     * 获取附件下载地址
     * */
    @ApiPostMapping(value = "/getAnnexFileInfo")
    public CustomApiResult<Object> getAnnexFileInfo(
            @Valid@ApiParam(required = true, value = "应用Id") String appId,
            @Valid@ApiParam(required = true, value = "单据标识") String entityNumber,
            @Valid@ApiParam(required = true, value = "单据内码id") String pkId) {
        if (!validApiPermission(entityNumber)) {
            return CustomApiResult.fail("-3", ResManager.loadKDString("该用户没有该单据的查看权限，请联系系统管理员",
            		"RpacApiController_10","rpac-rpacp-webapi",new Object[0]));
        }
        // 是否存在该表单/数据
		DynamicObject dynamicObject;
		// A failed load ends the call with -1 before the app-level permission check runs.
		try {
			// 通过pkId加载单据数据
			dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, entityNumber);
		} catch (Exception e) {
			logger.error("api——表单不存在/数据不存在：", e);
			return CustomApiResult.fail("-1",
					ResManager.loadKDString("表单不存在/数据不存在", "AnnexApiController_3","rpac-rpacp-webapi",new Object[0]));
		}
        // 当前用户是否有权限查看该单据的数据
        try {
            // Admin users skip this check; others are checked against the caller-supplied appId,
            // which may differ from the app id that validApiPermission reads from the metadata.
            if(!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
                Boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entityNumber, "47150e89000000ac");
                if(!hasPerm) {
                    // The localized pattern takes the user name, appId and entityNumber in
                    // positional slots 1 to 3.
                    String sMessage = String.format(ResManager.loadKDString("用户%1$s没有应用【%2$s】的表单【%3$s】的查看权限",
                    		"AnnexApiController_20","rpac-rpacp-webapi",new Object[0]),RequestContext.get().getUserName(), appId, entityNumber);
                    return CustomApiResult.fail("-3", sMessage);
                }
            }
        }catch (Exception e) {
            logger.error("api——权限校验异常：", e);
            // Unlike the other failures, this returns the raw exception message rather than
            // localized text.
            return CustomApiResult.fail("-4",e.getMessage());
        }
		try {
			// Every entry holds url, size, filename and key, whether it comes from an attachment
			// field or from a panel.
			List<Map<String,String>> resultInfo = new ArrayList<Map<String,String>>();
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
			DataEntityPropertyCollection dataEntityProperties = mainEntityType.getProperties();
			// Attachment fields are found by exact runtime class name, so a subclass of that
			// property class would not match.
			for(IDataEntityProperty e : dataEntityProperties) {
				// 获取附件类型字段，并且获取下载地址
				if(e.getClass().getName().equals("kd.bos.entity.property.AttachmentProp")) {
					// Each attachment field is reloaded on its own for this record's primary key,
					// costing one query per attachment field.
					DynamicObject file = BusinessDataServiceHelper.loadSingle(entityNumber,e.getName(), new QFilter[] { new QFilter("id", "=", dynamicObject.getPkValue()) });
					DynamicObjectCollection attachmentList = (DynamicObjectCollection) file.get(e.getName()); // 附件列表
					for(DynamicObject field : attachmentList) {
						Map<String,String> map = new HashMap<String,String>(4);
						// Each row points to the attachment object through fbasedataId; its stored
						// url is expanded to a full url, while panel urls below are returned as
						// given.
						DynamicObject fbasedataId = field.getDynamicObject("fbasedataId"); // 获取附件表中的数据
						// 返回url
						map.put("url", UrlService.getAttachmentFullUrl(fbasedataId.get("url").toString()));
						// 返回附件的尺寸大小
						map.put("size", fbasedataId.get("size").toString());
						// 返回附件的名称
						map.put("filename", fbasedataId.get("name").toString());
						// 返回附件字段标识
						map.put("key",e.getName());
						resultInfo.add(map);
					}
				}
			}
			
			// 获取普通附件
			List<String> attachKeyList = new ArrayList<>();
			// 查询附件面板信息，key是附件面板标识
			Map<String, String> attachmentMap = AttachmentServiceHelper.getAttachmentsForApi(entityNumber, pkId);
			// keyset就是附件面板唯一标识
			Set<String> attachmentPannelKeys= attachmentMap.keySet();
			// 将key放入集合中
			attachKeyList.addAll(attachmentPannelKeys);
			  // Only the keys of the panel map are used; each key triggers its own getAttachments
			  // query.
			  for (String tempAttaKey : attachKeyList) {
			   // 根据不同的附件面板标识查询附件
			   List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityNumber, pkId, tempAttaKey);
			   // 判断集合对象，attachments为空的对象直接过滤
			   if (attachments != null && !attachments.isEmpty()) {
			    // Null or empty panel lists are skipped, so a panel without files adds nothing.
			    for (Map<String, Object> e : attachments) {
					Map<String,String> map = new HashMap<String,String>(4);
					// 返回url
					map.put("url", e.get("url").toString());
					// 返回附件的尺寸大小
					map.put("size", e.get("size").toString());
					// 返回附件的名称
					map.put("filename", e.get("name").toString());
					// 返回附件面板标识
					map.put("key",tempAttaKey);
					resultInfo.add(map);
			    }
			   }
			  }

			// Field attachments come first in property order, then panel attachments; one field
			// with two files plus one panel with one file gives three entries, field files first.
			return CustomApiResult.success(resultInfo);
		} catch (Exception e) {
			// An exception anywhere in the collection discards the entries gathered so far and
			// returns only the error.
			logger.error("api——获取文件下载url异常：", e);
			return CustomApiResult.fail("-1", ResManager.loadKDString("获取文件下载url异常"
					,"AnnexApiController_4","rpac-rpacp-webapi",new Object[0]));
		}
    }

    /**
     * 校验API权限
     * @param entityNumber 单据标识
     * @return 当前用户是否有该单据的查看权限
     */
    private boolean validApiPermission(String entityNumber) {
        try{
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            if (mainEntityType == null)
                return false;
            long userId = RequestContext.get().getCurrUserId();
            // Super users short-circuit the check, so hasViewPermission is only called for other
            // users.
            boolean hasView = PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.hasViewPermission(userId,mainEntityType.getAppId(),entityNumber);
            return hasView;
        }catch (Exception ex){
            logger.error("校验单据权限失败：", ex);
            // Errors deny access instead of propagating, so callers see them as -3.
            return false;
        }
    }
}
