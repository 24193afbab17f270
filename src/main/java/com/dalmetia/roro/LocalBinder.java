/*
 * Lets a client in the same process cast the Binder from onBind and call getService to reach the
 * service object itself, as the tests do.
 */
package com.dalmetia.roro;

import android.os.Binder;

/**
 * The Binder that a service hands to clients in its own process: a bound client gets the service
 * from it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
