package com.nortatro.blueprint.util;

/**
 * Holds a value that is created by init() on first access and cached afterwards.
 */
public abstract class Lazy<T>
{
	private T strongRef;

	protected abstract T init();

	public final T get()
	{
		// Null means "not built yet", which is why init must not return null.
		if (strongRef != null)
			return strongRef;

		T value = init();
		if (value == null)
			throw new IllegalStateException("init returned null.");

		strongRef = value;
		return value;
	}
}
