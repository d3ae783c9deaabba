/*
 * Stand-in for the ad server (not the real one): a small HTTP server on 127.0.0.1 that answers the
 * library's requests from stubs/media_conf.json, so the library's code runs on this machine.
 */
package com.admixer.stubs;

import com.admixer.common.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdServerStub {

    final HttpServer server;
    final String config;
    final Map<String, JSONObject> adunits = new HashMap<>();
    final List<String> requests = new ArrayList<>();

    /** Starts on the given port (0: any free one), serving the media config in confFile. */
    public AdServerStub(int port, File confFile) throws Exception {
        config = new String(Files.readAllBytes(confFile.toPath()), StandardCharsets.UTF_8);
        JSONArray list = new JSONObject(config).getJSONArray("adunit");
        for (int i = 0; i < list.length(); i++) {
            adunits.put(list.getJSONObject(i).getString("adunit_id"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public AdServerStub() throws Exception {
        this(0, new File("stubs/media_conf.json"));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the library's server urls at this stand-in. */
    public void pointLibraryHere() {
        Constants.selectedMediaConfUrl = baseUrl() + "/sdk/media_conf";
        Constants.selectedLogUrl = baseUrl() + "/sdk/log";
        Constants.selectedAdRequestUrl = baseUrl() + "/sdk/ad_req";
        Constants.selectedImpressionUrl = baseUrl() + "/sdk/hads_imp";
        Constants.selectedClickUrl = baseUrl() + "/sdk/hads_click";
    }

    /** Path and query of each request, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        synchronized (requests) {
            requests.add(path + (query != null ? "?" + query : ""));
        }
        System.out.println("[ad server] " + path + (query != null ? "?" + query : ""));

        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject adunit = adunits.get(params.get("adunit_id"));

        int status = 200;
        String body;
        try {
            if (path.equals("/sdk/media_conf")) {
                body = config;
            } else if (path.equals("/sdk/ad_req") || path.equals("/sdk/hads_imp")) {
                boolean house = path.equals("/sdk/hads_imp");
                if (adunit == null || (!house && adunit.optBoolean("no_fill"))) {
                    status = 404;
                    body = "{\"error\": \"no fill\"}";
                } else {
                    String id = adunit.getString("adunit_id");
                    String html = "<html><body style=\"margin:0\"><a href=\"" + baseUrl() + "/landing/" + id + "\">"
                            + (house ? "House ad " : "Ad ") + id + " " + params.get("width") + "x" + params.get("height")
                            + (params.get("fullscreen").equals("1") ? " fullscreen" : "") + "</a></body></html>";
                    body = new JSONObject().put(house ? "hads_id" : "dsp_name", house ? "house-" + id : "stub_dsp")
                            .put("html", html).toString();
                }
            } else if (path.equals("/sdk/log") || path.equals("/sdk/hads_click")) {
                body = "{}";
            } else {
                status = 404;
                body = "{\"error\": \"not found\"}";
            }
        } catch (Exception e) {
            status = 400;
            body = "{\"error\": \"" + e.getMessage() + "\"}";
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs alone: port (default 8088) and config file (default stubs/media_conf.json). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        File conf = new File(args.length > 1 ? args[1] : "stubs/media_conf.json");
        AdServerStub stub = new AdServerStub(port, conf);
        System.out.println("Ad server stand-in on " + stub.baseUrl() + " (media config: " + stub.baseUrl() + "/sdk/media_conf)");
    }
}
