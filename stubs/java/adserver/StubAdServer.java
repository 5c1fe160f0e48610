/*
 * Stand-in for the ad server (see README): a small HTTP server on this machine, at the address
 * of Constants.SERVER_URL. It answers each endpoint from the JSON file of the same name in
 * stubs/data ("settings/save" reads settings_save.json, "{server}" in it becomes the server's
 * address), with {"error":false} where there is none, serves the .png files there, and records
 * every request so that runs and tests can read what the app reported.
 */
package adserver;

import com.solteto.plugincallplusme.common.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubAdServer implements HttpHandler {

    /** One request as the server received it. */
    public static class Received {
        public final String method;
        public final String endpoint;
        public final String query;
        public final String body;

        Received(String method, String endpoint, String query, String body) {
            this.method = method;
            this.endpoint = endpoint;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + endpoint + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final HttpServer mServer;
    private final String mBasePath;
    private final File mDataDir;
    private final Map<String, String> mAnswers = new ConcurrentHashMap<>();
    private final List<Received> mReceived = new CopyOnWriteArrayList<>();

    public StubAdServer(File dataDir) throws IOException {
        URI base = URI.create(Constants.SERVER_URL);
        mBasePath = base.getPath();
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    /** Answers the endpoint with this JSON instead of its data file. */
    public void answer(String endpoint, String json) {
        mAnswers.put(endpoint, json);
    }

    /** The address of an endpoint of this server. */
    public String url(String endpoint) {
        return Constants.SERVER_URL + endpoint;
    }

    public List<Received> received() {
        return new ArrayList<>(mReceived);
    }

    public List<Received> received(String endpoint) {
        List<Received> list = new ArrayList<>();
        for (Received received : mReceived) {
            if (received.endpoint.equals(endpoint)) {
                list.add(received);
            }
        }
        return list;
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(mBasePath.length());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        mReceived.add(new Received(exchange.getRequestMethod(), endpoint, exchange.getRequestURI().getRawQuery(), body));

        byte[] answer;
        String type = "application/json";
        File image = new File(mDataDir, endpoint);
        if (endpoint.endsWith(".png") && image.isFile()) {
            answer = Files.readAllBytes(image.toPath());
            type = "image/png";
        } else {
            String json = mAnswers.get(endpoint);
            File file = new File(mDataDir, endpoint.replace('/', '_') + ".json");
            if (json == null) {
                json = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{\"error\":false}";
            }
            answer = json.replace("{server}", Constants.SERVER_URL).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
