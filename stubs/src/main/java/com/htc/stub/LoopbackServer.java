/*
 * Stand-in support: the loopback HTTP server under each outside server's stand-in in com.htc.stub
 * (Flickr, Facebook and the carriers' entitlement servers). It listens on a free port of 127.0.0.1
 * and hands every request to the stand-in's handle.
 */
package com.htc.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public abstract class LoopbackServer {
    private HttpServer mServer;

    protected abstract void handle(HttpExchange exchange) throws IOException;

    /** Starts listening on a free port of 127.0.0.1, handling the requests below path. */
    protected void listen(String path) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext(path, this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** 127.0.0.1:port */
    public String host() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The server's base, e.g. http://127.0.0.1:40123 */
    public String url() {
        return "http://" + host();
    }
}
