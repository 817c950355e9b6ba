/*
 * Declares an empty final class with no members or behavior.
 */
package com.nortatro.blueprint;

public final class LocalBitmaps {
}
