/*
 * Wraps a service in a Binder that a client in the same process can use to reach it.
 */
package com.garlabex.anaitwaromanyimbompya;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the local service object.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // Held weakly, so the binder does not keep the service reachable; serviceRef.get() returns
        // null once the service is collected.
        serviceRef = new WeakReference<T>(service);
    }
}
