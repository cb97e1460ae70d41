/*
 * Stands in for the app's server, which can't be had here: `POST .../appserv/method` with the form
 * field request = {"id","method","params"} (verify/code/get, phone/register, phone/login), and
 * .../verify/code/get with phoneNum in the query or form that XHttpUrlUtils uses. HTTPS with a
 * self-signed certificate for localhost and 127.0.0.1 (localhost.p12 beside this file, password
 * changeit). Accounts and codes live in memory. No text message is sent: a new code goes into the
 * reply's msg and onto this program's output.
 */
package appserv;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {
    public static final String KEYSTORE = "stubs/appserv/localhost.p12";
    public static final char[] PASSWORD = "changeit".toCharArray();
    private static final String PATH = "/appserv/method";
    private static final String CODE_PATH = "/verify/code/get";

    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private HttpsServer server;

    public static void main(String[] args) throws Exception {
        int port = new AppServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("https://127.0.0.1:" + port + PATH);
    }

    /** Starts on the loopback address; port 0 takes a free one. Returns the port. */
    public int start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String rest = exchange.getRequestURI().getRawPath().substring(PATH.length());
        Map<String, String> fields = new HashMap<>();
        fields(exchange.getRequestURI().getRawQuery(), fields);
        fields(new String(readAll(exchange.getRequestBody()), "UTF-8"), fields);
        String reply;
        if (rest.equals(CODE_PATH)) {
            String[] result = newCode(fields.get("phoneNum"));
            JsonObject out = new JsonObject();
            out.addProperty("code", Integer.parseInt(result[0]));
            out.addProperty("msg", result[1]);
            reply = out.toString();
        } else if (fields.containsKey("request")) {
            JsonObject request = JsonParser.parseString(fields.get("request")).getAsJsonObject();
            String[] result = call(request.get("method").getAsString(), request.getAsJsonObject("params"));
            Map<String, Object> out = new HashMap<>();
            out.put("id", request.get("id").getAsString());
            Map<String, String> res = new HashMap<>();
            res.put("code", result[0]);
            res.put("msg", result[1]);
            out.put("result", res);
            reply = gson.toJson(out);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String[] call(String method, JsonObject params) {
        String phone = string(params, "phoneNum");
        switch (method) {
            case "verify/code/get":
                return newCode(phone);
            case "phone/register":
                String code = codes.get(phone == null ? "" : phone);
                if (code == null || !code.equals(string(params, "verifyCode"))) {
                    return new String[]{"400", "验证码错误"};
                }
                if (accounts.putIfAbsent(phone, string(params, "password")) != null) {
                    return new String[]{"400", "手机号已注册"};
                }
                codes.remove(phone);
                return new String[]{"200", "注册成功"};
            case "phone/login":
                String password = accounts.get(phone == null ? "" : phone);
                if (password == null || !password.equals(string(params, "password"))) {
                    return new String[]{"400", "手机号或密码错误"};
                }
                return new String[]{"200", "登录成功"};
            default:
                return new String[]{"404", "未知方法"};
        }
    }

    /** A new 6-digit code for the phone; code 500 without a valid phone number. */
    private String[] newCode(String phone) {
        if (phone == null || !phone.matches("^1[3-9]\\d{9}$")) {
            return new String[]{"500", "手机号格式不正确"};
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("verification code for " + phone + ": " + code);
        return new String[]{"200", "验证码：" + code};
    }

    private static String string(JsonObject object, String name) {
        JsonElement e = object == null ? null : object.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Form fields (a=1&b=2) or a JSON object's members; later ones replace earlier ones. */
    private static void fields(String text, Map<String, String> fields) throws IOException {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        if (text.trim().startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                fields.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
