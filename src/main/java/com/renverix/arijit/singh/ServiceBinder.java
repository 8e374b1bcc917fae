package com.renverix.arijit.singh;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services: the client reads the service from it. The
 * reference is weak so a leaked connection does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Read it with get() on each use: it returns null once the service has been collected.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
