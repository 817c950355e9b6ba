package com.nortatro.blueprint.util;

import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

public final class Assert
{
	private Assert() { /* static class */ }

/**
 * Tests whether the current thread == the thread specified. If not throws a RuntimeException.
 * @param thread Thread to enforce.
 */
	public static void onThread(@NonNull final Thread thread)
	{
		// Compares thread identity, not names, and throws an IllegalStateException with no message
		// when they differ.
		if (Thread.currentThread() != thread)
			throw new IllegalStateException();
	}

	/**
	 * Asserts that the current thread is the UI thread.
	 */
	public static void uiThread()
	{
		onThread(Looper.getMainLooper().getThread());
	}

	public enum Check
	{
		NON_NULL,			// Value must not be null.
		NON_EMPTY,			// Value must not be null or empty.
		NON_EMPTY_TRIMMED	// Value must not be null, empty, or consist of only whitespace
	}

/**
 * Checks for problems and throws runtime errors if found. Takes pairs of parameters,
 * where the first parameter is the value, and the second is an Assert.Check value
 * specifying what kind of checks to perform.
 * @param param_pairs Pairs of parameters specifying values and check type.
 *
 * For example:
 *    int func (@NonNull String arg1, @NonNull JSONObject arg2, boolean arg3)
 *    {
 *        Assert.check( arg1, NON_EMPTY, arg2, NON_NULL );
 *        //  Rest of function...
 *    }
 */
	public static void check(Object... param_pairs)
	{
		for (int i = 0; i < param_pairs.length; i += 2)
		{
			// Messages give the zero-based pair index i / 2, so the third pair (i = 4) reports
			// "param 2".
			final Object param = param_pairs[i];
			// A value with no Check after it throws ArrayIndexOutOfBoundsException, and a
			// non-Check throws ClassCastException.
			final Check chk = (Check) param_pairs[i + 1];
			switch (chk)
			{
				case NON_NULL:
					if (param == null)
						throw new IllegalArgumentException("null param " + i / 2);
					break;
				case NON_EMPTY:
					if (param == null)
						throw new IllegalArgumentException("null param " + i / 2);
					// The cast throws ClassCastException if the value is not a CharSequence.
					if (TextUtils.isEmpty((CharSequence) param))
						throw new IllegalArgumentException("empty param " + i / 2);
					break;
				case NON_EMPTY_TRIMMED:
					if (param == null)
						throw new IllegalArgumentException("null param " + i / 2);
					if (TextUtils.getTrimmedLength((CharSequence) param) == 0)
						throw new IllegalArgumentException("empty trimmed param " + i / 2);
					break;
				default:
					break;
			}

		}
	}

}
