// Stand-in for the app's HTTP server (manageflats.srv), which in real life queues commands for the
// door controllers. It keeps everything in one folder: uploads under their names, open and upd
// appended to IMEI.cmd, log records read from log.txt ("IMEI;DataT;Phone;Good") and flats from
// flats.txt ("IMEI;NumTel"). Run alone: java stubs/UploadServer.java <folder> <port> <user> <password>
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves one loopback-only handler that URL-decodes the query into a map; a wrong uname or upass
 * gives 403 and an unknown cmd gives 400, both with body ERROR, while other replies start with OK
 * and add either the getlog records whose DataT exceeds logtime or a file's modification time in
 * UTC. Port 0 lets the system choose the port, which main prints.
 */
public class UploadServer {
    public static final String PATH = "/s/upload.php";

    public static void main(String[] args) throws IOException {
        HttpServer s = start(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
        System.out.println("http://127.0.0.1:" + s.getAddress().getPort() + PATH);
    }

    public static HttpServer start(File dir, int port, String user, String pass) throws IOException {
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, ex -> {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], URLDecoder.decode(p.length > 1 ? p[1] : "", StandardCharsets.UTF_8));
            }
            StringBuilder out = new StringBuilder("OK\n");
            int code = 200;
            String cmd = String.valueOf(q.get("cmd"));
            if (!user.equals(q.get("uname")) || !pass.equals(q.get("upass"))) {
                code = 403;
                out = new StringBuilder("ERROR\n");
            } else if (cmd.equals("sendfile")) {
                Files.write(new File(dir, q.get("file")).toPath(), ex.getRequestBody().readAllBytes());
            } else if (cmd.equals("open") || cmd.equals("upd")) {
                Files.writeString(new File(dir, q.get("imei") + ".cmd").toPath(), cmd + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else if (cmd.equals("getlog")) {
                long from = Long.parseLong(q.get("logtime"));
                for (String line : lines(new File(dir, "log.txt"))) {
                    String[] f = line.split(";");
                    if (f.length == 4 && Long.parseLong(f[1]) > from) out.append(line).append('\n');
                }
            } else if (cmd.equals("getfiletime")) {
                File f = new File(dir, q.get("getfiletime"));
                if (f.exists()) {
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
                    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                    out.append(fmt.format(f.lastModified())).append('\n');
                }
            } else if (cmd.equals("getflats")) {
                for (String line : lines(new File(dir, "flats.txt"))) out.append(line).append('\n');
            } else {
                code = 400;
                out = new StringBuilder("ERROR\n");
            }
            byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }

    static java.util.List<String> lines(File f) throws IOException {
        return f.exists() ? Files.readAllLines(f.toPath()) : java.util.List.of();
    }
}
