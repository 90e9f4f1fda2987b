/* Stand-in for the maker's social-network library factory (com.htc.socialnetwork.SocialNetworkFactory): hands out
 * one client per service name and application. The clients live in the parts: a name maps to a class name
 * (below), loaded through the caller's class loader and built with its (Context)
 * constructor. */
package com.htc.socialnetwork;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SocialNetworkFactory {
    private static final Map<String, String> sClassNames = new HashMap<String, String>();
    private static final Map<String, SocialNetworkClient> sClients = new HashMap<String, SocialNetworkClient>();

    static {
        sClassNames.put("flickr", "com.htc.socialnetwork.flickr.FlickrClient");
        sClassNames.put("facebook", "com.htc.socialnetwork.facebook.FacebookClient");
    }

    public static synchronized SocialNetworkClient getSNClientByName(String name, Context context)
            throws SocialNetworkException {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        SocialNetworkClient client = sClients.get(name);
        if (client != null && client.mContext == app) return client;
        String className = sClassNames.get(name);
        if (className == null) {
            throw new SocialNetworkException(SocialNetworkException.ERROR_UNKNOWN_SERVICE, "no client for " + name);
        }
        try {
            client = (SocialNetworkClient) Class.forName(className, true, context.getClassLoader())
                    .getConstructor(Context.class).newInstance(app);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new SocialNetworkException(SocialNetworkException.ERROR_UNKNOWN_SERVICE, e);
        }
        sClients.put(name, client);
        return client;
    }
}
