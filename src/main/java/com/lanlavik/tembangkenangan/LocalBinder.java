/*
 * A Binder that hands back the object it was built with, so a client in the same process calls
 * that object directly instead of going through IPC.
 */
package com.lanlavik.tembangkenangan;

import android.os.Binder;

/**
 * Hands a client bound in the same process the service itself.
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
