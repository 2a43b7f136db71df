// Stand-in for the social sign-in SDK, which is a sign-in service and is not rebuilt here. No
// network: the login and permission screens are started for result with request code 64206, and
// their result signs in only when the run names an account in the system property
// "faceads.account" (the account's name). Otherwise the login ends as CLOSED_LOGIN_FAILED.
// Callbacks come on the main thread, once per state change.
package com.faceads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Session {

    public static final int REQUEST_CODE = 64206;
    public static final String ACCOUNT_PROPERTY = "faceads.account";

    private static Session active;

    private final String appId;
    private final Set<f> callbacks = new LinkedHashSet<>();
    private SessionState state = SessionState.CREATED;
    private AccessToken token;
    private List<String> pending;

    public interface f {
        void a(Session session, SessionState state, Exception exception);
    }

    /** Builds a session. */
    public static class a {
        private final Context context;

        public a(Context context) {
            this.context = context;
        }

        public Session a() {
            return new Session(context.getPackageName());
        }
    }

    /** A request for more permissions. */
    public static class b {
        final Activity activity;
        final List<String> permissions;

        public b(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }

        public b b(SessionLoginBehavior behavior) {
            return this;
        }
    }

    /** A request to open the session for reading. */
    public static class c {
        final Activity activity;
        f callback;
        List<String> permissions = new ArrayList<>();

        public c(Activity activity) {
            this.activity = activity;
        }

        public c b(SessionLoginBehavior behavior) {
            return this;
        }

        public c b(f callback) {
            this.callback = callback;
            return this;
        }

        public c b(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    Session(String appId) {
        this.appId = appId;
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, f callback) {
        Session session = new a(activity).a();
        setActiveSession(session);
        c request = new c(activity).b(callback);
        session.a(request);
        return session;
    }

    public void a(f callback) {
        callbacks.add(callback);
    }

    public void a(AccessToken accessToken, f callback) {
        callbacks.add(callback);
        token = accessToken;
        setState(SessionState.OPENED);
    }

    public void a(c request) {
        if (request.callback != null) callbacks.add(request.callback);
        pending = new ArrayList<>(request.permissions);
        state = SessionState.OPENING;
        startLogin(request.activity);
    }

    public void a(b request) {
        b(request);
    }

    public void b(final b request) {
        pending = new ArrayList<>(request.permissions);
        startLogin(request.activity);
    }

    private void startLogin(final Activity activity) {
        main(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(new Intent("com.faceads.LOGIN"), REQUEST_CODE);
            }
        });
    }

    /** The login or permission screen's result. */
    public boolean a(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null) return false;
        List<String> asked = pending;
        pending = null;
        String account = System.getProperty(ACCOUNT_PROPERTY);
        boolean ok = resultCode == Activity.RESULT_OK && account != null && !account.isEmpty();
        if (state == SessionState.OPENING) {
            if (ok) {
                token = new AccessToken(UUID.randomUUID().toString(), new Date(System.currentTimeMillis() + 3600_000L), asked);
                setState(SessionState.OPENED);
            } else {
                setState(SessionState.CLOSED_LOGIN_FAILED);
            }
        } else if (ok && b()) {
            List<String> all = new ArrayList<>(token.permissions);
            all.addAll(asked);
            token = new AccessToken(token.token, token.expires, all);
            setState(SessionState.OPENED_TOKEN_UPDATED);
        }
        return true;
    }

    public boolean b() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean c() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public SessionState d() {
        return state;
    }

    public String e() {
        return appId;
    }

    public String f() {
        return token != null ? token.token : null;
    }

    public Date g() {
        return token != null ? token.expires : null;
    }

    public List<String> h() {
        return token != null ? token.permissions : new ArrayList<String>();
    }

    public void j() {
        token = null;
        setState(SessionState.CLOSED);
    }

    /** The name of the signed-in account, or null. */
    String accountName() {
        return b() ? System.getProperty(ACCOUNT_PROPERTY) : null;
    }

    private void setState(final SessionState newState) {
        state = newState;
        final List<f> list = new ArrayList<>(callbacks);
        main(new Runnable() {
            @Override
            public void run() {
                for (f callback : list)
                    callback.a(Session.this, newState, null);
            }
        });
    }

    static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
