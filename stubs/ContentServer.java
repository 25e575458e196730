/*
 * Stand-in for the app's content server, the site at protocol_name://host_name in
 * res/values/strings.xml, which cannot be had here. It does that server's work, as the app's own
 * calls define it, on the files in one folder, and prints each request it takes:
 *
 *   POST /acc.php       proc=acc: registers the SIM serial (smn) under the acc code
 *   POST /download.php  proc=begin: opens a download session for the picture named obj_id
 *   GET  /download.php  proc=dl: the picture of an open session (acc=session id)
 *   POST /download.php  proc=end: closes the session
 *   GET  /index.php/NAME  the deco-mail template NAME, to a request with the suid cookie
 *
 * Run: java stubs/ContentServer.java DIR   (listens on localhost:8080)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ContentServer {
    public static final int PORT = 8080;

    /** acc code → SIM serial of the registered phone */
    public final Map<String, String> registrations = new ConcurrentHashMap<>();
    /** session id → obj_id of the picture that the session downloads */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final File dir;
    private final PrintStream log;
    private final HttpServer server;

    public ContentServer(File dir, PrintStream log) throws IOException {
        this.dir = dir.getCanonicalFile();
        this.log = log;
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/acc.php", this::account);
        server.createContext("/download.php", this::download);
        server.createContext("/index.php/", this::template);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void account(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        if (!"acc".equals(p.get("proc")) || isEmpty(p.get("acc")) || isEmpty(p.get("smn"))) {
            answer(ex, 400, "登録できませんでした。");
            return;
        }
        registrations.put(p.get("acc"), p.get("smn"));
        answer(ex, 200, "");
    }

    private void download(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String proc = String.valueOf(p.get("proc"));
        String session = p.get("acc");
        if (proc.equals("begin")) {
            File picture = file(p.get("obj_id"));
            if (picture == null) {
                answer(ex, 404, "指定された壁紙はありません。");
                return;
            }
            session = UUID.randomUUID().toString();
            sessions.put(session, picture.getName());
            answer(ex, 200, session);
        } else if (proc.equals("dl")) {
            String objId = session == null ? null : sessions.get(session);
            File picture = objId == null || !objId.equals(p.get("obj_id")) ? null : file(objId);
            if (picture == null) {
                answer(ex, 403, "ダウンロードの手続きがされていません。");
                return;
            }
            answer(ex, 200, Files.readAllBytes(picture.toPath()));
        } else if (proc.equals("end")) {
            if (session == null || sessions.remove(session) == null) {
                answer(ex, 404, "ダウンロードの手続きがされていません。");
                return;
            }
            answer(ex, 200, "");
        } else {
            answer(ex, 400, "不正な要求です。");
        }
    }

    private void template(HttpExchange ex) throws IOException {
        params(ex);
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        File template = file(ex.getRequestURI().getPath().substring("/index.php/".length()));
        if (!cookie.matches("(.*;\\s*)?suid=[^;]+.*")) {
            answer(ex, 403, "ログインしてください。");
        } else if (template == null) {
            answer(ex, 404, "指定されたテンプレートはありません。");
        } else {
            answer(ex, 200, Files.readAllBytes(template.toPath()));
        }
    }

    /** The file of DIR that is named exactly so, or null. */
    private File file(String name) throws IOException {
        if (isEmpty(name)) {
            return null;
        }
        File file = new File(dir, name).getCanonicalFile();
        return file.isFile() && dir.equals(file.getParentFile()) ? file : null;
    }

    /** The query's parameters and then the form's, printed with the request. */
    private Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        log.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + p);
        return p;
    }

    private static void parse(String form, Map<String, String> p) {
        if (isEmpty(form)) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void answer(HttpExchange ex, int status, String message) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        answer(ex, status, message.getBytes(StandardCharsets.UTF_8));
    }

    private void answer(HttpExchange ex, int status, byte[] body) throws IOException {
        log.println("  -> " + status + " (" + body.length + " bytes)");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1 || !new File(args[0]).isDirectory()) {
            System.err.println("usage: java stubs/ContentServer.java DIR");
            System.exit(2);
        }
        new ContentServer(new File(args[0]), System.out);
        System.out.println("content server on http://localhost:" + PORT + "/ serving " + new File(args[0]).getCanonicalPath());
    }
}
