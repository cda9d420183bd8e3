// Stand-in for the tracker's server, which can't be had here: a small working server for the
// protocol the app speaks (users, track and log uploads, marks), on 127.0.0.1, JDK only.
// Run on its own: java stubs/server/TrackerServer.java PORT DATA_DIR
// Tests and the start command start it in-process with start(0, dataDir).
package com.selteria.raceqs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackerServer {

    public static class User {
        public int id;
        public String name;
        public String email;
        public String password;
        public String facebookId;
    }

    /** Every request's path and query, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer http;
    private final File dataDir;
    private final List<User> users = new ArrayList<User>();
    private final Map<Integer, Map<Integer, String>> marksByUser = new HashMap<Integer, Map<Integer, String>>();
    private int nextMarkId = 1;

    private TrackerServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    public static TrackerServer start(int port, File dataDir) throws IOException {
        TrackerServer server = new TrackerServer(port, dataDir);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        TrackerServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Tracker server on " + server.url() + ", data in " + args[1]);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized User findUser(String email) {
        for (User u : users)
            if (u.email != null && u.email.equalsIgnoreCase(email))
                return u;
        return null;
    }

    public synchronized User findUser(int id) {
        for (User u : users)
            if (u.id == id)
                return u;
        return null;
    }

    public synchronized User newUser(String name, String email, String password) {
        User u = new User();
        u.id = users.size() + 1;
        u.name = name;
        u.email = email;
        u.password = password;
        users.add(u);
        return u;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestURI().toString());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (path.endsWith("/CreateUser.php")) {
                reply(exchange, 200, createUser(query));
            } else if (path.endsWith("/CheckUser.php")) {
                reply(exchange, 200, checkUser(query));
            } else if (path.endsWith("/TrackFile.ashx") || path.endsWith("/Log.ashx")) {
                storeFile(exchange, query, body);
            } else if (path.endsWith("/Marks.php")) {
                syncMarks(exchange, query, new String(body, StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "Not found");
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, String.valueOf(e));
        }
    }

    synchronized String createUser(Map<String, String> q) {
        String name = q.get("name");
        String email = q.get("email");
        if (q.containsKey("facebookId")) {
            User u = findUser(email);
            if (u == null)
                u = newUser(name, email, null);
            u.facebookId = q.get("facebookId");
            return Integer.toString(u.id);
        }
        if (name == null && email == null)
            return Integer.toString(newUser(null, null, null).id);
        if (name == null || name.isEmpty())
            return "Name is missing";
        if (email == null || email.isEmpty())
            return "E-mail is missing";
        if (findUser(email) != null)
            return "E-mail " + email + " is already registered";
        return Integer.toString(newUser(name, email, q.get("password")).id);
    }

    synchronized String checkUser(Map<String, String> q) {
        User u = findUser(q.get("email"));
        if (u == null)
            return "Unknown e-mail";
        if (q.containsKey("password") && !q.get("password").equals(u.password))
            return "Wrong password";
        return Integer.toString(u.id);
    }

    private void storeFile(HttpExchange exchange, Map<String, String> q, byte[] body) throws IOException {
        User user = findUser(parseInt(q.get("userId")));
        if (user == null) {
            reply(exchange, 404, "Unknown user");
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            reply(exchange, 400, "Not multipart");
            return;
        }
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headersStart = at + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0)
                break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher file = Pattern.compile("name=\"file\"; filename=\"([^\"]+)\"").matcher(headers);
            if (file.find()) {
                File dir = new File(dataDir, Integer.toString(user.id));
                dir.mkdirs();
                int contentStart = headersEnd + 4;
                int contentEnd = next - 2; // CRLF before the delimiter
                byte[] content = new byte[contentEnd - contentStart];
                System.arraycopy(body, contentStart, content, 0, content.length);
                Files.write(new File(dir, new File(file.group(1)).getName()).toPath(), content);
                reply(exchange, 200, "OK");
                return;
            }
            at = next;
        }
        reply(exchange, 400, "No file part");
    }

    private synchronized void syncMarks(HttpExchange exchange, Map<String, String> q, String json) throws IOException {
        int userId = parseInt(q.get("userId"));
        if (findUser(userId) == null) {
            reply(exchange, 404, "Unknown user");
            return;
        }
        Map<Integer, String> marks = marksByUser.get(userId);
        if (marks == null) {
            marks = new LinkedHashMap<Integer, String>();
            marksByUser.put(userId, marks);
        }
        StringBuilder ids = new StringBuilder("[");
        Pattern idPattern = Pattern.compile("\"id\":(-?\\d+)");
        for (String mark : jsonObjects(json)) {
            Matcher m = idPattern.matcher(mark);
            int id = m.find() ? Integer.parseInt(m.group(1)) : -1;
            if (id < 0)
                id = nextMarkId++;
            if (mark.contains("\"delete\":true"))
                marks.remove(id);
            else
                marks.put(id, idPattern.matcher(mark).replaceFirst("\"id\":" + id));
            ids.append(ids.length() > 1 ? "," : "").append(id);
        }
        reply(exchange, 200, ids.append("]").toString());
    }

    /** The marks a user keeps, as JSON objects by id. */
    public synchronized Map<Integer, String> marks(int userId) {
        Map<Integer, String> marks = marksByUser.get(userId);
        return marks == null ? new HashMap<Integer, String>() : new HashMap<Integer, String>(marks);
    }

    /** The top-level objects of a JSON array, as text. */
    static List<String> jsonObjects(String json) {
        List<String> objects = new ArrayList<String>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\')
                    i++;
                else if (c == '"')
                    inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                if (depth++ == 0)
                    start = i;
            } else if (c == '}') {
                if (--depth == 0)
                    objects.add(json.substring(start, i + 1));
            }
        }
        return objects;
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null)
            return query;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
