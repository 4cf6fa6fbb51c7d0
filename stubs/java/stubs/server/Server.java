// Stands in for the SDK's four HTTPS servers (license, register, verify, collector .example:9090), on 127.0.0.1:9090.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    /** The SMS gateway's part: each code sent is appended as a line "phone code". */
    public static final File outbox = new File("target/sms-outbox.txt");
    static final Map<String, String> codes = new ConcurrentHashMap<>();
    static final Map<String, byte[]> lists = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 9090), 0);
        } catch (BindException e) {
            System.out.println("Server: 127.0.0.1:9090 is taken, presumably by this stand-in in another Robolectric sandbox");
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/lcservice/", Server::handle);
        // started from a daemon thread, so its dispatcher thread is a daemon too and never holds the JVM
        Thread t = new Thread(server::start);
        t.setDaemon(true);
        t.start();
        t.join();
    }

    /** The signature both natives make and the server checks: SHA-256 of the fields, one a line. */
    public static byte[] sign(String... fields) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(String.join("\n", fields).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    static void handle(HttpExchange x) {
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            boolean file = "application/octet-stream".equals(x.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> p = params(x.getRequestURI().getRawQuery());
            if (!file) {
                p.putAll(params(new String(body, StandardCharsets.UTF_8)));
            }
            String phone = text(p, "phone"), sms = text(p, "sms");
            boolean smsSigned = signed(p, text(p, "track_id"), phone, text(p, "loc"), p.getOrDefault("tuner", ""), sms, p.getOrDefault("time", ""));
            String md5 = p.getOrDefault("md5", "");
            JSONObject ok = new JSONObject().put("ErrCode", "0").put("ErrString", "OK");
            switch (x.getRequestURI().getPath().substring("/lcservice".length())) {
                case "/v1/register/fetchsms":
                    if (!smsSigned || !phone.matches("\\d{11}")) {
                        break;
                    }
                    String code = String.format("%06d", random.nextInt(1000000));
                    codes.put(phone, code);
                    Files.write(outbox.toPath(), (phone + " " + code + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    reply(x, 200, ok);
                    return;
                case "/v1/register/regphone":
                    if (smsSigned && sms.length() > 0 && sms.equals(codes.get(phone))) {
                        reply(x, 200, ok.put("Token", hex(sign(phone, sms))));
                        return;
                    }
                    break;
                case "/v1/customer/appinfo":
                    String app = text(p, "appId");
                    JSONArray info = new JSONArray();
                    for (String line : Files.readAllLines(Paths.get("stubs/appinfo.txt"))) {
                        String[] f = line.trim().split("\\s+");
                        if (f.length == 3 && f[0].equals(app)) {
                            info.put(new JSONObject().put("Ver", f[1]).put("Url", f[2]));
                        }
                    }
                    if (signed(p, text(p, "track"), app, text(p, "loc"), p.getOrDefault("time", "")) && info.length() > 0) {
                        reply(x, 200, ok.put("AppInfo", info));
                        return;
                    }
                    break;
                case "/v1/chinfo/chkfreq":
                    if (!md5.isEmpty()) {
                        reply(x, 200, ok.put("Upload", lists.containsKey(md5) ? "false" : "true"));
                        return;
                    }
                    break;
                case "/v1/chinfo/uplfreq":
                    byte[] list = file ? body : p.getOrDefault("freq", "").getBytes(StandardCharsets.UTF_8);
                    String zip = p.getOrDefault("md5_zip", "");
                    if (!md5.isEmpty() && (zip.isEmpty() || zip.equalsIgnoreCase(hex(MessageDigest.getInstance("MD5").digest(list))))) {
                        lists.put(md5, list);
                        reply(x, 200, ok);
                        return;
                    }
                    break;
                default:
                    // the licence host (/v1/keymgr/regdevice, /v1/keymgr/verifyreg) and anything unknown
            }
            reply(x, 403, new JSONObject().put("ErrCode", "403").put("ErrString", "Refused"));
        } catch (Exception e) {
            e.printStackTrace();
            x.close();
        }
    }

    /** "a=1&b=2" -> {a=1, b=2}; a value runs from the first '=' and loses its white space (wrapped Base64). */
    static Map<String, String> params(String s) {
        Map<String, String> p = new HashMap<>();
        for (String kv : s == null ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                p.put(kv.substring(0, i).trim(), kv.substring(i + 1).replaceAll("\\s", ""));
            }
        }
        return p;
    }

    /** The text of a URL-safe Base64 parameter, "" when absent. */
    static String text(Map<String, String> p, String key) {
        return new String(Base64.getUrlDecoder().decode(p.getOrDefault(key, "")), StandardCharsets.UTF_8);
    }

    static boolean signed(Map<String, String> p, String... fields) {
        return Arrays.equals(Base64.getUrlDecoder().decode(p.getOrDefault("sig", "")), sign(fields));
    }

    static void reply(HttpExchange x, int status, JSONObject json) throws Exception {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
