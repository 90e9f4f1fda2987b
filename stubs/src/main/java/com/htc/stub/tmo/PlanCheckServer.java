/*
 * Stand-in for T-Mobile's self-help "has tethering option" service, which can't be reached here: a
 * small HTTP server on 127.0.0.1 that keeps its subscribers and whether each one's plan includes
 * tethering, and answers 004's TetheringOptionChecker from them. The carrier knows the subscriber
 * from the network that the request comes over (the phone's DUN connection), so the subscriber is
 * the request's source address. GET /myaccountservice/selfhelp/hastetheringoption answers the body
 * "yes" or "no"; any other path is 404. Whether tethering is paid for is a billing answer: every
 * subscriber gets "no" until a test's own call to entitle() says so.
 */
package com.htc.stub.tmo;

import com.sun.net.httpserver.HttpExchange;
import com.htc.stub.LoopbackServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class PlanCheckServer extends LoopbackServer {
    public static final String PATH = "/myaccountservice/selfhelp/hastetheringoption";

    /** subscribers (source addresses) whose plan includes tethering. */
    private final Set<String> mEntitled = new HashSet<String>();

    public PlanCheckServer start() throws IOException {
        listen("/");
        return this;
    }

    /** Adds tethering to the plan of the subscriber at this address. */
    public synchronized void entitle(String subscriber) {
        mEntitled.add(subscriber);
    }

    private synchronized boolean hasOption(String subscriber) {
        return mEntitled.contains(subscriber);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = (hasOption(exchange.getRemoteAddress().getAddress().getHostAddress()) ? "yes" : "no")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
