/*
 * Stand-in of the RPA server, not the real one, which runs processes on robot machines. It answers
 * the seven calls that RpacApiController dispatches from the "rpa" part of stubs/data.json and
 * from the tasks added since start, which it only records: no robot runs them.
 */
package stub;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.exception.KDException;

public class RpaService {

    private final JsonNode rpa;
    private final Map<String, Map<String, Object>> tasks = new ConcurrentHashMap<>();
    private final AtomicLong lastTaskId = new AtomicLong();

    public RpaService(JsonNode rpa) {
        this.rpa = rpa;
    }

    private static boolean holds(JsonNode list, String value) {
        for (JsonNode item : list)
            if (item.asText().equals(value))
                return true;
        return false;
    }

    private static Map<String, Object> map(JsonNode node) {
        return ApiHost.JSON.convertValue(node, new TypeReference<Map<String, Object>>() {});
    }

    private Stream<JsonNode> processes() {
        return StreamSupport.stream(rpa.path("processes").spliterator(), false);
    }

    /** that version of the process, the highest when none is given */
    private JsonNode process(String code, String version) {
        Stream<JsonNode> versions = processes().filter(process -> process.path("code").asText().equals(code));
        Optional<JsonNode> found = version == null || version.isEmpty()
                ? versions.max(Comparator.comparingDouble(process -> process.path("version").asDouble()))
                : versions.filter(process -> process.path("version").asText().equals(version)).findFirst();
        return found.orElseThrow(() -> new KDException("流程不存在：" + code + " " + version));
    }

    private Map<String, Object> task(String taskId) {
        Map<String, Object> task = tasks.get(taskId);
        if (task == null)
            throw new KDException("任务不存在：" + taskId);
        return task;
    }

    public List<Map<String, Object>> getProcessList(String userId, String procLabel) {
        if (!holds(rpa.path("users"), userId))
            throw new KDException("用户不存在");
        List<Map<String, Object>> list = new ArrayList<>();
        processes().filter(process -> holds(process.path("users"), userId)
                        && (procLabel == null || procLabel.isEmpty() || process.path("label").asText().equals(procLabel)))
                .forEach(process -> list.add(map(((ObjectNode) process.deepCopy()).retain("id", "code", "name", "label", "version"))));
        return list;
    }

    public List<Map<String, Object>> getRobotList(String processId) {
        JsonNode process = processes().filter(candidate -> candidate.path("id").asText().equals(processId)).findFirst()
                .orElseThrow(() -> new KDException("流程不存在：" + processId));
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonNode robot : rpa.path("robots"))
            if (holds(process.path("robots"), robot.path("id").asText()))
                list.add(map(robot));
        return list;
    }

    public List<Map<String, String>> getProcessParms(String procCode, String procVer) {
        return ApiHost.JSON.convertValue(process(procCode, procVer).path("params"), new TypeReference<List<Map<String, String>>>() {});
    }

    /** records a waiting task and answers its id */
    public String addTask(String procCode, String robotId, String processVersion, List<Map<String, String>> params) {
        JsonNode process = process(procCode, processVersion);
        if (!holds(process.path("robots"), robotId))
            throw new KDException("机器人不可用：" + robotId);
        String id = String.valueOf(lastTaskId.incrementAndGet());
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("id", id);
        task.put("code", procCode);
        task.put("robot", robotId);
        task.put("version", process.path("version").asText());
        task.put("params", params);
        task.put("status", "waiting");
        tasks.put(id, task);
        return id;
    }

    public Map<String, Object> getTaskInfo(String taskId) {
        return task(taskId);
    }

    /** relative, as the server answers it */
    public String getTaskLogUrl(String taskId) {
        return "/rpa/task/log/" + task(taskId).get("id");
    }

    /** Base64 of AES with the key of the data file */
    public String passwordEncrypt(String str) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rpa.path("key").asText().getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(str.getBytes(StandardCharsets.UTF_8)));
    }
}
