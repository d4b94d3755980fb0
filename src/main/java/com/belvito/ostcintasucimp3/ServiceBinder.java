package com.belvito.ostcintasucimp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Handed to bound clients; holds the service weakly, so callers null-check get().
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S s) {
        serviceRef = new WeakReference<S>(s);
    }
}
