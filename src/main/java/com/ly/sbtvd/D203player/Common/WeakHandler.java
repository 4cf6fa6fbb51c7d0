/*
 * All messages and runnables go to one Handler on the given looper. When a message is delivered,
 * the Handler's inner callback looks up the user callback through a weak reference. If that
 * callback is gone, the message is reported as unhandled. The strong mCallback field keeps the
 * callback reachable for as long as this WeakHandler is, so messages are dropped only after both
 * are unreachable. Every other method delegates directly.
 */
package com.ly.sbtvd.D203player.Common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler whose queued messages reach the callback only through a weak reference, so pending
 * messages do not keep the callback's owner alive. The owner keeps the callback through this
 * object.
 */
public class WeakHandler {
    /**
     * Strong hold on the callback; without it, an anonymous callback could be collected while its
     * messages still wait.
     */
    private final Handler.Callback mCallback;
    private final Handler mHandler;

    public WeakHandler(Looper looper, Handler.Callback callback) {
        mCallback = callback;
        final WeakReference<Handler.Callback> ref = new WeakReference<>(callback);
        mHandler = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Handler.Callback cb = ref.get();
                // Returns false once the callback has been collected, so the message counts as
                // unhandled.
                return cb != null && cb.handleMessage(msg);
            }
        });
    }

    public Message obtainMessage(int what) {
        return mHandler.obtainMessage(what);
    }

    public boolean sendEmptyMessage(int what) {
        return mHandler.sendEmptyMessage(what);
    }

    public boolean sendEmptyMessageDelayed(int what, long delayMillis) {
        return mHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public boolean sendMessageDelayed(Message msg, long delayMillis) {
        return mHandler.sendMessageDelayed(msg, delayMillis);
    }

    public void removeMessages(int what) {
        mHandler.removeMessages(what);
    }

    public boolean postDelayed(Runnable r, long delayMillis) {
        return mHandler.postDelayed(r, delayMillis);
    }

    public void removeCallbacks(Runnable r) {
        mHandler.removeCallbacks(r);
    }
}
