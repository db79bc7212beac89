/*
 * Stand-in for the DeployPlus server, which can't be had: a small server on the JDK's HttpServer for
 * this machine. It serves the update check, the APK download and the posted offline calls.
 *
 * Run: java stubs/server/stub/deployplus/DeployPlusServer.java [port] [builds folder]
 * The builds folder holds APK files named <package>-<build number>.apk.
 */
package stub.deployplus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeployPlusServer {

    /**
     * Starts the server on localhost.
     *
     * @param port   the port
     * @param builds the folder of builds
     * @param posted receives each body posted to registerOfflineCalls
     */
    public static HttpServer start(int port, final File builds, final List<String> posted) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/update")) {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                File newest = newestBuild(builds, query.get("app"), Integer.parseInt(query.getOrDefault("currentbuild", "0")));
                if (newest == null) {
                    send(exchange, 200, "application/json", "{\"code\":200,\"status\":false}".getBytes(StandardCharsets.UTF_8));
                } else {
                    String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/builds/" + newest.getName();
                    send(exchange, 200, "application/json",
                            ("{\"code\":200,\"status\":true,\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/builds/") && new File(builds, path.substring(8)).isFile()) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(new File(builds, path.substring(8)).toPath()));
            } else if (path.equals("/registerOfflineCalls") && exchange.getRequestMethod().equals("POST")) {
                synchronized (posted) {
                    posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                }
                send(exchange, 200, "application/json", "{\"code\":200}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    /** The build of the app with the highest number above the current one, or null */
    private static File newestBuild(File builds, String app, int currentBuild) {
        File newest = null;
        int newestBuild = currentBuild;
        File[] files = builds.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (app != null && name.startsWith(app + "-") && name.endsWith(".apk")) {
                try {
                    int build = Integer.parseInt(name.substring(app.length() + 1, name.length() - 4));
                    if (build > newestBuild) {
                        newest = file;
                        newestBuild = build;
                    }
                } catch (NumberFormatException e) {
                    // not a build of this app
                }
            }
        }
        return newest;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File builds = new File(args.length > 1 ? args[1] : "builds");
        final List<String> posted = new ArrayList<>();
        start(port, builds, posted);
        System.out.println("DeployPlus stand-in on http://localhost:" + port + "/ serving " + builds.getAbsolutePath());
    }
}
