/*
 * Stand-in of the host platform's open-API gateway, not the real one. It loads stubs/data.json,
 * registers the RPA server's stand-in, and serves each @ApiPostMapping method of the two
 * controllers as POST <class mapping><method mapping>, binding the JSON body's fields to the
 * parameters by name. Header X-User-Id names the calling bos_user, in place of sign-in.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.rpac.rpacp.webapi.AnnexApiController;
import kd.rpac.rpacp.webapi.RpacApiController;

public class ApiHost {

    public static final ObjectMapper JSON = new ObjectMapper();

    /** the data file, held in memory */
    public static JsonNode data;

    /** arguments: data file (default stubs/data.json), port (default 8080) */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? args[0] : "stubs/data.json", args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("serving on port " + server.getAddress().getPort());
    }

    public static HttpServer start(String file, int port) throws IOException {
        data = JSON.readTree(new File(file));
        DispatchServiceHelper.register("rpac", "rpacp", "RpaService", new RpaService(data.path("rpa")));
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        for (Object controller : new Object[]{new RpacApiController(), new AnnexApiController()}) {
            String prefix = controller.getClass().getAnnotation(ApiMapping.class).value();
            for (Method method : controller.getClass().getMethods()) {
                ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
                if (mapping != null)
                    server.createContext(prefix + mapping.value(), exchange -> answer(exchange, controller, method));
            }
        }
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Object controller, Method method) throws IOException {
        Object result;
        try {
            result = call(exchange, controller, method);
        } catch (Exception e) {
            result = CustomApiResult.fail("500", e.toString());
        }
        byte[] body = JSON.writeValueAsBytes(result);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Object call(HttpExchange exchange, Object controller, Method method) throws Exception {
        JsonNode body = JSON.readTree(exchange.getRequestBody());
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            JsonNode value = body.get(parameters[i].getName());
            if (parameters[i].getAnnotation(ApiParam.class).required()
                    && (value == null || value.isNull() || value.isValueNode() && value.asText().isEmpty()))
                return CustomApiResult.fail("400", "缺少必填参数：" + parameters[i].getName());
            args[i] = JSON.convertValue(value, JSON.constructType(parameters[i].getParameterizedType()));
        }
        String user = exchange.getRequestHeaders().getFirst("X-User-Id");
        long userId = user == null ? 0 : Long.parseLong(user);
        DynamicObject userRow = BusinessDataServiceHelper.loadSingle("bos_user", "name", new QFilter[]{new QFilter("id", "=", userId)});
        RequestContext.set(new RequestContext(userId, userRow == null ? null : (String) userRow.get("name"),
                "http://" + exchange.getRequestHeaders().getFirst("Host")));
        return method.invoke(controller, args);
    }
}
