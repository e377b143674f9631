package com.fenbelia.sth;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand to clients in the same process. It holds only a weak
 * reference to its service, so a client that outlives the service reads null from serviceRef.
 *
 * @param <T> The type of the bound service
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
