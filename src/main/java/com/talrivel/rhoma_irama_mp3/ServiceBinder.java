package com.talrivel.rhoma_irama_mp3;

import android.os.Binder;

/**
 * Hands a bound client the service itself; the client runs in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
