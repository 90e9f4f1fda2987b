/*
 * Stand-in for AT&T's tethering entitlement probe, which can't be reached here: a small HTTP server
 * on 127.0.0.1 that keeps its subscribers and the plans each one has paid for, and answers 004's
 * EntitlementChecker from them. The carrier knows the subscriber from the network that the request
 * comes over (the phone binds itself to its DUN connection first), so the subscriber is the
 * request's source address. GET /teth asks for tethering (USB and Bluetooth), GET /mhs1 for the
 * mobile hotspot: 200 when the subscriber has that plan, 403 "not subscribed" otherwise; any other
 * path is 404. Whether tethering is paid for is a billing answer: nobody is subscribed until a
 * test's own call to entitle() says so.
 */
package com.htc.stub.att;

import com.sun.net.httpserver.HttpExchange;
import com.htc.stub.LoopbackServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EntitlementServer extends LoopbackServer {
    public static final String TETHERING = "/teth";
    public static final String HOTSPOT = "/mhs1";

    /** subscriber (source address) to the plan paths that it has paid for. */
    private final Map<String, Set<String>> mPlans = new HashMap<String, Set<String>>();

    public EntitlementServer start() throws IOException {
        listen("/");
        return this;
    }

    /** Marks the subscriber at this address as having paid for the plan (TETHERING or HOTSPOT). */
    public synchronized void entitle(String subscriber, String plan) {
        Set<String> plans = mPlans.get(subscriber);
        if (plans == null)
            mPlans.put(subscriber, plans = new HashSet<String>());
        plans.add(plan);
    }

    private synchronized int status(String subscriber, String path) {
        if (!TETHERING.equals(path) && !HOTSPOT.equals(path))
            return 404;
        Set<String> plans = mPlans.get(subscriber);
        return plans != null && plans.contains(path) ? 200 : 403;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String subscriber = exchange.getRemoteAddress().getAddress().getHostAddress();
        int code = "GET".equals(exchange.getRequestMethod()) ? status(subscriber, exchange.getRequestURI().getPath()) : 405;
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }
}
