package com.mivorio.dev656972.app844459;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A Binder handed to clients in this process, holding its service by weak reference so that the
 * binder does not keep the service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
