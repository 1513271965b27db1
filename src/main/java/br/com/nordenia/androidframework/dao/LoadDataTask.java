package br.com.nordenia.androidframework.dao;

import android.os.Handler;
import android.os.Looper;

import br.com.nordenia.androidframework.net.Connection;

import java.util.List;

/**
 * Loads a DAO's local rows, then its remote rows, on its own thread; the listener gets onLoad with
 * the local rows, then onUpdate with the remote ones (null when only local rows are asked for or
 * the remote load fails), both on the main thread.
 */
public class LoadDataTask<T> implements Runnable {

    public interface LoadListener<T> {
        void onLoad(List<T> list);

        void onUpdate(List<T> list);
    }

    private final GenericDao<T> mDao;
    private final boolean mOnlyLocal;
    private final Connection mConnection = new Connection();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile LoadListener<T> mListener;

    LoadDataTask(GenericDao<T> dao, LoadListener<T> listener, boolean onlyLocal) {
        mDao = dao;
        mListener = listener;
        mOnlyLocal = onlyLocal;
    }

    @Override
    public void run() {
        post(mDao.getFromLocal(), true);
        if (mListener != null) {
            post(mOnlyLocal ? null : mDao.getFromRemote(mConnection), false);
        }
    }

    private void post(final List<T> list, final boolean local) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LoadListener<T> listener = mListener;
                if (listener != null) {
                    if (local) {
                        listener.onLoad(list);
                    } else {
                        listener.onUpdate(list);
                    }
                }
            }
        });
    }

    /**
     * Drops the listener and stops a remote load under way.
     */
    public void cancel() {
        mListener = null;
        mConnection.cancel();
    }
}
