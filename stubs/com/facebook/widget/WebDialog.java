// Stand-in for the Facebook SDK's WebDialog, with Facebook's dialogs behind it: it completes as
// soon as it is shown. "feed" posts its parameters to me/feed and completes with post_id;
// "apprequests" stores a request for its "to" and completes with request and to; any other
// method completes with nothing, as a dialog that the user closed.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {
        private final Context context;
        private final Session session;
        private final String action;
        private final Bundle parameters;
        private OnCompleteListener listener;

        public Builder(Context context, Session session, String action, Bundle parameters) {
            this.context = context;
            this.session = session;
            this.action = action;
            this.parameters = parameters == null ? new Bundle() : parameters;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(this);
        }
    }

    private final Builder builder;

    private WebDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
    }

    @Override
    public void show() {
        super.show();
        Bundle values = new Bundle();
        FacebookException error = null;
        if ("feed".equals(builder.action) || "apprequests".equals(builder.action)) {
            boolean feed = "feed".equals(builder.action);
            Response response = new Request(builder.session, feed ? "me/feed" : "apprequests",
                    builder.parameters, HttpMethod.POST).executeAndWait();
            if (response.getError() != null) {
                error = new FacebookException(response.getError().getErrorMessage());
            } else {
                String id = response.getGraphObject().getInnerJSONObject().optString("id");
                if (feed) {
                    values.putString("post_id", id);
                } else {
                    values.putString("request", id);
                    values.putString("to", builder.parameters.getString("to"));
                }
            }
        }
        dismiss();
        if (builder.listener != null)
            builder.listener.onComplete(values, error);
    }
}
