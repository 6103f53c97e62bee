// Stand-in for the book server, which can't be had here: a small HTTP file server on 127.0.0.1.
// It serves FOLDER's files by path; a request for X.zip or X.epub where no such file exists is
// answered with the folder X zipped on the fly. Run: java stubs/BookServer.java FOLDER PORT
// (port 0 picks a free one; the tests call start() in-process). Point the app at it with the
// "server" preference, e.g. http://127.0.0.1:8765.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BookServer {

    public static void main(String[] args) throws IOException {
        int port = start(args[0], Integer.parseInt(args[1]));
        System.out.println("BookServer: " + args[0] + " on http://127.0.0.1:" + port);
    }

    /** Starts serving the folder and gives the port. */
    public static int start(String folder, int port) throws IOException {
        Path root = Paths.get(folder).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, root));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, Path root) throws IOException {
        Path path = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        byte[] body = null;
        if (path.startsWith(root)) {
            String name = path.toString();
            Path folder = Paths.get(name.replaceFirst("\\.(zip|epub)$", ""));
            if (Files.isRegularFile(path)) body = Files.readAllBytes(path);
            else if (!folder.equals(path) && Files.isDirectory(folder)) body = zip(folder);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            if (body != null) output.write(body);
        }
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
