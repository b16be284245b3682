/*
 * Stand-in for WeChat's sign-in token endpoint (a sign-in server, not rebuilt): a small HTTP server
 * on this machine that answers the token request with a JSON reply built from it, the openid
 * derived from the code. start() points the app's token URL at it (system property
 * gzapp.wxTokenUrl).
 */
package cn.wellalin.gzapp.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WeChatTokenServer {
    public static final String TOKEN_URL = "gzapp.wxTokenUrl";
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sns/oauth2/access_token", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String code = query.get("code");
            String body;
            if (code == null || code.isEmpty() || query.get("appid") == null
                    || !"authorization_code".equals(query.get("grant_type"))) {
                body = "{\"errcode\":40029,\"errmsg\":\"invalid code\"}";
            } else {
                body = "{\"access_token\":\"access-" + code + "\",\"expires_in\":7200,\"refresh_token\":\"refresh-"
                        + code + "\",\"openid\":\"openid-" + code + "\",\"scope\":\"snsapi_userinfo\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(TOKEN_URL, "http://127.0.0.1:" + server.getAddress().getPort()
                + "/sns/oauth2/access_token");
    }
}
