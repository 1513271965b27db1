package br.com.nordenia.androidframework.dao;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import br.com.nordenia.androidframework.net.Connection;

/**
 * Runs one WebService action on its own thread and hands the resulting message, with what set to
 * the action, to the listener on the main thread.
 */
public class WebServiceTask implements Runnable {

    public interface ResultListener {
        void onFinish(Message message);
    }

    private final Context mContext;
    private final int mAction;
    private final WebService mService;
    private final Bundle mArgs;
    private final Connection mConnection = new Connection();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile ResultListener mListener;

    private WebServiceTask(Context context, int action, WebService service, ResultListener listener, Bundle args) {
        mContext = context;
        mAction = action;
        mService = service;
        mListener = listener;
        mArgs = args;
    }

    public static WebServiceTask start(Context context, int action, WebService service, ResultListener listener, Bundle args) {
        WebServiceTask task = new WebServiceTask(context, action, service, listener, args);
        new Thread(task).start();
        return task;
    }

    @Override
    public void run() {
        final Message message = mService.run(mContext, mConnection, mAction, mArgs);
        if (message == null) {
            return;
        }
        message.what = mAction;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ResultListener listener = mListener;
                if (listener != null) {
                    listener.onFinish(message);
                }
            }
        });
    }

    /**
     * Stops the service and the running request; no callback follows.
     */
    public void cancel() {
        mListener = null;
        mService.stop();
        mConnection.cancel();
    }
}
