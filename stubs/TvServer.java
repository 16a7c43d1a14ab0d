/*
 * Stand-in for the app's TV server (tv-main.example and its mirrors), which can't be had here.
 * Run it on its own with the JDK: java stubs/TvServer.java ADDRESS... (as root, for ports 443 and 80).
 * On each address it answers HTTPS on 443 with the JSON that the app reads, built from
 * stubs/tv-data.tsv, and plain HTTP on 80 with the channel icons and banner images, each a small
 * PNG of one solid colour. Its certificate is target/tv-server.p12, made by the Maven build.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TvServer {

    static final List<String[]> data = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(System.getProperty("tv.data", "stubs/tv-data.tsv"))))
            if (!line.isBlank() && !line.startsWith("#"))
                data.add(line.split("\t"));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("tv.keystore", "target/tv-server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        for (String address : args) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", TvServer::answer);
            https.start();
            HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
            http.createContext("/", TvServer::answer);
            http.start();
        }
        System.out.println("TV server ready on " + String.join(" ", args));
    }

    static void answer(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + host + exchange.getRequestURI());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        List<String> items = new ArrayList<>();
        switch (path) {
            case "/ukr_android.php":
                int n = 0;
                for (String[] d : data)
                    if (d[0].equals("channel") && d[1].equals(query.get("item")))
                        items.add(object("name", d[2], "stream", d[3],
                                "icon", "https://" + host + "/icon/" + d[1] + "-" + ++n + ".png"));
                break;
            case "/apromo_banner.php":
                for (String[] d : data)
                    if (d[0].equals("banner") && d[1].equals(query.get("currentItem")))
                        items.add(object("title", d[2], "text", d[3], "url", d[4], "yes", d[5], "no", d[6],
                                "image", "http://" + host + "/banner/" + d[1] + ".png"));
                break;
            case "/apromoukr.php":
                for (String[] d : data)
                    if (d[0].equals("promo"))
                        items.add(object("title", d[1], "text", d[2], "url", d[3], "yes", d[4], "no", d[5]));
                break;
            default:
                if (path.endsWith(".png")) {
                    send(exchange, "image/png", png(path));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
                return;
        }
        send(exchange, "application/json; charset=utf-8",
                ("{\"items\":[" + String.join(",", items) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String object(String... keysAndValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2)
            sb.append(i == 0 ? "" : ",").append(quote(keysAndValues[i])).append(':').append(quote(keysAndValues[i + 1]));
        return sb.append('}').toString();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A 64x64 PNG of one solid colour, chosen from the image's path. */
    static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.65f, 0.9f);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
