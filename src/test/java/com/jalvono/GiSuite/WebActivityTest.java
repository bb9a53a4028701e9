/*
 * Robolectric checks of WebActivity as seen from outside. The tests take the WebViewClient, the
 * WebChromeClient and the object registered as "Android" from the shadow WebView and call them
 * directly, as the WebView would. They then inspect toasts, dialogs, started intents, download
 * requests and permission requests. JUnit builds a fresh instance per test, so each test gets a
 * new activity from the field initializers, while Const is static and carries over between tests.
 */
package com.jalvono.GiSuite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalvono.GiSuite.View.PopupActivity;
import com.jalvono.GiSuite.View.ServerConfigActivity;
import com.jalvono.GiSuite.View.WebActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// The launcher form and the web screen: its clients, the "Android" interface and Back.
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private final WebActivity activity = TestSupport.startWebActivity("");
    private final WebView webview = TestSupport.webview(activity);
    private final WebViewClient client = shadowOf(webview).getWebViewClient();
    private final WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
    /**
     * The cast relies on the object registered under "Android" being a
     * WebActivity.JavaScriptInterface.
     */
    private final WebActivity.JavaScriptInterface androidInterface =
            (WebActivity.JavaScriptInterface) shadowOf(webview).getJavascriptInterface("Android");
    /**
     * Shadows of the system services let the tests see queued downloads and set providers and last
     * positions.
     */
    private final ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
    private final ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));

    @Test
    public void launcherFormOpensWebScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Confirms through the launch intent that the form is the app's entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ServerConfigActivity.class.getName(), launch.getComponent().getClassName());
        ServerConfigActivity form = Robolectric.buildActivity(ServerConfigActivity.class, launch).setup().get();
        int[] fields = {R.id.url_edit, R.id.script_uri_edit, R.id.project_name_edit, R.id.username_edit, R.id.password_edit, R.id.ftp_username_edit};
        // The project name is typed with spaces around it, to check the trimming.
        String[] typed = {"http://127.0.0.1/typed", "http://127.0.0.1:8085/script", " Accounts ", "admin", "pw", "ftpuser"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(typed[i]);
        }
        form.findViewById(R.id.open_btn).performClick();

        // The intent the form started is used to build a new WebActivity.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        // SCRIPT_URI and PROJECT_NAME arrive only as extras, so this expects WebActivity to copy
        // them into Const.
        assertEquals("http://127.0.0.1:8085/script Accounts admin pw ftpuser",
                String.join(" ", Const.SCRIPT_URI, Const.PROJECT_NAME, Const.BASE_USERNAME, Const.BASE_PASSWORD, Const.FTP_USER_NAME));
        WebView page = TestSupport.webview(web);
        assertEquals("http://127.0.0.1/typed", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(page).getJavascriptInterface("Android"));
        // The relativeLayout view must be visible while a page loads and gone once it finishes.
        View overlay = web.findViewById(R.id.relativeLayout);
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://127.0.0.1/typed", null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://127.0.0.1/typed");
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void pdfLinkIsDownloadedAndPlainLinkIsLoaded() {
        // Both calls return false, so the WebView still loads both links. The .pdf link must also
        // queue exactly one DownloadManager request and show a toast, while the plain link starts
        // nothing.
        assertFalse(client.shouldOverrideUrlLoading(webview, "http://127.0.0.1/slip.pdf"));
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
        assertFalse(client.shouldOverrideUrlLoading(webview, "http://127.0.0.1/page"));
        assertEquals(1, downloads.getRequestCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void printLinkOpensPopupThatLoadsIt() {
        // A URL with isPrint=1 must start PopupActivity with the same URL, while
        // shouldOverrideUrlLoading still returns false.
        String url = "http://127.0.0.1/report?isPrint=1";
        assertFalse(client.shouldOverrideUrlLoading(webview, url));
        Intent started = shadowOf(activity).getNextStartedActivity();
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, started).setup().get();
        WebView page = popup.findViewById(R.id.popup_webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, url); // hands the page to the print service
    }

    @Test
    public void pdfiviewRequestIsDownloadedAndAnswered() throws Exception {
        byte[] pdf = "%PDF-1.4 slip".getBytes();
        HttpServer server = TestSupport.httpServer("application/pdf", pdf);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pdfiview.aspx?id=7";
        // A cookie is set for the URL so the test can check that it is copied into the download
        // request's headers.
        CookieManager.getInstance().setCookie(url, "session=abc");
        WebResourceResponse response = client.shouldInterceptRequest(webview, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of("User-Agent", "TestAgent"); }
        });
        // The response must already hold the bytes, since they are read only after the server has
        // stopped.
        server.stop(0);
        assertEquals("application/pdf", response.getMimeType());
        assertArrayEquals(pdf, response.getData().readAllBytes());
        // Besides the answer to the WebView, the same URL must be queued with DownloadManager,
        // carrying the page's cookie and the request's User-Agent.
        ShadowDownloadManager.ShadowRequest enqueued = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(url), enqueued.getUri());
        assertTrue(enqueued.getRequestHeaders().contains(Pair.create("cookie", "session=abc")));
        assertTrue(enqueued.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
    }

    @Test
    public void sslErrorAsksToContinueOrCancel() {
        StringBuilder chosen = new StringBuilder();
        // Records, in order, which of proceed or cancel the activity calls.
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { chosen.append("proceed "); }
            public void cancel() { chosen.append("cancel"); }
        };
        // The dialog is raised twice: accepting must call proceed, and declining must call cancel.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            client.onReceivedSslError(webview, handler, new SslError(SslError.SSL_EXPIRED, new SslCertificate("a", "b", "c", "d")));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("SSL expired", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(button).performClick();
            // Idling runs anything the click posted before the next round starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("proceed cancel", chosen.toString());
    }

    @Test
    public void fileChooserHandsPickedFileCaptureOrNothingToPage() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath()); // as on a device
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        Uri picked = Uri.parse("content://docs/1");
        List<Uri[]> received = new ArrayList<>();
        List<Uri> captures = new ArrayList<>();
        // Three rounds: a picked document, an OK result without data, and a cancel. The page must
        // receive the picked URI, then the camera's EXTRA_OUTPUT URI from that same round, then
        // null.
        for (Intent result : new Intent[]{new Intent().setData(picked), new Intent(), null}) {
            assertTrue(chrome.onShowFileChooser(webview, received::add, params));
            IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            // The first initial intent of the chooser is the camera intent, and its output URI is
            // kept to compare with what the page receives.
            Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            captures.add(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            shadowOf(activity).receiveResult(chooser.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        assertArrayEquals(new Uri[]{picked}, received.get(0));
        // captures.get(1) belongs to the second round, whose empty OK result must fall back to the
        // capture file.
        assertArrayEquals(new Uri[]{captures.get(1)}, received.get(1));
        assertNull(received.get(2));
    }

    @Test
    public void cameraRequestIsGrantedOnceThePermissionIs() {
        List<String[]> granted = new ArrayList<>();
        // Records each grant; deny stays empty because the test only counts grants.
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("http://127.0.0.1"); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted.add(resources); }
            public void deny() { }
        };
        // Without the camera permission, the request must not be granted yet, and the activity
        // must ask for CAMERA instead.
        chrome.onPermissionRequest(request);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked);
        assertTrue(granted.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_GRANTED});
        chrome.onPermissionRequest(request);
        // Two grants are expected after the permission result and the repeated request, and the
        // second grant carries the requested resources.
        assertEquals(2, granted.size());
        assertArrayEquals(request.getResources(), granted.get(1));
    }

    @Test
    public void deniedStorageIsNotAskedAgainAtOnce() {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        // After a denial reported with request code 101, no new permission request may be made.
        activity.onRequestPermissionsResult(101, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void popupWindowIsAddedAndBackHidesIt() {
        // The message carries a WebViewTransport, which onCreateWindow must fill with the new
        // WebView.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = webview.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(webview, false, true, message));
        // The popup WebView must be added as the first child of the main WebView, handed back
        // through the transport, and hidden by Back.
        View popup = webview.getChildAt(0);
        assertSame(popup, ((WebView.WebViewTransport) message.obj).getWebView());
        activity.onBackPressed();
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void backGoesBackThenAsksToClose() {
        // Two history entries let the WebView go back once, so the first Back must call goBack.
        shadowOf(webview).pushEntryToHistory("http://127.0.0.1/app");
        shadowOf(webview).pushEntryToHistory("http://127.0.0.1/next");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webview).getGoBackInvocations());

        // A remembered FTP password is set so the test can check that closing clears it.
        Const.FTP_PASSWORD = "ftp123";
        // First No, which must only dismiss, then Yes, which must start exactly one activity, the
        // home screen, and clear the password.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            activity.onBackPressed();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Do you want to close ?", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", Const.FTP_PASSWORD);
    }

    @Test
    public void pageGetsTheDevicePosition() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location position = new Location(LocationManager.NETWORK_PROVIDER);
        position.setLatitude(12.5);
        position.setLongitude(77.25);
        // GPS is off and the network provider has the fix, so the reading must come from the
        // network provider.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, position);
        assertEquals("{\"latitude\":12.5,\"longitude\":77.25}", androidInterface.getAndroidLocation());
    }

    @Test
    public void locationOffAsksPermissionsAndOffersSettings() {
        // With location off, the answer falls back to zeros, and the activity must ask for both
        // location permissions.
        locations.setLocationEnabled(false);
        assertEquals("{\"latitude\":0,\"longitude\":0}", androidInterface.getAndroidLocation());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Taking this entry off the queue leaves the settings intent as the next started activity.
        shadowOf(activity).getNextStartedActivity(); // the permission request

        // The settings dialog is posted to the main looper, so it exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pageOpensServerSettings() {
        // The page's "settings" click must reopen the server form with the FROM_ACTIVITY extra set
        // to "Tweb".
        androidInterface.performClick("settings");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServerConfigActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Tweb", next.getStringExtra("FROM_ACTIVITY"));
    }
}
