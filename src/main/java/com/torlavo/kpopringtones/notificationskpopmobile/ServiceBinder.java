package com.torlavo.kpopringtones.notificationskpopmobile;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that AudioService and AudioCacheService return from onBind. A client in this process
 * reads the service through serviceRef; the reference is weak so a bound client does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
