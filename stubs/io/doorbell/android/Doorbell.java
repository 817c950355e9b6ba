/*
 * Stand-in for the Doorbell feedback SDK (neither the SDK nor its server can be had here): shows
 * the feedback form built from the SDK's resources (io.doorbell.android.R) and, instead of
 * sending, logs the message and email.
 */
package io.doorbell.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Doorbell {

    private static final String TAG = "Doorbell";

    private final Activity activity;
    private final long appId;

    /**
     * apiKey is dropped here, since nothing contacts a server. The Doorbell SDK uses this key with
     * the app id to submit feedback.
     */
    public Doorbell(Activity activity, long appId, String apiKey) {
        this.activity = activity;
        this.appId = appId;
    }

    public void show() {
        int pad = activity.getResources().getDimensionPixelSize(R.dimen.form_side_padding);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, pad, pad, 0);

        final EditText email = new EditText(activity);
        email.setHint(R.string.doorbell_email_hint);
        form.addView(email);
        final EditText message = new EditText(activity);
        message.setHint(R.string.doorbell_message_hint);
        message.setMinLines(3);
        form.addView(message);
        TextView version = new TextView(activity);
        version.setText(activity.getString(R.string.doorbell_version, versionName()));
        form.addView(version);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.doorbell_title)
                .setView(form)
                .setPositiveButton(R.string.doorbell_send, null)
                .setNegativeButton(R.string.doorbell_cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = message.getText().toString().trim();
                if (text.isEmpty()) {
                    message.setError(activity.getString(R.string.doorbell_message_hint));
                    return;
                }
                Log.i(TAG, "Feedback for app " + appId + " from '" + email.getText().toString().trim()
                        + "': " + text);
                dialog.dismiss();
            }
        });
    }

    private String versionName() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }
}
