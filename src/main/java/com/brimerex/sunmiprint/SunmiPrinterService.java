/*
 * Holds the one process-wide connection to the printer's AIDL service and hands worker threads the
 * current binder through getService. bind and unbind keep a count: the first bind connects and the
 * last unbind tears the connection down. Between those, a main-thread retry runs every 2.5 s until
 * onServiceConnected stores the binder. The binder field is volatile because the connection
 * callbacks write it on the main thread while other threads read it. BlockingCallback turns one
 * asynchronous ICallback reply into a timed wait.
 */
package com.brimerex.sunmiprint;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Process-wide singleton that connects to Sunmi's OS printer AIDL service.
 * Calls to {@link #bind(Context)} and {@link #unbind(Context)} are counted;
 * the connection is released when the last binder unbinds.
 */
public final class SunmiPrinterService {
    private static final String TAG = "SunmiPrinterService";

    private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    private static final String SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";
    private static final String SERVICE_CLASS = "woyou.aidlservice.jiuiv5.WoyouService";

    private static SunmiPrinterService instance;

    private volatile IWoyouService woyouService;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Number of bind calls not yet matched by unbind; changed only inside the synchronized bind
     * and unbind.
     */
    private volatile int bindCount;
    private Context appContext;
    /**
     * True from a bind until the last unbind; retryBind and the disconnect handler check it, so
     * neither reconnects after teardown.
     */
    private volatile boolean bindRequested;
    /**
     * Set when bindService accepted the connection and it is still registered; both unbindService
     * calls are guarded by it.
     */
    private volatile boolean connectionRegistered;

    private static final long RETRY_MS = 2500L;
    private final Runnable retryBind = new Runnable() {
        @Override public void run() {
            // Does nothing once the binder is present or binding is no longer wanted. Otherwise it
            // reconnects, and connect posts it again while the binder stays null, which gives a
            // loop every 2.5 s.
            if (!bindRequested || woyouService != null || appContext == null) return;
            Log.w(TAG, "printer service still unbound, retrying official bind");
            connect(appContext, true);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
            // Cancels any pending retry now that the binder has arrived.
            mainHandler.removeCallbacks(retryBind);
            Log.i(TAG, "printer service connected: " + name + " binder=" + (woyouService != null));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "printer service disconnected: " + name);
            woyouService = null;
            // The binding itself stays registered after a disconnect; the retry rebinds after 2.5
            // s only if a client still wants the service.
            if (bindRequested) {
                mainHandler.removeCallbacks(retryBind);
                mainHandler.postDelayed(retryBind, RETRY_MS);
            }
        }
    };

    private SunmiPrinterService() {}

    public static synchronized SunmiPrinterService getInstance() {
        if (instance == null) {
            instance = new SunmiPrinterService();
        }
        return instance;
    }

    /**
     * Keeps the application context, not the caller's, for later retries. A nested bind only
     * raises the count.
     */
    public synchronized void bind(Context context) {
        appContext = context.getApplicationContext();
        bindRequested = true;
        if (bindCount == 0) connect(appContext, false);
        bindCount++;
    }

    /**
     * A retry first drops the old registration and then binds by explicit component. A first
     * attempt binds by package and action, and falls back to the component intent when refused.
     * startService is sent before binding in both cases. A retry is posted whenever the binder is
     * still null, since onServiceConnected arrives later and cancels it.
     */
    private synchronized void connect(Context ctx, boolean retry) {
        if (woyouService != null) return;
        if (retry && connectionRegistered) {
            try { ctx.unbindService(connection); } catch (IllegalArgumentException ignored) {}
            connectionRegistered = false;
        }

        Intent pkgIntent = officialIntent();
        startPrinterService(ctx, pkgIntent);

        if (!connectionRegistered) {
            Intent primary = retry ? componentIntent() : pkgIntent;
            boolean accepted = bindOnce(ctx, primary, retry ? "WoyouService-component" : "package+action");
            if (!accepted && !retry) {
                Intent fallback = componentIntent();
                startPrinterService(ctx, fallback);
                accepted = bindOnce(ctx, fallback, "WoyouService-component");
            }
            // A refused bind leaves this false, so the next retry binds again without unbinding
            // first.
            connectionRegistered = accepted;
        }
        if (woyouService == null) {
            mainHandler.removeCallbacks(retryBind);
            mainHandler.postDelayed(retryBind, RETRY_MS);
        }
    }

    private static Intent officialIntent() {
        Intent intent = new Intent();
        intent.setPackage(SERVICE_PACKAGE);
        intent.setAction(SERVICE_ACTION);
        return intent;
    }

    private static Intent componentIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(SERVICE_PACKAGE, SERVICE_CLASS));
        return intent;
    }

    private static void startPrinterService(Context ctx, Intent intent) {
        try {
            ctx.startService(intent);
        } catch (Throwable t) {
            Log.w(TAG, "startService failed for " + intent, t);
        }
    }

    /**
     * Returns false instead of throwing when bindService rejects the intent or lacks permission.
     */
    private boolean bindOnce(Context ctx, Intent intent, String label) {
        try {
            boolean ok = ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            Log.i(TAG, "bindService[" + label + "] accepted=" + ok);
            return ok;
        } catch (SecurityException | IllegalArgumentException t) {
            Log.w(TAG, "bindService[" + label + "] threw", t);
            return false;
        }
    }

    /**
     * Unbinds beyond the bind count are ignored. On the last unbind, bindRequested is cleared so
     * no later retry or disconnect reconnects, and the binder reference is dropped.
     */
    public synchronized void unbind(Context context) {
        if (bindCount <= 0) return;
        bindCount--;
        if (bindCount == 0) {
            bindRequested = false;
            mainHandler.removeCallbacks(retryBind);
            if (connectionRegistered) {
                try {
                    context.getApplicationContext().unbindService(connection);
                } catch (IllegalArgumentException ignored) {}
                connectionRegistered = false;
            }
            woyouService = null;
        }
    }

    /**
     * Can return null at any moment, including right after a disconnect, so callers check it
     * before use.
     */
    public IWoyouService getService() {
        return woyouService;
    }

    /** Callback that ignores results and only logs printer errors. */
    public ICallback emptyCallback() {
        // Print result code 0 is treated as success; other codes and raised exceptions are only
        // logged.
        return new ICallback.Stub() {
            @Override public void onRunResult(boolean isSuccess) {}
            @Override public void onReturnString(String result) {}
            @Override public void onRaiseException(int code, String msg) {
                Log.w(TAG, "printer exception code=" + code + " msg=" + msg);
            }
            @Override public void onPrintResult(int code, String msg) {
                if (code != 0) Log.w(TAG, "print result code=" + code + " msg=" + msg);
            }
        };
    }

    public BlockingCallback blockingCallback(long timeoutMs) {
        return new BlockingCallback(timeoutMs);
    }

    /**
     * One-shot: the latch counts down on the first callback of any kind, and compareAndSet keeps
     * only the first failure in error.
     */
    public static final class BlockingCallback {
        private final CountDownLatch latch = new CountDownLatch(1);
        private final AtomicReference<String> error = new AtomicReference<>(null);
        private final long timeoutMs;

        BlockingCallback(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        public ICallback asCallback() {
            return new ICallback.Stub() {
                @Override public void onRunResult(boolean isSuccess) {
                    if (!isSuccess) error.compareAndSet(null, "AIDL reported isSuccess=false");
                    latch.countDown();
                }

                // A returned string counts as completion with no error.
                @Override public void onReturnString(String result) {
                    latch.countDown();
                }

                @Override public void onRaiseException(int code, String msg) {
                    error.compareAndSet(null, "code=" + code + " msg=" + msg);
                    Log.w(TAG, "printer exception code=" + code + " msg=" + msg);
                    latch.countDown();
                }

                @Override public void onPrintResult(int code, String msg) {
                    if (code != 0) error.compareAndSet(null, "printResult code=" + code + " msg=" + msg);
                    latch.countDown();
                }
            };
        }

        /**
         * Returns false on timeout or interrupt, and restores the interrupt flag for the caller.
         */
        public boolean await() {
            try {
                return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        public String error() {
            return error.get();
        }
    }
}
