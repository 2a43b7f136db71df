// Stand-in for the social sign-in SDK's feed dialog (no network): once shown, it completes with a
// new post id when the session is open, and is cancelled otherwise.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Session session;
        private OnCompleteListener listener;

        /**
         * The params bundle is ignored in this stub, unlike the SDK, where it fills the feed
         * dialog's fields.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.session = session;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, session, listener);
        }
    }

    private static long nextPost = 5000;

    private final Session session;
    private final OnCompleteListener listener;

    WebDialog(Context context, Session session, OnCompleteListener listener) {
        super(context);
        this.session = session;
        this.listener = listener;
    }

    @Override
    public void show() {
        // No web page loads here: the dialog closes on the next main-loop pass and reports its
        // result at once.
        super.show();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dismiss();
                if (listener == null) return;
                if (session != null && session.isOpened()) {
                    Bundle values = new Bundle();
                    values.putString("post_id", String.valueOf(++nextPost));
                    listener.onComplete(values, null);
                } else {
                    listener.onComplete(new Bundle(), new FacebookOperationCanceledException("User cancelled"));
                }
            }
        });
    }
}
