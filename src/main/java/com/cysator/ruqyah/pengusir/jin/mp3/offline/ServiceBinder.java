/*
 * Lets clients in the same process reach the service through the reference's get(). get() returns
 * null once the service has been collected, so callers must check it.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; the weak reference lets a destroyed service be collected.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
