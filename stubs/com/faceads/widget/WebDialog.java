// Stand-in for the social sign-in SDK's feed dialog (no network): once shown, it completes with a
// new post id when the session is open, and is cancelled otherwise.
package com.faceads.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.faceads.Session;

public class WebDialog extends Dialog {

    public interface e {
        void a(Bundle values, com.faceads.c error);
    }

    public static class d {
        private final Context context;
        private final Session session;
        private e listener;

        public d(Context context, Session session, Bundle params) {
            this.context = context;
            this.session = session;
        }

        public d a(e listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog a() {
            return new WebDialog(context, session, listener);
        }
    }

    private static long nextPost = 5000;

    private final Session session;
    private final e listener;

    WebDialog(Context context, Session session, e listener) {
        super(context);
        this.session = session;
        this.listener = listener;
    }

    @Override
    public void show() {
        super.show();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismiss();
                if (listener == null) return;
                if (session != null && session.b()) {
                    Bundle values = new Bundle();
                    values.putString("post_id", String.valueOf(++nextPost));
                    listener.a(values, null);
                } else {
                    listener.a(new Bundle(), new com.faceads.e("User cancelled"));
                }
            }
        });
    }
}
