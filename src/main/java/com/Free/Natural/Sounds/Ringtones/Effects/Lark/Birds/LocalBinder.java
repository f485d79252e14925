/*
 * A service's onBind can return one, so that a bound client calls getService and uses the service
 * directly.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Lark.Birds;

import android.os.Binder;

/**
 * Hands a bound client, in the same process, the service itself.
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
