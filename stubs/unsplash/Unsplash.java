// Stand-in for the Unsplash API on this machine: lists the images of PHOTO_DIR as a collection's
// photos and serves each one, cropped to w x h when asked. Run: java Unsplash.java PORT PHOTO_DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class Unsplash {
    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", Unsplash::handle);
        server.start();
        System.out.println("Unsplash stand-in on " + server.getAddress());
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        if (path.matches("/collections/[^/]+/photos")) {
            // Any client_id value passes here; the real API rejects an unknown key with 401.
            if (query.get("client_id") == null) {
                send(ex, 401, "application/json", "{\"errors\":[\"OAuth error: The access token is invalid\"]}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] names = dir.list((d, n) -> n.matches("(?i).*\\.(jpe?g|png)"));
            Arrays.sort(names);
            // Only the file count bounds this; the real API caps per_page at 30.
            int count = Math.min(names.length, Integer.parseInt(query.getOrDefault("per_page", "10")));
            StringBuilder json = new StringBuilder("[");
            for (int i = 0; i < count; i++) {
                String id = names[i].replaceFirst("\\.[^.]*$", "");
                json.append(i > 0 ? "," : "").append("{\"id\":\"").append(id).append("\",\"urls\":{\"full\":\"http://")
                        .append(ex.getRequestHeaders().getFirst("Host")).append("/photos/").append(names[i]).append("?q=85&fm=jpg\"}}");
            }
            send(ex, 200, "application/json", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(dir, path.replaceFirst("^/photos/", ""));
        if (!path.startsWith("/photos/") || !file.isFile()) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (query.containsKey("w") && query.containsKey("h")) {
            int w = Integer.parseInt(query.get("w")), h = Integer.parseInt(query.get("h"));
            BufferedImage src = ImageIO.read(file);
            double scale = Math.max((double) w / src.getWidth(), (double) h / src.getHeight());
            int sw = (int) Math.ceil(src.getWidth() * scale), sh = (int) Math.ceil(src.getHeight() * scale);
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            out.createGraphics().drawImage(src, (w - sw) / 2, (h - sh) / 2, sw, sh, null);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, "jpg", bytes);
            send(ex, 200, "image/jpeg", bytes.toByteArray());
        } else {
            send(ex, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
