package com.brivovia.gateway;

import com.brivovia.apmsdk.common.security.RSASignature;
import com.brivovia.apmsdk.common.utils.FileUtil;
import com.brivovia.apmsdk.common.utils.VersionUtil;
import com.brivovia.apmsdk.common.webtools.HttpSecurityUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Stand-in for the payment gateway (the SDK maker's server): answers the upgrade check with one
 * package of its own, signing with its key pair and checking requests with the app's public key
 * (both in stubs/keys.properties), and serves that package.
 * Usage: GatewayServer PORT PACKAGE_ZIP VERSION UPDATE_TYPE(0 optional, 1 forced)
 */
public class GatewayServer {
    public static final String KEYS_FILE = "stubs/keys.properties";
    private static final String SERVICE = "com.9game.update.check";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2], Integer.parseInt(args[3]));
        System.out.println("gateway on http://127.0.0.1:" + server.getAddress().getPort() + "/sdk/api.htm");
    }

    public static Properties keys() throws IOException {
        Properties keys = new Properties();
        try (FileReader reader = new FileReader(KEYS_FILE)) {
            keys.load(reader);
        }
        return keys;
    }

    /** Starts on 127.0.0.1; the package's md5 and size are taken now, its bytes at each download. */
    public static HttpServer start(int port, File zip, String version, int updateType) throws IOException {
        Properties keys = keys();
        String md5 = FileUtil.fileToMD5(zip.getPath());
        long size = zip.length();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String downUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/sdk/package.zip";
        server.createContext("/sdk/package.zip", exchange -> send(exchange, Files.readAllBytes(zip.toPath())));
        server.createContext("/sdk/api.htm", exchange -> {
            try {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
                JSONObject answer;
                if (!RSASignature.verify(HttpSecurityUtil.getSignData(form, null, true), form.get("sign"),
                        keys.getProperty("app.public"))) {
                    answer = fail(4001, "sign error");
                } else if (!SERVICE.equals(form.get("service"))) {
                    answer = fail(4002, "unknown service");
                } else {
                    int cmp = VersionUtil.versionCompare(version,
                            new JSONObject(form.get("req_data")).getString("sdk_ver"));
                    JSONObject data = new JSONObject().put("check_result", cmp > 0 ? 1 : cmp == 0 ? 0 : 2);
                    if (cmp != 0) {
                        data.put("ver", version).put("update_type", updateType).put("down_url", downUrl)
                                .put("down_size", size).put("down_md5", md5);
                    }
                    Map<String, String> rsp = new HashMap<>();
                    rsp.put("status", "ok");
                    rsp.put("secure_mode", HttpSecurityUtil.SECURE_MODE_RSA);
                    rsp.put("rsp_data", data.toString());
                    answer = new JSONObject(rsp).put("sign", RSASignature.sign(
                            HttpSecurityUtil.getSignData(rsp, null, true), keys.getProperty("gateway.private")));
                }
                send(exchange, answer.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static JSONObject fail(int code, String msg) throws org.json.JSONException {
        return new JSONObject().put("status", "fail").put("error_code", code).put("error_msg", msg);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
