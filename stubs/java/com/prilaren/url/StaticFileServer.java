/*
 * Stand-in for the maker's file server (config, filter images, tutorial videos) that UrlManager
 * names: a small static-file server on this machine, serving the files under stubs/files. It runs
 * on the host JVM (tests and the launcher), not on a device. start() points UrlManager's setting
 * "prilaren.file.server" at it.
 */
package com.prilaren.url;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StaticFileServer {

    private final HttpServer server;

    private StaticFileServer(File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String rootPath = root.getCanonicalPath();
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean found = file.isFile() && file.getPath().startsWith(rootPath);
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Serves root on a free loopback port and sets "prilaren.file.server" to its address. */
    public static StaticFileServer start(File root) throws IOException {
        StaticFileServer fileServer = new StaticFileServer(root);
        System.setProperty("prilaren.file.server", fileServer.getBaseUrl());
        return fileServer;
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
