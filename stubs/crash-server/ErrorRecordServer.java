/*
 * Stand-in (stubs/) for the app's back end, which can't be had here: it takes the crash records
 * that CrashReporter posts to api_add_error_record, keeps each one as a file and says so.
 *
 * Run from the project's root:  java stubs/crash-server/ErrorRecordServer.java [port] [folder]
 * (port 8090 and folder error-records by default; config.properties points the app at it).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public class ErrorRecordServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path folder = Paths.get(args.length > 1 ? args[1] : "error-records");
        Files.createDirectories(folder);
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/addErrorRecord", exchange -> {
            int code = 405;
            String answer = "{\"code\":405,\"message\":\"POST a record\"}";
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] record = exchange.getRequestBody().readAllBytes();
                Path file = folder.resolve("record-" + System.currentTimeMillis() + "-" + count.incrementAndGet() + ".json");
                Files.write(file, record);
                System.out.println("kept " + file + " (" + record.length + " bytes)");
                code = 200;
                answer = "{\"code\":200,\"message\":\"kept\",\"file\":\"" + file.getFileName() + "\"}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("error records: http://127.0.0.1:" + port + "/api/addErrorRecord -> " + folder.toAbsolutePath());
    }
}
