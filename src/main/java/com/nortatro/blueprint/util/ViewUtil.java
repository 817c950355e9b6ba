package com.nortatro.blueprint.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;

import timber.log.Timber;

/**
 * Unit conversions and small view helpers. The conversions use the system display metrics, so
 * they work without a Context.
 */
public final class ViewUtil {

    private ViewUtil() {}

    private static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * density());
    }

    public static float pxToDp(float px) {
        return px / density();
    }

    public static double pxToDpFactor() {
        return 1.0 / density();
    }

    public static Bitmap loadBitmapFromView(View v) {
        return loadBitmapFromView(v, null);
    }

    /**
     * Renders the view through View.draw into reuse when it is mutable and of the view's size,
     * else into a new bitmap. Returns null for an unsized view.
     */
    public static Bitmap loadBitmapFromView(View v, Bitmap reuse) {
        int w = v.getWidth();
        int h = v.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bmp = reuse;
        if (bmp == null || bmp.isRecycled() || !bmp.isMutable() || bmp.getWidth() != w || bmp.getHeight() != h) {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } else {
            bmp.eraseColor(Color.TRANSPARENT);
        }
        v.draw(new Canvas(bmp));
        return bmp;
    }

    /**
     * The root view of the showing popup's window, or null when the popup is not showing or its
     * views cannot be reached.
     */
    public static View getPopupMenuRoot(PopupMenu menu) {
        try {
            Field field = PopupMenu.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            MenuPopupHelper helper = (MenuPopupHelper) field.get(menu);
            if (helper == null || !helper.isShowing()) {
                return null;
            }
            ListView list = helper.getListView();
            return list == null ? null : list.getRootView();
        } catch (Exception ex) {
            Timber.e(ex, "getPopupMenuRoot failed.");
            return null;
        }
    }

    public interface AlertCallback {
        void onAlertComplete(boolean yes);
    }

    /**
     * Shows a two-button dialog; the callback gets true for yes, false for no or a cancel.
     */
    public static void yesNoAlert(Context context, int theme, String title, String message,
                                  String yes, String no, final AlertCallback callback) {
        new AlertDialog.Builder(new ContextThemeWrapper(context, theme))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onAlertComplete(true);
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onAlertComplete(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onAlertComplete(false);
                    }
                })
                .show();
    }
}
