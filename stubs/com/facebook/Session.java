// Stand-in for the social sign-in SDK, which is a sign-in service and is not rebuilt here. No
// network: the login and permission screens are started for result with request code 64206, and
// their result signs in only when the run names an account in the system property
// "facebook.account" (the account's name). Otherwise the login ends as CLOSED_LOGIN_FAILED.
// Callbacks come on the main thread, once per state change.
package com.facebook;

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

    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 64206;
    public static final String ACCOUNT_PROPERTY = "facebook.account";

    private static Session active;

    private final String appId;
    private final Set<StatusCallback> callbacks = new LinkedHashSet<>();
    private SessionState state = SessionState.CREATED;
    private AccessToken token;
    private List<String> pending;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Builds a session. */
    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Session build() {
            // The application id here is the package name, unlike the SDK, which reads the app id
            // from the manifest metadata.
            return new Session(context.getPackageName());
        }
    }

    /** A request for more permissions. */
    public static class NewPermissionsRequest {
        final Activity activity;
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }

        /**
         * The behaviour is dropped in this stub, unlike the SDK, which keeps it for the login
         * screen.
         */
        public NewPermissionsRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }
    }

    /** A request to open the session for reading. */
    public static class OpenRequest {
        final Activity activity;
        StatusCallback callback;
        List<String> permissions = new ArrayList<>();

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        /**
         * The behaviour is dropped here too, unlike the SDK.
         */
        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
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

    /**
     * allowLoginUI is ignored and the login screen always starts, unlike the SDK, which opens
     * nothing and returns null when there is no cached token and no login UI is allowed.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Builder(activity).build();
        setActiveSession(session);
        OpenRequest request = new OpenRequest(activity).setCallback(callback);
        session.openForRead(request);
        return session;
    }

    public void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    public void open(AccessToken accessToken, StatusCallback callback) {
        callbacks.add(callback);
        token = accessToken;
        setState(SessionState.OPENED);
    }

    public void openForRead(OpenRequest request) {
        if (request.callback != null) callbacks.add(request.callback);
        pending = new ArrayList<>(request.permissions);
        state = SessionState.OPENING;
        startLogin(request.activity);
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        // Read permissions take the same path as publish ones in this stub, unlike the SDK, which
        // keeps the two kinds apart.
        requestNewPublishPermissions(request);
    }

    public void requestNewPublishPermissions(final NewPermissionsRequest request) {
        pending = new ArrayList<>(request.permissions);
        startLogin(request.activity);
    }

    private void startLogin(final Activity activity) {
        main(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(new Intent("com.facebook.LOGIN"), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
            }
        });
    }

    /** The login or permission screen's result. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || pending == null) return false;
        List<String> asked = pending;
        pending = null;
        String account = System.getProperty(ACCOUNT_PROPERTY);
        boolean ok = resultCode == Activity.RESULT_OK && account != null && !account.isEmpty();
        if (state == SessionState.OPENING) {
            if (ok) {
                // The token is made locally with a random value and a one-hour expiry, where the
                // SDK gets both from the sign-in server.
                token = new AccessToken(UUID.randomUUID().toString(), new Date(System.currentTimeMillis() + 3600_000L), asked);
                setState(SessionState.OPENED);
            } else {
                setState(SessionState.CLOSED_LOGIN_FAILED);
            }
        } else if (ok && isOpened()) {
            List<String> all = new ArrayList<>(token.permissions);
            all.addAll(asked);
            token = new AccessToken(token.token, token.expires, all);
            setState(SessionState.OPENED_TOKEN_UPDATED);
        }
        return true;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public SessionState getState() {
        return state;
    }

    public String getApplicationId() {
        return appId;
    }

    public String getAccessToken() {
        return token != null ? token.token : null;
    }

    public Date getExpirationDate() {
        return token != null ? token.expires : null;
    }

    public List<String> getPermissions() {
        return token != null ? token.permissions : new ArrayList<String>();
    }

    public void closeAndClearTokenInformation() {
        token = null;
        setState(SessionState.CLOSED);
    }

    /** The name of the signed-in account, or null. */
    String accountName() {
        return isOpened() ? System.getProperty(ACCOUNT_PROPERTY) : null;
    }

    private void setState(final SessionState newState) {
        state = newState;
        final List<StatusCallback> list = new ArrayList<>(callbacks);
        main(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : list)
                    callback.call(Session.this, newState, null);
            }
        });
    }

    static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
