/*
 * A Binder carrying a weak reference to a service, so a bound client can reach the service without
 * keeping it alive.
 */
package com.rennono.BoarSounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The service is held weakly, so get() may return null once it
 * is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
