/* Stand-in of the host platform's BusinessDataServiceHelper, not the real one: loads the rows of
 * stubs/data.json. */
package kd.bos.servicehelper;

import java.util.Arrays;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import stub.ApiHost;

public class BusinessDataServiceHelper {

    /** the first row that passes every filter, or null */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        for (JsonNode row : ApiHost.data.path("entities").path(entity).path("rows"))
            if (Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                return new DynamicObject(row);
        return null;
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, "id", filters);
    }

    /** throws KDException when the entity or the row is unknown */
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject row = loadSingle(entity, new QFilter[]{new QFilter("id", "=", pk)});
        if (row == null)
            throw new KDException("数据不存在：" + entity + " " + pk);
        return row;
    }
}
