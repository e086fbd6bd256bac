package com.mivovik.audiomp3babysharkoffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service: it holds the service itself, which the bound activities read
 * through serviceReference.
 */
public class ServiceBinder<T extends Service> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
