/*
 * Tests the attachment endpoints /basic/getPkId and /basic/getAnnexFileInfo end to end by posting
 * JSON bodies to the hosted server as users 1, 2 or 3 of the sample data. Each test reads either
 * data or errorCode from the returned result. Lookups that succeed run as user 3, who holds view
 * grants. The failure tests expect -1 for a code or pk with no row and -3 for access that is
 * denied.
 */
package kd.rpac.rpacp.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Users of stubs/data.json: 1 super user and admin, 2 admin without view grants, 3 viewer of rpac_expense and bd_material. */
class AnnexApiControllerTest extends HostedApiTest {

    @Test
    void getPkIdSearchesByNumberElseByBillno() throws Exception {
        // The primary key is read from data.id; the second lookup is expected to match
        // rpac_expense's BX001 through the billno fallback that the method name describes.
        assertEquals(102, post(3, "/basic/getPkId", "{\"entityNumber\":\"bd_material\",\"number\":\"M002\"}").at("/data/id").asInt());
        assertEquals(201, post(3, "/basic/getPkId", "{\"entityNumber\":\"rpac_expense\",\"number\":\"BX001\"}").at("/data/id").asInt());
    }

    @Test
    void getAnnexFileInfoListsFieldFilesWithFullUrlsBeforePanelFiles() throws Exception {
        JsonNode files = post(3, "/basic/getAnnexFileInfo", "{\"appId\":\"rpac\",\"entityNumber\":\"rpac_expense\",\"pkId\":\"201\"}").get("data");
        // Three files are expected in order: two from the row's attachment fields, then one from
        // the attachment panel.
        assertEquals(3, files.size());
        // A field file's relative path is joined to the request's base URL, so it must equal
        // base() plus the path, while the panel file at index 2 keeps its stored URL.
        assertEquals(base() + "/attachment/download/a.pdf", files.get(0).get("url").asText());
        // asText gives "1024" whether size comes back as a JSON string or as a number.
        assertEquals("1024", files.get(0).get("size").asText());
        assertEquals("a.pdf", files.get(0).get("filename").asText());
        assertEquals("attachments", files.get(1).get("key").asText());
        assertEquals("b.png", files.get(1).get("filename").asText());
        assertEquals("http://files.example/c.docx", files.get(2).get("url").asText());
        assertEquals("attachmentpanel", files.get(2).get("key").asText());
    }

    @Test
    void unknownCodeOrPkFails() throws Exception {
        // User 1 is a super user, so these failures come only from the missing code M999 and pk
        // 299, reported as -1.
        assertEquals("-1", post(1, "/basic/getPkId", "{\"entityNumber\":\"bd_material\",\"number\":\"M999\"}").get("errorCode").asText());
        assertEquals("-1", post(1, "/basic/getAnnexFileInfo", "{\"appId\":\"rpac\",\"entityNumber\":\"rpac_expense\",\"pkId\":\"299\"}")
                .get("errorCode").asText());
    }

    @Test
    void unknownEntityOrMissingViewPermissionIsDenied() throws Exception {
        // -3 covers an entity absent from the metadata as well as, for user 2, an admin with no
        // view grant on bd_material.
        assertEquals("-3", post(1, "/basic/getPkId", "{\"entityNumber\":\"no_such_entity\",\"number\":\"M001\"}").get("errorCode").asText());
        assertEquals("-3", post(2, "/basic/getPkId", "{\"entityNumber\":\"bd_material\",\"number\":\"M001\"}").get("errorCode").asText());
        // user 3 may view rpac_expense in its own app rpac, not in the app bd given here
        JsonNode denied = post(3, "/basic/getAnnexFileInfo", "{\"appId\":\"bd\",\"entityNumber\":\"rpac_expense\",\"pkId\":\"201\"}");
        // A view grant counts only for the app named in the request, so the same user and entity
        // are denied here, and the message is checked for the user's name.
        assertEquals("-3", denied.get("errorCode").asText());
        assertTrue(denied.get("message").asText().contains("Carol"));
    }
}
