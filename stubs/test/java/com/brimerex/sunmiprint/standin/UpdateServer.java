/*
 * Stand-in for the update server (BuildConfig.UPDATE_URL and the APKs that its JSON names), which
 * can't be had here: a static-file HTTP server on 127.0.0.1 serving one folder. The app keeps its
 * https://pos-host.example URLs; a URL stream handler, installed once, routes them here.
 */
package com.brimerex.sunmiprint.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpdateServer {
    static final String HOST = "pos-host.example";
    private static final String ROUTE = "standin.route.";
    private static HttpServer server;

    private UpdateServer() {}

    /** Serves folder in place of the folder served before, and routes the app's host to it. */
    public static synchronized void serve(Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        if (server != null) server.stop(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        route(HOST, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Sends https://host/... to base/...; other https hosts can't be reached here. */
    public static void route(String host, String base) {
        // Robolectric may load this class more than once; properties are shared by all loaders.
        System.setProperty(ROUTE + host, base);
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String target = System.getProperty(ROUTE + url.getHost());
                    // Unlike a real https connection, a host with no route fails here without any
                    // network lookup, and routed hosts are reached over plain http, so no TLS
                    // takes place.
                    if (target == null) throw new UnknownHostException(url.getHost());
                    return new URL(target + url.getFile()).openConnection();
                }
            });
        } catch (Error alreadyInstalled) {
            // Installed by an earlier call: it reads the routes afresh on each connection.
        }
    }
}
