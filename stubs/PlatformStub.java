// Stand-in for the game platform's config service, a server that can't be had here: a plain JDK
// HTTP server on this machine that answers the app's config request from games.properties,
// over HTTPS with platform.p12's key for localhost.
// Run from the project's top: java stubs/PlatformStub.java [port]  (default 18080, config.json's)
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

public class PlatformStub {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Properties games = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of("stubs/games.properties"))) {
            games.load(in);
        }
        System.setProperty("javax.net.ssl.keyStore", "stubs/platform.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "platform");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/Ts_pingtai/app_pkg/app_config.asp", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            String game = "cfg".equals(query.get("action")) ? games.getProperty(query.getOrDefault("gid", "")) : null;
            String answer = game != null ? game : "{\"code\":404,\"error\":\"no config for this request\"}";
            System.out.println(exchange.getRequestURI() + " -> " + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("platform stand-in listening on localhost:" + port);
    }
}
