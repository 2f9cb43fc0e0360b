// Stand-in for Alibaba Cloud, out of reach here: AuthorizeFileUpload and GenerateHumanAnimeStyle (HTTPS),
// the OSS upload (HTTP), at the hosts that stubs/hosts names; target/standin.p12, made here, is the trust
// store. No package draws anime portraits: the upload itself is served back.
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class AliyunStandIn {
    static final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        File store = new File("target/standin.p12");
        store.getParentFile().mkdir();
        if (!store.exists()) new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-keystore", store.getPath(), "-storepass",
            "standin", "-dname", "CN=standin", "-ext", "SAN=dns:openplatform.aliyuncs.com,dns:facebody.cn-shanghai.aliyuncs.com").start().waitFor();
        char[] password = "standin".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(store, password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", AliyunStandIn::rpc);
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", AliyunStandIn::oss);
        http.start();
    }

    static void rpc(HttpExchange ex) throws IOException {
        // Every other action is answered as GenerateHumanAnimeStyle, and no request signature is
        // checked, whereas Alibaba Cloud verifies signatures and rejects unknown actions.
        if ("AuthorizeFileUpload".equals(ex.getRequestHeaders().getFirst("x-acs-action"))) {
            reply(ex, 200, "{'AccessKeyId':'standin','Bucket':'standin','Endpoint':'oss-cn-shanghai.aliyuncs.com','ObjectKey':'"
                + UUID.randomUUID() + "','EncodedPolicy':'','Signature':'','UseAccelerate':false}");
            return;
        }
        String url = URLDecoder.decode(ex.getRequestURI().getRawQuery(), ISO_8859_1).replaceAll(".*ImageURL=([^&]*).*", "$1");
        String head = new String(objects.getOrDefault(url, new byte[0]), ISO_8859_1);
        // Judges the named upload by its first bytes alone; a URL never stored counts as no
        // picture.
        if (head.startsWith("\u0089PNG") || head.startsWith("\u00ff\u00d8\u00ff")) reply(ex, 200, "{'Data':{'ImageURL':'" + url + "'}}");
        else reply(ex, 400, "{'Code':'InvalidFile','Message':'not a picture'}");
    }

    static void oss(HttpExchange ex) throws IOException {
        String object = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("GET")) {
            byte[] picture = objects.getOrDefault(object, new byte[0]);
            reply(ex, picture.length > 0 ? 200 : 404, picture);
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        // Stores the form's file under its key without verifying the policy or signature fields,
        // which OSS checks on form uploads.
        objects.put(object + part(body, "key"), part(body, "file").getBytes(ISO_8859_1));
        reply(ex, 201, "<PostResponse/>");
    }

    // The value of the multipart form's field of this name.
    static String part(String body, String name) {
        int start = body.indexOf("\r\n\r\n", body.indexOf("name=\"" + name + "\"")) + 4;
        return body.substring(start, body.indexOf("\r\n" + body.substring(0, body.indexOf("\r\n")), start));
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        reply(ex, status, json.replace('\'', '"').getBytes(ISO_8859_1));
    }

    static void reply(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
