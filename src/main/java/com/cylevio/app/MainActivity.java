/*
 * Blocks use of the Capacitor-hosted web app until the device allows its notifications, and sends
 * the back key through the WebView's history. Creation, resume and the end of a permission request
 * each post checkNotificationPermission to the decor view, so the check runs after the window is
 * attached. The check then does one of three things: it closes the gate dialog, asks the system
 * for POST_NOTIFICATIONS once (recorded in the activity's preferences), or shows a dialog that
 * can't be cancelled and points to notification settings. permissionRequestInProgress stops a
 * check from showing the gate while the system prompt is open.
 */
package com.cylevio.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Matched in onRequestPermissionsResult to tell this request's result apart from any other.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 9381;

    /**
     * Kept so a later check can close it once notifications are on, and so showNotificationGate
     * never stacks a second copy.
     */
    private AlertDialog notificationGate;
    /**
     * True from the moment requestPermissions is called until the result arrives; meanwhile every
     * check returns at once, so a resume during the prompt can't open the gate over it.
     */
    private boolean permissionRequestInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().post(this::checkNotificationPermission);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-check shortly after the activity comes back to the foreground.
        getWindow().getDecorView().postDelayed(this::checkNotificationPermission, 300);
    }

    /**
     * On Android 13 and later, both the runtime permission and the app-level toggle must allow
     * notifications; on older versions only the toggle counts.
     */
    private boolean notificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    private void checkNotificationPermission() {
        if (isFinishing() || isDestroyed() || permissionRequestInProgress) return;
        if (notificationsEnabled()) {
            if (notificationGate != null && notificationGate.isShowing()) notificationGate.dismiss();
            return;
        }
        // Example: on Android 13 with the permission denied and the flag unset, the flag is saved,
        // the prompt opens and the method returns. On the next check the permission is still
        // denied and the flag is set, so the code falls through to the gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The system permission prompt is requested only once.
            if (!getPreferences(MODE_PRIVATE).getBoolean("nef_notification_prompted", false)) {
                getPreferences(MODE_PRIVATE).edit().putBoolean("nef_notification_prompted", true).apply();
                permissionRequestInProgress = true;
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
                return;
            }
        }
        showNotificationGate();
    }

    private void showNotificationGate() {
        if (notificationGate != null && notificationGate.isShowing()) return;

        notificationGate = new AlertDialog.Builder(this)
                .setTitle("Enable Reelhouse notifications")
                .setMessage("To continue using Reelhouse, enable notifications in Android Settings. You'll receive alerts about VIP payments, withdrawals and notices once push delivery is configured.")
                .setCancelable(false)
                .setPositiveButton("Open Settings", (dialog, which) -> {
                    // If no activity handles this settings action, startActivity throws, and the
                    // app-details screen is opened instead.
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                        startActivity(fallback);
                    }
                })
                .setNegativeButton("Try Again", (dialog, which) -> getWindow().getDecorView().postDelayed(this::checkNotificationPermission, 200))
                .create();
        // Together with setCancelable(false), neither back nor an outside tap closes the gate.
        // Both buttons dismiss it, and Try Again re-runs the check after 200 ms, which shows it
        // again if notifications are still off.
        notificationGate.setCanceledOnTouchOutside(false);
        notificationGate.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            permissionRequestInProgress = false;
            // Re-check once the permission request has finished.
            getWindow().getDecorView().post(this::checkNotificationPermission);
        }
    }

    @Override
    public void onBackPressed() {
        // getBridge can be null, and then the default back handling applies.
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // At the start of the history, back loads a fixed dashboard page instead of
                // leaving, so back never exits while a WebView exists.
                webView.loadUrl("https://app.example/dashboard.html");
            }
        } else {
            super.onBackPressed();
        }
    }
}
