// Stand-in for a Livy server with the /tmpfile upload extension, for local runs and tests of
// EpointLivyBatchUtil and EpointLivyLauncher; not the real server. It serves only the calls those classes
// make, on 127.0.0.1, and runs each batch's main class in a local JVM instead of on a cluster.
// Start (stubs/servers.sh does): java -cp <project classpath> stubs/livy/LivyStub.java [port] [static folder]

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class LivyStub {
    static File root;
    static final Map<String, Batch> batches = new ConcurrentHashMap<>();
    static final AtomicInteger ids = new AtomicInteger();

    static class Batch {
        volatile Process process;
        volatile boolean failed;

        String state() {
            if (failed) return "dead";
            if (process == null) return "starting";
            if (process.isAlive()) return "running";
            return process.exitValue() == 0 ? "success" : "dead";
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "18998");
        root = new File(args.length > 1 ? args[1] : "livy-static").getAbsoluteFile();
        root.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                reply(ex, 500, Map.of("msg", e.toString()));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Livy stand-in on 127.0.0.1:" + port + ", static folder " + root);
    }

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/tmpfile/getstaticpath")) {
            reply(ex, 200, Map.of("filepath", root.getPath()));
        } else if (path.equals("/tmpfile/upload-file")) {
            File dir = new File(root, query.get("rootpath"));
            dir.mkdirs();
            Files.write(new File(dir, query.get("filename")).toPath(),
                    filePart(body, ex.getRequestHeaders().getFirst("Content-Type")));
            reply(ex, 200, Map.of("filepath", dir.getPath()));
        } else if (path.equals("/tmpfile/deldir")) {
            Path dir = new File(root, query.get("rootpath")).toPath();
            boolean existed = Files.exists(dir);
            if (existed) {
                try (Stream<Path> all = Files.walk(dir)) {
                    all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
            reply(ex, 200, Map.of("status", existed ? "deleted" : "not found"));
        } else if (path.equals("/batches") && method.equals("POST")) {
            submit(ex, JSON.parseObject(new String(body, UTF_8)));
        } else if (path.startsWith("/batches/")) {
            // Everything after /batches/ counts as the id. Livy's /batches/{id}/state and
            // /batches/{id}/log therefore give 404 here. GET /batches, which Livy answers with the
            // list of batches, falls through to the no-route reply.
            String id = path.substring("/batches/".length());
            Batch batch = batches.get(id);
            if (batch == null) {
                reply(ex, 404, Map.of("msg", "Session '" + id + "' not found."));
            } else if (method.equals("DELETE")) {
                batches.remove(id);
                if (batch.process != null) batch.process.destroyForcibly();
                reply(ex, 200, Map.of("msg", "deleted"));
            } else {
                // Only id and state come back, while Livy's batch reply also has fields such as
                // appId, appInfo and log.
                reply(ex, 200, Map.of("id", Integer.valueOf(id), "state", batch.state()));
            }
        } else {
            reply(ex, 404, Map.of("msg", "no route for " + method + " " + path));
        }
    }

    /** Accepts the batch at once; a thread then prepares and launches its JVM, as Livy hands it to a cluster. */
    static void submit(HttpExchange ex, JSONObject req) throws IOException {
        String file = req.getString("file");
        if (file == null) {
            reply(ex, 400, Map.of("msg", "requirement failed: File is required"));
            return;
        }
        int id = ids.getAndIncrement();
        Batch batch = new Batch();
        batches.put(String.valueOf(id), batch);
        reply(ex, 201, Map.of("id", id, "state", batch.state()));
        new Thread(() -> {
            try {
                batch.process = launch(req, local(file));
                if (!batches.containsValue(batch)) batch.process.destroyForcibly();
            } catch (Exception e) {
                e.printStackTrace();
                batch.failed = true;
            }
        }).start();
    }

    /**
     * Only file, className, conf, jars, args and files are read. Livy batch fields such as name,
     * driverMemory or pyFiles are ignored here, while Livy passes them on to the Spark submission.
     */
    static Process launch(JSONObject req, String rootJar) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java")));
        JSONObject conf = req.getJSONObject("conf");
        if (conf != null) conf.forEach((k, v) -> cmd.add("-D" + k + "=" + v));
        List<String> classpath = new ArrayList<>(List.of(rootJar));
        for (String jar : strings(req, "jars")) classpath.add(local(jar));
        cmd.add("-cp");
        cmd.add(String.join(File.pathSeparator, classpath));
        String mainClass = req.getString("className");
        if (mainClass == null) {
            try (JarFile jar = new JarFile(rootJar)) {
                mainClass = jar.getManifest().getMainAttributes().getValue("Main-Class");
            }
        }
        cmd.add(mainClass);
        cmd.addAll(strings(req, "args"));
        Path work = Files.createTempDirectory("livy-batch");
        for (String name : strings(req, "files")) {
            Path source = Path.of(local(name));
            Files.copy(source, work.resolve(source.getFileName()));
        }
        return new ProcessBuilder(cmd).directory(work.toFile()).inheritIO().start();
    }

    static List<String> strings(JSONObject req, String key) {
        JSONArray values = req.getJSONArray(key);
        return values == null ? List.of() : values.toJavaList(String.class);
    }

    static String local(String path) {
        return path.startsWith("file:") ? path.substring("file:".length()) : path;
    }

    /** The bytes of the multipart part named "file". */
    static byte[] filePart(byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        String text = new String(body, ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")) + 4;
        return text.substring(start, text.indexOf("\r\n" + boundary, start)).getBytes(ISO_8859_1);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return values;
    }

    static void reply(HttpExchange ex, int code, Map<String, ?> body) throws IOException {
        byte[] out = JSON.toJSONString(body).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
