/*
 * Wraps the system clipboard for plain text. Each method fetches ClipboardManager from the given
 * Context. Any exception, including one from a null context, is logged and turned into a false or
 * null return instead of propagating.
 */
package com.nortatro.blueprint.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.Nullable;

import timber.log.Timber;

public final class ClipboardUtil {
    private ClipboardUtil() { }

    /**
     * Returns true once setPrimaryClip returns without throwing, and false after any caught
     * exception.
     */
    public static boolean setPrimaryClip(Context context, String label, String val) {
        try {
            ClipboardManager clipMgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText(label, val);
            clipMgr.setPrimaryClip(clipData);
            return true;
        } catch (Exception ex) {
            Timber.e(ex, "setPrimaryClip failed.");
        }
        return false;
    }

    @Nullable
    public static String getPrimaryClip(Context context) {
        try {
            ClipboardManager clipMgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = clipMgr.getPrimaryClip();
            // Returns null when there is no clip, no items, a null first item, or null text, or
            // when the text is blank after trimming, so callers get either trimmed non-blank text
            // or null.
            if (clipData == null) return null;
            if (clipData.getItemCount() == 0) return null;
            ClipData.Item item = clipData.getItemAt(0);
            if (item == null) return null;
            CharSequence charSeq = item.getText();
            if (charSeq == null) return null;
            String val = charSeq.toString().trim();
            if (val.isEmpty()) return null;
            return val;
        } catch (Exception ex) {
            Timber.e(ex, "getPrimaryClip failed.");
        }
        return null;
    }

    public static boolean clearPrimaryClip(Context context) {
        try {
            ClipboardManager clipMgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Clearing replaces the primary clip with a new plain-text clip that has an empty
            // label and empty text, rather than removing the clip.
            ClipData clipData = ClipData.newPlainText("", "");
            clipMgr.setPrimaryClip(clipData);
            return true;
        } catch (Exception ex) {
            Timber.e(ex, "clearPrimaryClip failed.");
        }
        return false;
    }
}
