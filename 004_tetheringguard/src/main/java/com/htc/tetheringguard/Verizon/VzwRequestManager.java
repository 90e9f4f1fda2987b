/*
 * Keeps one static manager holding a base URL, a listener and the single current HttpTask, plus
 * helpers that render HTTP messages as text. configure must run first; until then every start call
 * returns null and cancelRequest does nothing. Each start replaces the current task, bumps
 * requestCounter and starts a new RequestWatchdog, and cancelRequest acts only on the task that is
 * still current.
 */
package com.htc.tetheringguard.Verizon;

import android.util.Log;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

public class VzwRequestManager {

    // static instance
    static VzwRequestManager instance = null;

    /**
     * When true, dumpMessage leaves out the header lines and the blank line after them.
     */
    static boolean omitHeaders = false;
    static String lastResponseBody;

    public String baseUrl = null;
    public RequestListener callback = null;

    HttpTask currentRequest = null;
    long requestCounter = 0;

    public static HttpTask startRequest(String method, String url, String path, String[] headers, String body) {
        return startRequestWithBody(method, url, path, headers, body, null);
    }

    public static HttpTask startRequestWithBody(String method, String url, String path, String[] headers, String body, String contentType) {
        HttpTask rs = null;
        if (instance != null) {
            // Skips 0 when the counter wraps, so after any start it is nonzero, and 0 means
            // nothing has started since configure.
            if (++instance.requestCounter == 0) instance.requestCounter++;
            instance.currentRequest = new HttpTask();
            instance.currentRequest.prepare(method, url, path, headers, body, contentType);
            new RequestWatchdog().start();
            rs = instance.currentRequest;
        }
        return rs;
    }

    public static HttpTask startGetRequest(String url, String path, String[] headers) {
        return startRequestWithBody(HttpGet.METHOD_NAME, url, path, headers, null, null);
    }

    /**
     * Renders the request or status line, then the headers and a blank line unless omitHeaders is
     * set, then the body from readBody; a null message gives null. Reading the body drains its
     * stream, so the text is also kept in lastResponseBody.
     */
    static String dumpMessage(HttpMessage msg) {
        String dump = null;
        if (msg != null) {
            StringBuffer sb = new StringBuffer();
            String str = null;
            if (msg instanceof HttpRequestBase) {
                RequestLine line = ((HttpRequestBase)msg).getRequestLine();
                str = line + "\n";
                sb.append(str);
            }
            else if (msg instanceof HttpResponse) {
                StatusLine line = ((HttpResponse)msg).getStatusLine();
                str = line + "\n";
                sb.append(str);
            }
            if (!omitHeaders) {
                Header[] hds = msg.getAllHeaders();
                for (int i = 0; i < hds.length; ++i) {
                    String hd = hds[i].getName() + ": " + hds[i].getValue() + "\n";
                    sb.append(hd);
                }
                str = "\n";
                sb.append(str);
            }
            str = readBody(msg);
            if (str != null) {
                sb.append(str);
            }
            dump = sb.toString();
        }
        return dump;
    }

    public static void cancelRequest(HttpTask task, boolean mayInterruptIfRunning) {
        // Clears currentRequest before cancelling, so a task already replaced by a newer start, or
        // passed in again later, is ignored.
        if (instance != null && task != null && instance.currentRequest == task) {
            Log.d("my", "*cmd_cancel");
            instance.currentRequest = null;
            task.cancel(mayInterruptIfRunning);
        }
    }

    public static void configure(String base, RequestListener callback) {
        if (instance == null) {
            instance = new VzwRequestManager();
        }
        instance.baseUrl = base;
        instance.callback = callback;
        instance.currentRequest = null;
        instance.requestCounter = 0;
    }

    /**
     * Clears lastResponseBody first, so it ends null for messages without an entity. Only POST,
     * PUT and response entities are read. The buffer is the declared content length, or 100000
     * bytes when the length is unknown or zero. Reading stops at end of stream or when the buffer
     * fills, so longer bodies are cut. Bytes are decoded with the platform default charset, and if
     * reading throws, the result is null.
     */
    static String readBody(HttpMessage msg) {
        String response = null;
        lastResponseBody = null;
        if (msg != null) {
            HttpEntity entity = null;
            if (msg instanceof HttpPost) {
                entity = ((HttpPost)msg).getEntity();
            }
            else if (msg instanceof HttpPut) {
                entity = ((HttpPut)msg).getEntity();
            }
            else if (msg instanceof HttpResponse) {
                entity = ((HttpResponse)msg).getEntity();
            }
            if (entity != null) {
                int len = (int)entity.getContentLength();
                if (len <= 0) len = 100000;
                byte[] data = new byte[len];
                int idx = 0, count;
                try {
                    InputStream is = entity.getContent();
                    while ((count = is.read(data, idx, len - idx)) > 0) {
                        idx += count;
                    }
                    response = new String(data, 0, idx);
                    is.close();
                }
                catch (Exception e) {
                    Log.d("my", "*read exception", e);
                }
                lastResponseBody = response;
            }
        }
        return response;
    }
}
