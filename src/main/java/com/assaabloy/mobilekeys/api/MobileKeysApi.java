/*
 * Holds the single library instance and the two objects the host gives it: the MobileKeys
 * implementation and the ReaderConnectionController. Either initialize form stores both under the
 * instance lock. The getters throw IllegalStateException until then, and isInitialized tells
 * callers whether they may call them.
 */
package com.assaabloy.mobilekeys.api;

import android.content.Context;

import app.codec.MobileKeysImpl;
import app.codec.ReflectiveCallActivity;
import app.codec.SecureElementFactory;
import app.codec.SecureElementSessionManager;

/** The library's entry point: one instance, usable once initialised. */
public final class MobileKeysApi {
    private static final MobileKeysApi INSTANCE = new MobileKeysApi();

    private MobileKeys mobileKeys;
    private ReaderConnectionController readerConnectionController;

    private MobileKeysApi() {
    }

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the library on the device's own secure element. The host gives the reader settings
     * ({@link ReaderConnectionController}) and the analytics token.
     */
    public void initialize(Context context, ReaderConnectionController readerConnectionController, String analyticsToken) {
        // The one-element array lets the connection's event listener, which is created before
        // MobileKeysImpl exists, reach that object later. The listener reads keys[0] only when it
        // tracks an event.
        MobileKeysImpl[] keys = new MobileKeysImpl[1];
        SecureElementSessionManager sessionManager = new SecureElementSessionManager(
                new SecureElementFactory(context).createConnection(event -> keys[0].getEventTracker().track(event)),
                new ReflectiveCallActivity(context));
        keys[0] = new MobileKeysImpl(context, sessionManager, analyticsToken);
        initialize(keys[0], readerConnectionController);
    }

    /**
     * A later call replaces both objects; nothing checks for an earlier initialisation or for null
     * arguments.
     */
    public synchronized void initialize(MobileKeys mobileKeys, ReaderConnectionController readerConnectionController) {
        this.mobileKeys = mobileKeys;
        this.readerConnectionController = readerConnectionController;
    }

    public synchronized boolean isInitialized() {
        return mobileKeys != null;
    }

    /**
     * This throws rather than returning null, so a caller that skips initialisation fails at once
     * instead of further on.
     */
    public synchronized MobileKeys getMobileKeys() {
        if (mobileKeys == null) {
            throw new IllegalStateException("not initialised");
        }
        return mobileKeys;
    }

    public synchronized ReaderConnectionController getReaderConnectionController() {
        if (readerConnectionController == null) {
            throw new IllegalStateException("not initialised");
        }
        return readerConnectionController;
    }
}
