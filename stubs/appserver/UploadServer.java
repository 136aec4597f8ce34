// Stand-in for the app's own web server, the one that base_url names (not here). It takes a
// multipart/form-data POST to /img_upload, or a plain POST of a file's bytes to any path,
// stores the file in a folder and answers 200 with the name and size that it stored.
// Run: java appserver.UploadServer PORT [FOLDER]
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private final HttpServer server;
    private final File folder;

    public UploadServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        UploadServer server = new UploadServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "uploads"));
        server.start();
        System.out.println("upload server on port " + server.getPort() + ", storing in " + server.folder);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] content = body;
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            String text = new String(body, StandardCharsets.ISO_8859_1);
            Matcher filename = FILENAME.matcher(text);
            if (!path.equals("/img_upload") || !filename.find()) {
                status = 400;
            } else {
                name = filename.group(1);
                int start = text.indexOf("\r\n\r\n", filename.end()) + 4;
                content = Arrays.copyOfRange(body, start, text.indexOf("\r\n" + boundary, start));
            }
        }
        String answer;
        if (status == 200) {
            File stored = new File(folder, new File(name.isEmpty() ? "upload" : name).getName());
            Files.write(stored.toPath(), content);
            answer = stored.getName() + " " + content.length;
        } else {
            answer = "not stored";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
