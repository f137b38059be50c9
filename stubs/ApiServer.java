/*
 * Stand-in for the app's server, which can't be had here: a small working replacement for the one
 * call this code makes, the form POST /bindDevice. It signs the other fields by the app's rule (MD5,
 * lower-case hex, of the entries sorted by key and joined as key=value with &), and when that matches
 * the token it records phone -> cid and answers {"code":0}; otherwise it answers {"code":1}.
 * Run: java stubs/ApiServer.java [port]   (8080 by default, on this machine's loopback address)
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Map<String, String> bindings = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/bindDevice", exchange -> {
            Map<String, String> form = new TreeMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
            String token = form.remove("token");
            int code = 1;
            if (md5(form).equals(token)) {
                bindings.put(form.get("phone"), form.get("cid"));
                System.out.println("bound " + form.get("phone") + " -> " + form.get("cid") + "; bindings " + bindings);
                code = 0;
            } else {
                System.out.println("token does not match " + form);
            }
            byte[] reply = ("{\"code\":" + code + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("ApiServer listening on http://localhost:" + port);
    }

    private static String md5(Map<String, String> sorted) {
        StringJoiner text = new StringJoiner("&");
        sorted.forEach((key, value) -> text.add(key + "=" + value));
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
