/*
 * Wraps a service in a Binder for clients in the same process. The reference is weak, so get() may
 * return null once the service is collected, and callers must check.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself (same process). */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
