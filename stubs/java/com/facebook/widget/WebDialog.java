// Stand-in for the Facebook SDK's WebDialog: the app request page, here a dialog with Send and Cancel buttons.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * The requests dialog shows the message and the recipient. Send (view id android.R.id.button1)
 * completes with values "to[0]" = the recipient's id; Cancel (android.R.id.button2) or back
 * completes with a FacebookException.
 */
public class WebDialog extends Dialog {

    private final OnCompleteListener listener;
    private boolean completed;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    /**
     * In this stub no web page is loaded: a local layout shows the message and recipient. The
     * Facebook SDK instead shows its request page in a web view.
     */
    private WebDialog(Context context, String message, final String to, OnCompleteListener listener) {
        super(context);
        this.listener = listener;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);
        TextView text = new TextView(context);
        text.setText((message != null ? message + "\n" : "") + "To: " + to);
        layout.addView(text);
        Button send = new Button(context);
        send.setId(android.R.id.button1);
        send.setText("Send");
        send.setOnClickListener(v -> {
            Bundle values = new Bundle();
            values.putString("to[0]", to);
            complete(values, null);
        });
        layout.addView(send);
        Button cancel = new Button(context);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> cancel());
        layout.addView(cancel);
        setOnCancelListener(d -> complete(null, new FacebookException("User canceled the request")));
        setContentView(layout);
    }

    private void complete(Bundle values, FacebookException error) {
        if (completed) {
            return;
        }
        completed = true;
        dismiss();
        if (listener != null) {
            listener.onComplete(values, error);
        }
    }

    public static class RequestsDialogBuilder {

        private final Context context;
        private String message;
        private String to;
        private OnCompleteListener listener;

        /**
         * The session is ignored in this stub. The Facebook SDK uses it to authorize the request
         * page.
         */
        public RequestsDialogBuilder(Context context, Session session) {
            this.context = context;
        }

        public RequestsDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public RequestsDialogBuilder setTo(String to) {
            this.to = to;
            return this;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, message, to, listener);
        }
    }
}
