/*
 * Stand-in for the studio backend, a server that can't be had here: a small working replacement of
 * the one call the app makes, POST /app/mode.php?mode=addPublished&userid=... with the JSON
 * {"attachment": "<base64 PNG>"}. It keeps each published design as DIR/<userid>/<n>.png and answers
 * a text holding "Successfully" when it kept it, a failure text otherwise (status 200 either way).
 *
 * Start: java stubs/StudioBackend.java PORT DIR   (PORT 0 takes a free one; the first line names it)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StudioBackend {
    private static final Pattern ATTACHMENT = Pattern.compile("\"attachment\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/app/mode.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer = publish(exchange.getRequestURI().getRawQuery(), body, dir);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Studio backend stand-in on port " + server.getAddress().getPort());
    }

    static String publish(String query, String body, Path dir) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (!"addPublished".equals(params.get("mode"))) {
            return "Failed: unknown mode";
        }
        String userid = params.get("userid");
        if (userid == null || userid.isEmpty()) {
            return "Failed: no userid";
        }
        Matcher attachment = ATTACHMENT.matcher(body);
        if (!attachment.find()) {
            return "Failed: no attachment";
        }
        byte[] png;
        try {
            png = Base64.getMimeDecoder().decode(attachment.group(1));
        } catch (IllegalArgumentException e) {
            return "Failed: attachment is no base64";
        }
        if (ImageIO.read(new ByteArrayInputStream(png)) == null) {
            return "Failed: attachment is no image";
        }
        Path userDir = Files.createDirectories(dir.resolve(userid));
        Path file;
        try (var files = Files.list(userDir)) {
            file = userDir.resolve((files.count() + 1) + ".png");
        }
        Files.write(file, png);
        return "Published Successfully as " + dir.relativize(file);
    }
}
