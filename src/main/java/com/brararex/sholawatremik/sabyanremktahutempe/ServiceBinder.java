/*
 * Local binding only: onBind returns this binder, and the client casts it back and calls
 * getService.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import android.os.Binder;

/**
 * Hands a service in this process to the client that binds it.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
