/* Stand-in of the host platform's DynamicObject, not the real one: a row of stubs/data.json. */
package kd.bos.dataentity.entity;

import com.fasterxml.jackson.databind.JsonNode;

import stub.ApiHost;

public class DynamicObject {

    private final JsonNode row;

    public DynamicObject(JsonNode row) {
        this.row = row;
    }

    /** A JSON array answers a DynamicObjectCollection, a JSON object a DynamicObject. */
    public Object get(String name) {
        JsonNode value = row.get(name);
        if (value != null && value.isArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            value.forEach(item -> rows.add(new DynamicObject(item)));
            return rows;
        }
        return value != null && value.isObject() ? new DynamicObject(value) : ApiHost.JSON.convertValue(value, Object.class);
    }

    public Object getPkValue() {
        return get("id");
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }
}
