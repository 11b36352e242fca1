/*
 * Lets a client in the same process reach its service through the binder; once the service object
 * is garbage collected the reference reads null.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process. It holds its service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder
{
	final WeakReference<T>	serviceReference;

	public LocalBinder(final T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
