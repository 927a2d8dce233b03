/*
 * Stand-in for the SDK's sign-in and billing back end, which can't be had here: an HTTP server on
 * 127.0.0.1 at a free port. It decodes the Base64 JSON posts, checks their md5Sign with the sign
 * key, keeps each post, and answers sdk/init (itself as the backup domain), role/upload and
 * pay/queryOrder, where every order is unpaid. GETs are served from a folder.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackEnd {
    /** Every post received, its path under "path". */
    public final List<JSONObject> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final File folder;
    private final String signKey;

    public BackEnd(File folder, String signKey) throws IOException {
        this.folder = folder;
        this.signKey = signKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The reply to a post whose signature holds. */
    protected JSONObject answer(String path, JSONObject request) throws Exception {
        JSONObject reply = new JSONObject().put("code", 200);
        switch (path) {
            case "sdk/init":
                return reply.put("data", new JSONObject()
                        .put("bakUrl", new JSONArray().put(url())).put("s3Url", url() + "domain.html"));
            case "role/upload":
                return reply;
            case "pay/queryOrder":
                return reply.put("data", new JSONObject().put("payStatus", 0));
            default:
                return new JSONObject().put("code", 404).put("msg", "no such api: " + path);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        byte[] body;
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                File file = new File(folder, path);
                status = file.isFile() ? 200 : 404;
                body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            } else {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8));
                posts.add(new JSONObject(request.toString()).put("path", path));
                JSONObject reply = sign(request).equals(request.optString("md5Sign"))
                        ? answer(path, request)
                        : new JSONObject().put("code", 401).put("msg", "bad md5Sign");
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The values of every field but md5Sign in key order, trimmed, then the key; MD5 in hex. */
    private String sign(JSONObject request) throws Exception {
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = request.keys(); it.hasNext(); ) {
            String name = it.next();
            if (!name.equals("md5Sign")) names.add(name);
        }
        Collections.sort(names);
        StringBuilder values = new StringBuilder();
        for (String name : names) values.append(request.getString(name));
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest((values.toString().trim() + signKey).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
