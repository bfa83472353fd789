package kd.rpac.rpacp.webapi;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import stub.ApiHost;

/** Serves both controllers through ApiHost on a free port, with the sample data. */
abstract class HostedApiTest {

    static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        server = ApiHost.start("stubs/data.json", 0);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** POSTs the JSON body as the given bos_user and answers the result's JSON. */
    static JsonNode post(long userId, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(base() + path)).header("X-User-Id", String.valueOf(userId))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return ApiHost.JSON.readTree(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }
}
