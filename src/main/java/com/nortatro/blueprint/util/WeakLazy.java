package com.nortatro.blueprint.util;

import java.lang.ref.WeakReference;

/**
 * INFO:
 * 
 * Holds a lazy instantiated reference that is held using a weak reference.
 * Subclasses must implement the abstract "init" method which is called when the underlying object
 * reference has not yet been instantiated or has been collected.
 * 
 */
public abstract class WeakLazy<T> {
	private WeakReference<T> weakRef;
	
	/**
	 * FUNC: gets the held reference, calling "init" as appropriate.
	 */
	public final T get() {
		// init runs on the first call and again whenever the referent has been collected, so
		// different calls may return different instances. init must never return null.
		T t = null;
		if (weakRef != null) {
			t = weakRef.get();
		}
		if (t == null) {
			t = init();
			if (t == null) {
				throw new IllegalStateException("init returned null.");
			}
			weakRef = new WeakReference<>(t);
		}
		return t;
	}
	
	/**
	 * FUNC(SUBCLASS): a method to instantiate the object this holds onto a weak reference to.
	 */
	protected abstract T init();
}
