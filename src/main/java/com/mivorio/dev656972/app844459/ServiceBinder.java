package com.mivorio.dev656972.app844459;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services return from onBind. Clients read the same reference under
 * each of the names they use.
 */
public class ServiceBinder<T> extends LocalBinder<T> {
    public final WeakReference<T> serviceRef;
    public final WeakReference<T> reference;
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        super(service);
        serviceRef = serviceReference;
        reference = serviceReference;
        this.service = serviceReference;
    }
}
