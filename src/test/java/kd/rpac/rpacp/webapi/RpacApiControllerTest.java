/*
 * Tests the RPA endpoints end to end by posting JSON bodies to the hosted server, which answers
 * from the sample data through the registered RPA service, and checking the returned data or error
 * code. User 2, who holds the role, and user 1, a super user, are served; user 3 is denied with -3
 * on every path. One test chains calls and passes the task id answered by addTask to getTaskInfo
 * and getTaskLogUrl.
 */
package kd.rpac.rpacp.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import stub.ApiHost;

/** User 1 is a super user, 2 holds the RPA interface role, 3 has neither; the RPA server knows 1 and 2. */
class RpacApiControllerTest extends HostedApiTest {

    /**
     * Appends each item's id followed by a space, and trim then drops the trailing one, giving for
     * example "p1 p2 p3".
     */
    static String ids(JsonNode list) {
        StringBuilder ids = new StringBuilder();
        list.forEach(item -> ids.append(item.get("id").asText()).append(' '));
        return ids.toString().trim();
    }

    @Test
    void getProcessListByUsernameOrPhoneAndLabel() throws Exception {
        // The user may be given as a user name or, as in the next call, as an 11-digit mobile
        // number; the third call narrows alice's processes to the label 人事, which leaves only p3.
        assertEquals("p1 p2 p3", ids(post(2, "/basic/getProcessList", "{\"user\":\"alice\"}").get("data")));
        assertEquals("p1 p2", ids(post(1, "/basic/getProcessList", "{\"user\":\"13800000002\"}").get("data")));
        assertEquals("p3", ids(post(2, "/basic/getProcessList", "{\"user\":\"alice\",\"procLabel\":\"人事\"}").get("data")));
    }

    @Test
    void getRobotListAnswersTheProcessRobots() throws Exception {
        assertEquals("r1 r2", ids(post(2, "/basic/getRobotList", "{\"processId\":\"p2\"}").get("data")));
    }

    @Test
    void getProcessParamsOfGivenOrHighestVersion() throws Exception {
        // With procVer 1 the first parameter's value is read; without procVer the highest version
        // is chosen, and its parameter list is expected to hold two entries.
        assertEquals("2026-11", post(2, "/basic/getProcessParams", "{\"procCode\":\"invoice_check\",\"procVer\":\"1\"}").at("/data/0/value").asText());
        assertEquals(2, post(2, "/basic/getProcessParams", "{\"procCode\":\"invoice_check\"}").get("data").size());
    }

    @Test
    void addTaskThenGetTaskInfoAndLogUrl() throws Exception {
        // Tasks are numbered in the order they are added, so the id depends on earlier calls and
        // is only passed on, never assumed.
        String taskId = post(2, "/basic/addTask", "{\"procCode\":\"invoice_check\",\"robotId\":\"r2\",\"params\":[{\"name\":\"month\",\"value\":\"2026-10\"}]}")
                .get("data").asText();
        JsonNode task = post(2, "/basic/getTaskInfo", "{\"taskId\":\"" + taskId + "\"}").get("data");
        assertEquals("r2", task.get("robot").asText());
        // No version was posted, so the task is expected to record invoice_check's highest
        // version, 2.
        assertEquals("2", task.get("version").asText());
        assertEquals("2026-10", task.at("/params/0/value").asText());
        String logUrl = post(2, "/basic/getTaskLogUrl", "{\"taskId\":\"" + taskId + "\"}").get("data").asText();
        // The RPA server answers a relative log path, so the result is expected to be prefixed
        // with the request's base URL and to end with the task id.
        assertTrue(logUrl.startsWith(base() + "/") && logUrl.endsWith(taskId), logUrl);
    }

    @Test
    void encryptStrDecryptsWithTheDataFileKey() throws Exception {
        String encrypted = post(1, "/basic/encryptStr", "{\"str\":\"口令123\"}").get("data").asText();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Uses the same AES/ECB/PKCS5Padding setup, with the UTF-8 bytes of /rpa/key from the
        // loaded data as the key, so the round trip must give back the non-ASCII text unchanged.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ApiHost.data.at("/rpa/key").asText().getBytes(StandardCharsets.UTF_8), "AES"));
        assertEquals("口令123", new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8));
    }

    @Test
    void userWithoutRoleOrSuperUserIsDeniedEveryJob() throws Exception {
        // One body carries every parameter that any of the seven paths needs, so no call fails a
        // required-parameter check and only the permission check can reject it.
        for (String path : new String[]{"getProcessList", "getRobotList", "addTask", "getTaskLogUrl", "getTaskInfo", "getProcessParams", "encryptStr"})
            assertEquals("-3", post(3, "/basic/" + path, "{\"user\":\"alice\",\"processId\":\"p1\",\"procCode\":\"invoice_check\",\"robotId\":\"r1\","
                    + "\"taskId\":\"1\",\"str\":\"x\"}").get("errorCode").asText(), path);
    }

    @Test
    void unknownAccountsAndServiceFailures() throws Exception {
        // An unknown user name is answered with -1 and the message 用户不存在.
        JsonNode unknown = post(2, "/basic/getProcessList", "{\"user\":\"nobody\"}");
        assertEquals("-1", unknown.get("errorCode").asText());
        assertEquals("用户不存在", unknown.get("message").asText());
        // carol is a bos_user that the RPA server does not know
        JsonNode unknownToRpa = post(2, "/basic/getProcessList", "{\"user\":\"carol\"}");
        // A user whom the RPA server doesn't know is not an error: status is true and the list is
        // empty.
        assertTrue(unknownToRpa.get("status").asBoolean());
        assertEquals(0, unknownToRpa.get("data").size());
        // No task 999 has been recorded by these few calls, so getTaskInfo fails with -1.
        assertEquals("-1", post(2, "/basic/getTaskInfo", "{\"taskId\":\"999\"}").get("errorCode").asText());
    }
}
