/*
 * Stand-in for com.facebook.widget.WebDialog of the Facebook Android SDK 3.x (the feed and requests dialogs),
 * with only the members this project calls. Instead of Facebook's web page it shows the parameters it was
 * given (android.R.id.message) and a button (android.R.id.button1) that sends them as a Graph POST to
 * "{to or me}/feed" or "{to or me}/apprequests" through the stand-in Request, then closes. The listener gets
 * that request's graph object as values, or a FacebookException with its error; cancelling the dialog gives
 * FacebookOperationCanceledException. The listener is called once.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONObject;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Session mSession;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final OnCompleteListener mListener;
    private boolean mCompleted;

    WebDialog(Context context, Session session, String graphPath, Bundle parameters, OnCompleteListener listener) {
        super(context);
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters;
        mListener = listener;

        StringBuilder text = new StringBuilder(graphPath);
        for (String key : new TreeSet<String>(parameters.keySet())) {
            text.append('\n').append(key).append(": ").append(parameters.get(key));
        }
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setText(text);
        Button post = new Button(context);
        post.setId(android.R.id.button1);
        post.setText("Post");
        post.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                post();
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(message);
        layout.addView(post);
        setContentView(layout);

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                complete(null, new FacebookOperationCanceledException("dialog canceled"));
            }
        });
    }

    private void post() {
        Response response = new Request(mSession, mGraphPath, mParameters, HttpMethod.POST).executeAndWait();
        if (response.getError() != null) {
            complete(null, new FacebookException(response.getError().toString()));
        } else {
            Bundle values = new Bundle();
            JSONObject graphObject = response.getGraphObject().getInnerJSONObject();
            for (Iterator<String> keys = graphObject.keys(); keys.hasNext();) {
                String key = keys.next();
                values.putString(key, graphObject.optString(key));
            }
            complete(values, null);
        }
        dismiss();
    }

    private void complete(Bundle values, FacebookException error) {
        if (!mCompleted) {
            mCompleted = true;
            if (mListener != null) {
                mListener.onComplete(values, error);
            }
        }
    }

    public abstract static class BuilderBase<T extends BuilderBase<T>> {
        private final Context mContext;
        private final Session mSession;
        private final Bundle mParameters;
        private final String mAction;
        private String mTo;
        private OnCompleteListener mListener;

        BuilderBase(Context context, Session session, Bundle parameters, String action) {
            mContext = context;
            mSession = session;
            mParameters = parameters;
            mAction = action;
        }

        @SuppressWarnings("unchecked")
        public T setTo(String id) {
            mTo = id;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return (T) this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mSession, (mTo != null ? mTo : "me") + "/" + mAction, mParameters, mListener);
        }
    }

    public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, parameters, "feed");
        }
    }

    public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, parameters, "apprequests");
        }
    }
}
