package br.com.nordenia.androidframework.dao;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import br.com.nordenia.androidframework.app.App;
import br.com.nordenia.androidframework.net.Connection;

/**
 * One web-service client: run answers an action with a Message (arg1 1 on success) whose data holds
 * the server's text under "server_response" and a readable text under "message".
 */
public abstract class WebService {

    private volatile boolean mStop = false;

    /**
     * Runs the action off the main thread; null means there is nothing to report.
     */
    public abstract Message run(Context context, Connection connection, int action, Bundle args);

    public void stop() {
        mStop = true;
    }

    public boolean isStop() {
        return mStop;
    }

    /**
     * The server's text; an empty JSON object when the request got no answer, so the message set
     * for that stays.
     */
    public String getResponse(Message message) {
        String response = message.getData().getString("server_response");
        return response != null ? response : "{}";
    }

    public CharSequence getString(int resId) {
        return App.getContext().getText(resId);
    }

    public static String getMessage(Message message) {
        CharSequence text = message.getData().getCharSequence("message");
        return text != null ? text.toString() : null;
    }
}
