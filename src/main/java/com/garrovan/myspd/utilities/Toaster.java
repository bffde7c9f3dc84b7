/*
 * Queues every toast request as a Runnable on a handler bound to the main looper, so callers on
 * any thread can toast without touching the UI thread themselves. The two resource-id overloads
 * resolve their strings first and funnel into the String overload, so all three share the same
 * posting path. One instance serves the whole injector, holding only the application context.
 */
package com.garrovan.myspd.utilities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Shows short toasts on the main thread, whichever thread asks.
 */
@Singleton
public class Toaster implements IToaster {
    private final Context mContext;
    /**
     * Built on the main looper rather than the calling thread's, so posted toasts always show on
     * the UI thread even when toast is called from a worker.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Inject
    public Toaster(Context pContext) {
        // The singleton outlives any single screen, so it keeps the application context instead of
        // whatever context was injected.
        mContext = pContext.getApplicationContext();
    }

    @Override
    public void toast(final String pMessage) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, pMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void toast(final int pResId) {
        toast(mContext.getString(pResId));
    }

    @Override
    public void toast(final int pResId, final Object... pArgs) {
        // pArgs fill the resource's format specifiers, as with String.format.
        toast(mContext.getString(pResId, pArgs));
    }
}
