/*
 * Hands each network outcome to the ProvisioningHandler's thread: a response becomes a message
 * whose arg1 is the result code and whose obj is the raw text and parsed document, while a sent
 * request is only logged, and only in debug builds.
 */
package com.htc.tetheringguard.Verizon;

import android.util.Log;

/**
 * Maps each response to a handler message by matching the request path against the client's paths.
 * A null or unmatched path is ignored.
 */
class ProvisioningCallback implements RequestListener
{
    final ProvisioningHandler handler;

    ProvisioningCallback(ProvisioningHandler handler) {this.handler = handler;}

    @Override
    public void onResponse(int result, String method, String path, String message, Object dom)
    {
        if (path != null) {
            Object[] params=new Object[] {message,dom};

            // Responses to the WSDL path become message 4, to the provisioning path message 7, and
            // to the backend path or a pending redirect target message 10.
            if (path.equals(handler.manager.wsdlPath)) {
                handler.sendMessage(handler.obtainMessage(4,result,0,params));
            } else if (path.equals(handler.manager.provisioningPath)) {
                handler.sendMessage(handler.obtainMessage(7,result,0,params));
            } else if (path.equals(handler.manager.backendPath)) {
                handler.sendMessage(handler.obtainMessage(10,result,0,params));
            } else if (path.equals(handler.manager.expectedRewriteUrl)) {
                handler.manager.expectedRewriteUrl = "<none>";
                handler.sendMessage(handler.obtainMessage(10,result,0,params));
            }
        }
    }

    @Override
    public void onRequestSent(String method, String path, String message)
    {
        if (ProvisioningClient.DEBUG) {
            Log.d(handler.manager.tag+"Cm","Request send start ------------------------");
            Log.d(handler.manager.tag+"Cm",message);
            Log.d(handler.manager.tag+"Cm","Request send end ------------------------");
        }
    }
}
