package com.mivovik.audiomp3babysharkoffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
