/* Stand-in of the host platform's AttachmentServiceHelper, not the real one: the attachment panels
 * of stubs/data.json. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import stub.ApiHost;

public class AttachmentServiceHelper {

    private static JsonNode panels(String entity, Object pk) {
        return ApiHost.data.path("attachments").path(entity).path(String.valueOf(pk));
    }

    /** panel key -> the panel's files as JSON */
    public static Map<String, String> getAttachmentsForApi(String entity, Object pk) {
        Map<String, String> panels = new LinkedHashMap<>();
        panels(entity, pk).properties().forEach(panel -> panels.put(panel.getKey(), panel.getValue().toString()));
        return panels;
    }

    /** the panel's files, each with url, size and name; empty when none */
    public static List<Map<String, Object>> getAttachments(String entity, Object pk, String key) {
        JsonNode files = panels(entity, pk).path(key);
        return files.isArray() ? ApiHost.JSON.convertValue(files, new TypeReference<List<Map<String, Object>>>() {}) : List.of();
    }
}
