// Stand-in for the social sign-in SDK (no network): answers the app's requests from the signed-in
// account. "me" gives its id and name; a POST stores nothing and answers with a new id; other
// reads give an empty list. Without an open session every request answers with an error.
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private static final AtomicLong nextId = new AtomicLong(1000);

    private final Session session;
    private final String path;
    private final HttpMethod method;
    private final Callback callback;

    public Request(Session session, String path, Bundle params, HttpMethod method) {
        this(session, path, params, method, null);
    }

    public Request(Session session, String path, Bundle params, HttpMethod method, Callback callback) {
        this.session = session;
        this.path = path;
        this.method = method;
        this.callback = callback;
    }

    /** Runs the request and waits for its answer. */
    public Response executeAndWait() {
        try {
            if (session == null || !session.isOpened())
                return new Response(new Response.Error("Not signed in"), null);
            JSONObject json = new JSONObject();
            if (method == HttpMethod.POST) {
                json.put("id", String.valueOf(nextId.incrementAndGet()));
            } else if (method == HttpMethod.DELETE) {
                json.put("success", true);
            } else if (path.equals("me")) {
                String name = session.accountName();
                json.put("id", UUID.nameUUIDFromBytes(name.getBytes("UTF-8")).toString());
                json.put("name", name);
                json.put("picture", new JSONObject().put("data", new JSONObject().put("url", "")));
            } else {
                json.put("data", new JSONArray());
            }
            return new Response(null, json);
        } catch (Exception ex) {
            return new Response(new Response.Error(ex.toString()), null);
        }
    }

    /** Runs the request; the answer reaches the callback on the main thread. */
    public void executeAsync() {
        // Runs the request at once on the caller's thread, unlike the SDK, which sends it in the
        // background.
        final Response response = executeAndWait();
        Session.main(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onCompleted(response);
            }
        });
    }
}
