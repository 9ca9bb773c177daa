/*
 * Holds three Handlers created once: two on their own started HandlerThreads and one on the main
 * looper. The singleton is built lazily the first time getInstance touches InstanceHolder, and
 * class initialization makes that creation thread-safe. The threads are not stopped anywhere in
 * this class.
 */
package com.adsdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class HandlerThreads {
    private final Handler ioHandler;
    private final Handler mainHandler;
    private final Handler controllerHandler;

    public static HandlerThreads getInstance() {
        return InstanceHolder.getInstance();
    }

    public Handler getIoHandler() {
        return ioHandler;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    private HandlerThreads() {
        final HandlerThread ioThread = new HandlerThread("example.prilaren");
        ioThread.start();
        // getLooper waits until the started thread has prepared its looper, so start() must come
        // before it.
        ioHandler = new Handler(ioThread.getLooper());

        mainHandler = new Handler(Looper.getMainLooper());

        final HandlerThread ctlThread = new HandlerThread("example.prilaren.controller");
        ctlThread.start();
        controllerHandler = new Handler(ctlThread.getLooper());
    }

    private static abstract class InstanceHolder {
        /**
         * Initialized only when InstanceHolder is first accessed, so the threads start on the
         * first getInstance call.
         */
        private static final HandlerThreads instance = new HandlerThreads();

        public static HandlerThreads getInstance() {
            return instance;
        }
    }
}
