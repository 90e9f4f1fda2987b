/*
 * Stand-in for the carrier's entitlement ("AM") server that 004's Verizon flow asks whether the
 * mobile hotspot is paid for. A small HTTP server on 127.0.0.1 that keeps its subscribers and
 * answers the SOAP query hasFeature(mobileNumber, partialICCID, featureCode) posted to
 * /ws/device/service with Envelope/Body/hasFeatureResponse/return/Status: 1 when the number is
 * entitled to the feature and the partial ICCID is the last six digits of its SIM, -3 (not
 * provisioned) otherwise. Whether a feature is paid for is a billing answer: no number is entitled
 * until a test's own call to entitle() marks it.
 */
package com.htc.stub.vzw;

import com.sun.net.httpserver.HttpExchange;
import com.htc.stub.LoopbackServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EntitlementServer extends LoopbackServer {
    static final String SERVICE_NS = "https://quickaccess.verizonwireless.com/ws/device/service";

    /** A subscriber: the SIM's ICCID and the features paid for. */
    static class Subscriber {
        String iccid;
        final Set<String> features = new HashSet<String>();
    }

    private final Map<String, Subscriber> subscribers = new HashMap<String, Subscriber>();
    /** Number of hasFeature queries answered. */
    public volatile int queries;

    public EntitlementServer() throws IOException {
        listen("/ws/device/service");
    }


    /** Marks the number, with its SIM's ICCID, as paying for the feature (e.g. "MHF"). */
    public synchronized void entitle(String mobileNumber, String iccid, String featureCode) {
        Subscriber s = subscribers.get(mobileNumber);
        if (s == null)
            subscribers.put(mobileNumber, s = new Subscriber());
        s.iccid = iccid;
        s.features.add(featureCode);
    }

    synchronized int status(String mobileNumber, String partialIccid, String featureCode) {
        Subscriber s = subscribers.get(mobileNumber);
        if (s == null || s.iccid == null || partialIccid == null || !s.features.contains(featureCode))
            return -3;
        String last6 = s.iccid.substring(Math.max(0, s.iccid.length() - 6));
        return partialIccid.equals(last6) ? 1 : -3;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String reply;
        try (InputStream in = ex.getRequestBody()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(in);
            NodeList q = doc.getElementsByTagNameNS(SERVICE_NS, "hasFeature");
            if (!"POST".equals(ex.getRequestMethod()) || q.getLength() != 1)
                throw new IllegalArgumentException("no hasFeature query");
            Element e = (Element) q.item(0);
            queries++;
            int status = status(text(e, "mobileNumber"), text(e, "partialICCID"), text(e, "featureCode"));
            reply = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<ns:hasFeatureResponse xmlns:ns=\"" + SERVICE_NS + "\"><return><Status>" + status
                    + "</Status></return></ns:hasFeatureResponse></soap:Body></soap:Envelope>";
        } catch (Exception e) {
            code = 400;
            reply = "";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String text(Element parent, String name) {
        NodeList n = parent.getElementsByTagNameNS(SERVICE_NS, name);
        return n.getLength() == 0 ? null : n.item(0).getTextContent().trim();
    }
}
