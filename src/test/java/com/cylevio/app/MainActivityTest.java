/*
 * Robolectric tests that drive MainActivity through its lifecycle and check four behaviours: the
 * start URL it loads, a notification permission request made once, a dialog that keeps returning
 * until notifications are allowed, and back navigation inside the WebView. Each test builds the
 * activity with setup(). The tests then read the outcome from Robolectric shadows: the last loaded
 * URL, the last permission request, the latest alert dialog and the next started intent. The
 * resume and click helpers advance the main looper so that delayed work the activity posts has run
 * before each assertion.
 */
package com.cylevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * The runner installs the nested shadow for every test in this class, so the activity gets the
 * stub controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** Stands in for the phone's WebView provider, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new no-op controller: the settings getter gives null and the
            // client setter discards its argument.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Runs before each test, ahead of buildActivity, so the activity sees a current WebView
     * package.
     */
    @Before
    public void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void launchLoadsConfiguredUrl() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://app.example", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    /**
     * Pausing and resuming calls onResume again, and idling 300 ms runs looper tasks posted with
     * delays up to that long.
     */
    private static void resume(ActivityController<MainActivity> controller) {
        controller.pause().resume();
        shadowOf(controller.get().getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void promptIsAskedOncePerInstall() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // setup() already ran onCreate and onResume, so the first permission request has been made
        // by this point.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(9381, request.requestCode);
        resume(controller);
        // No dialog may appear while the permission request is still unanswered.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.onRequestPermissionsResult(9381, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        resume(controller);
        // assertSame proves that resuming after a denial recorded no new request.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        // A second activity in the same test requests nothing, so the record of the first request
        // outlives the first activity.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
    }

    /**
     * Fails if the latest dialog is already hidden, then clicks the button and idles for delay ms
     * so the dialog's delayed reaction runs.
     */
    private static void click(int button, long delay) {
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(gate.isShowing());
        gate.getButton(button).performClick();
        shadowOf(gate.getContext().getMainLooper()).idleFor(Duration.ofMillis(delay));
    }

    @Test
    public void gateStaysUntilNotificationsAreOn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Empty arrays count as not granted, and idling lets the gate dialog show.
        activity.onRequestPermissionsResult(9381, new String[0], new int[0]);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Enable Reelhouse notifications", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // After the negative button and 200 ms, the next click still finds the dialog showing, so
        // dismissing does not clear the gate.
        click(AlertDialog.BUTTON_NEGATIVE, 200);
        click(AlertDialog.BUTTON_POSITIVE, 0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.cylevio.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        resume(controller);
        // From here, startActivity fails for any intent that nothing resolves. Only the details
        // intent gets a resolver, so the next positive click must fall back to it.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.cylevio.app"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
        click(AlertDialog.BUTTON_POSITIVE, 0);
        // filterEquals compares action and data but ignores extras.
        assertTrue(details.filterEquals(shadowOf(activity).getNextStartedActivity()));

        resume(controller);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        resume(controller);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * With no history, back loads the dashboard URL instead of finishing the activity. With
     * history, it calls goBack once.
     */
    @Test
    public void backGoesThroughHistoryThenToDashboard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        activity.onBackPressed();
        assertEquals("https://app.example/dashboard.html", webView.getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
    }
}
