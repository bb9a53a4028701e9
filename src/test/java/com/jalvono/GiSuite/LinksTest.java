package com.jalvono.GiSuite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalvono.GiSuite.View.PopupActivity;
import com.jalvono.GiSuite.View.WebActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

// Jobs 4 to 7: CustomWebViewClient's links, downloads and SSL errors.
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private final WebActivity activity = TestSupport.startWebActivity("");
    private final WebView webview = TestSupport.webview(activity);
    private final WebViewClient client = shadowOf(webview).getWebViewClient();
    private final ShadowDownloadManager downloads =
            shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

    @Test
    public void pdfLinkIsDownloadedAndPlainLinkIsLoaded() {
        assertFalse(client.shouldOverrideUrlLoading(webview, "http://127.0.0.1/docs/slip.pdf"));
        assertEquals(1, downloads.getRequestCount());
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());

        assertFalse(client.shouldOverrideUrlLoading(webview, "http://127.0.0.1/page"));
        assertEquals(1, downloads.getRequestCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Robolectric's print service does nothing; this records what is handed to it.
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        static String jobName;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobName = name;
            return null;
        }
    }

    @Test
    @Config(shadows = PrintRecorder.class)
    public void printLinkOpensPopupThatLoadsIt() {
        String url = "http://127.0.0.1/report?isPrint=1";
        assertFalse(client.shouldOverrideUrlLoading(webview, url));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), started.getComponent().getClassName());

        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, started).setup().get();
        WebView popupView = popup.findViewById(R.id.popup_webview);
        assertEquals(url, shadowOf(popupView).getLastLoadedUrl());
        shadowOf(popupView).getWebViewClient().onPageFinished(popupView, url);
        assertEquals("GiSuite Document", PrintRecorder.jobName);
    }

    @Test
    public void pdfiviewRequestIsDownloadedAndAnswered() throws Exception {
        byte[] pdf = "%PDF-1.4 slip".getBytes();
        HttpServer server = TestSupport.httpServer("application/pdf", pdf);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pdfiview.aspx?id=7";
        CookieManager.getInstance().setCookie(url, "session=abc");
        try {
            WebResourceResponse response = client.shouldInterceptRequest(webview, request(url));
            assertEquals("application/pdf", response.getMimeType());
            assertArrayEquals(pdf, response.getData().readAllBytes());
        } finally {
            server.stop(0);
        }
        DownloadManager.Request enqueued = downloads.getRequest(0);
        assertEquals(Uri.parse(url), shadowOf(enqueued).getUri());
        assertTrue(shadowOf(enqueued).getRequestHeaders().contains(Pair.create("cookie", "session=abc")));
        assertTrue(shadowOf(enqueued).getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
    }

    @Test
    public void sslErrorAsksToContinueOrCancel() {
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            String[] chosen = {null};
            SslErrorHandler handler = new SslErrorHandler() {
                @Override
                public void proceed() {
                    chosen[0] = "proceed";
                }

                @Override
                public void cancel() {
                    chosen[0] = "cancel";
                }
            };
            client.onReceivedSslError(webview, handler,
                    new SslError(SslError.SSL_EXPIRED, new SslCertificate("a", "b", "c", "d")));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("SSL expired", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? "proceed" : "cancel", chosen[0]);
        }
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of("User-Agent", "TestAgent"); }
        };
    }
}
