// Stand-in for the GoodAd ad server (the "middle server" behind Metadata.getMiddleServerBaseUrl():
// an ad service, not rebuilt here). A small HTTP server on loopback, started in-process on a free port.
// Its ads are given by whoever starts it; each answer is computed from the request, and the requests
// it got are kept so that a caller can read what the SDK sent.
package com.jalrenor.goodad.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MiddleServer {

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private volatile String fullscreenLink;
    private volatile Map<String, String> dialogAd;

    public MiddleServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/iav1/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // The interstitial: a page that leads to link; null for no ad.
    public void setFullscreenAd(String link) {
        fullscreenLink = link;
    }

    // The dialog ad's title, body, okBtn, cancelBtn and lul; null for no dialog ad.
    public void setDialogAd(Map<String, String> fields) {
        dialogAd = fields;
    }

    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(exchange.getRequestURI().toString());
        }
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String body = "";
        if (path.equals("/iav1/fullscreen")) {
            body = fullscreen(query);
        } else if (path.equals("/iav1/dialogue")) {
            body = dialogue(query);
        } else if (path.equals("/iav1/conversion")) {
            body = "success=true";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // An empty body is NO_AD.
    private String fullscreen(Map<String, String> query) {
        String link = fullscreenLink;
        boolean distributable = "true".equals(query.get("movieDistributionFlag"))
                || "true".equals(query.get("isDistributionFlag"));
        if (link == null || !distributable) {
            return "";
        }
        return "<html><head><meta name=\"viewport\" content=\"width=" + query.get("width")
                + ", height=" + query.get("height") + "\">"
                + "<script>function start() { document.body.className = 'started'; }</script></head>"
                + "<body data-screen-id=\"" + query.get("screenId") + "\"><a href=\"" + link + "\">"
                + ("2".equals(query.get("screenId")) ? "landscape" : "portrait") + " ad</a></body></html>";
    }

    private String dialogue(Map<String, String> query) {
        Map<String, String> fields = dialogAd;
        if (fields == null) {
            return "success=false";
        }
        String dfpUuid = query.get("dfpUuid");
        StringBuilder body = new StringBuilder("success=true");
        for (String name : new String[] {"title", "body", "okBtn", "cancelBtn", "lul"}) {
            body.append('\t').append(name).append('=').append(fields.get(name));
        }
        body.append("\tdfpUuid=").append(dfpUuid == null || dfpUuid.isEmpty() ? UUID.randomUUID() : dfpUuid);
        return body.toString();
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int index = pair.indexOf('=');
                if (index > 0) {
                    query.put(pair.substring(0, index),
                            URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
