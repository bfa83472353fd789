/* Stand-in of the host platform's EntityMetadataCache, not the real one: an entity's properties are
 * the keys of its rows in stubs/data.json, a key holding a JSON array being an attachment field. */
package kd.bos.entity;

import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.FieldProp;
import stub.ApiHost;

public class EntityMetadataCache {

    /** null for an unknown entity */
    public static MainEntityType getDataEntityType(String number) {
        JsonNode entity = ApiHost.data.path("entities").path(number);
        if (entity.isMissingNode())
            return null;
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (JsonNode row : entity.path("rows"))
            for (Map.Entry<String, JsonNode> field : row.properties())
                if (!properties.containsKey(field.getKey()))
                    properties.add(field.getValue().isArray() ? new AttachmentProp(field.getKey()) : new FieldProp(field.getKey()));
        return new MainEntityType(entity.path("app").asText(), properties);
    }
}
