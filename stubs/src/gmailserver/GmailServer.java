/*
 * Replacement for the Gmail server, which can't be had here: a local HTTP server that holds each
 * user's threads with their labels and serves the two calls the app makes, users.threads.list
 * (maxResults) and users.threads.modify (addLabelIds, removeLabelIds), in the Gmail API's JSON.
 * Point the app's Gmail client at getRootUrl() through the "GmailRootUrl" setting.
 */
package gmailserver;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.gmail.model.ListThreadsResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.ModifyThreadRequest;
import com.google.api.services.gmail.model.Thread;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class GmailServer {
    private static final Pattern THREADS = Pattern.compile("/gmail/v1/users/([^/]+)/threads(?:/([^/]+)/modify)?");
    private final JacksonFactory json = JacksonFactory.getDefaultInstance();
    // user -> thread id -> labels
    private final Map<String, Map<String, Set<String>>> users = new LinkedHashMap<>();
    private final HttpServer server;

    public GmailServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/gmail/v1/users/", this::handle);
        server.start();
    }

    public String getRootUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addThread(String user, String threadId, String... labels) {
        users.computeIfAbsent(user, u -> new LinkedHashMap<>())
                .put(threadId, new LinkedHashSet<>(java.util.Arrays.asList(labels)));
    }

    public synchronized Set<String> getLabels(String user, String threadId) {
        return new LinkedHashSet<>(users.get(user).get(threadId));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Matcher path = THREADS.matcher(exchange.getRequestURI().getPath());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any header starting with Bearer is accepted; the real service checks the token and
            // rejects an invalid one.
            if (auth == null || !auth.startsWith("Bearer ")) {
                send(exchange, 401, error(401, "Login Required"));
            } else if (!path.matches()) {
                send(exchange, 404, error(404, "Not Found"));
            } else if (path.group(2) == null && exchange.getRequestMethod().equals("GET")) {
                send(exchange, 200, json.toString(list(decode(path.group(1)), exchange.getRequestURI().getRawQuery())));
            } else if (path.group(2) != null && exchange.getRequestMethod().equals("POST")) {
                InputStream body = exchange.getRequestBody();
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(body);
                }
                ModifyThreadRequest request = json.createJsonParser(body, StandardCharsets.UTF_8).parse(ModifyThreadRequest.class);
                Thread thread = modify(decode(path.group(1)), decode(path.group(2)), request);
                send(exchange, thread == null ? 404 : 200, thread == null ? error(404, "Requested entity was not found.") : json.toString(thread));
            } else {
                send(exchange, 405, error(405, "Method Not Allowed"));
            }
        } catch (Exception e) {
            send(exchange, 400, error(400, String.valueOf(e.getMessage())));
        }
    }

    private synchronized ListThreadsResponse list(String user, String query) {
        int maxResults = 100;
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("maxResults=")) {
                    maxResults = Integer.parseInt(parameter.substring("maxResults=".length()));
                }
            }
        }
        List<Thread> threads = new ArrayList<>();
        // Lists every thread of the user whatever its labels, and reads no query parameter but
        // maxResults, so there is no paging token; the real service leaves out threads labeled
        // SPAM or TRASH by default and honours q, labelIds and pageToken.
        for (String id : users.getOrDefault(user, Collections.<String, Set<String>>emptyMap()).keySet()) {
            if (threads.size() < maxResults) {
                threads.add(new Thread().setId(id));
            }
        }
        return new ListThreadsResponse().setThreads(threads).setResultSizeEstimate((long) threads.size());
    }

    private synchronized Thread modify(String user, String threadId, ModifyThreadRequest request) {
        Set<String> labels = users.getOrDefault(user, Collections.<String, Set<String>>emptyMap()).get(threadId);
        if (labels == null) {
            return null;
        }
        if (request.getAddLabelIds() != null) {
            labels.addAll(request.getAddLabelIds());
        }
        if (request.getRemoveLabelIds() != null) {
            labels.removeAll(request.getRemoveLabelIds());
        }
        // The reply holds one made-up message whose id is the thread id and whose labels are the
        // thread's; the real service keeps labels per message and returns the thread's actual
        // messages.
        Message message = new Message().setId(threadId).setThreadId(threadId).setLabelIds(new ArrayList<>(labels));
        return new Thread().setId(threadId).setMessages(Collections.singletonList(message));
    }

    private String error(int code, String message) throws IOException {
        return json.toString(new GenericJson().set("error", new GenericJson().set("code", code).set("message", message)));
    }

    private static String decode(String part) throws IOException {
        return URLDecoder.decode(part, "UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
