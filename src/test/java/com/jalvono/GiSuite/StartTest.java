package com.jalvono.GiSuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.jalvono.GiSuite.View.ServerConfigActivity;
import com.jalvono.GiSuite.View.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

// Jobs 1 and 2: the launcher form opens the web screen on the URL typed in.
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherFormOpensWebScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ServerConfigActivity.class.getName(), launch.getComponent().getClassName());
        ServerConfigActivity form = Robolectric.buildActivity(ServerConfigActivity.class, launch).setup().get();

        type(form, R.id.url_edit, "http://127.0.0.1:8080/app");
        type(form, R.id.script_uri_edit, "http://127.0.0.1:8085/script");
        type(form, R.id.project_name_edit, " Payroll ");
        type(form, R.id.username_edit, "admin");
        type(form, R.id.password_edit, "pw");
        type(form, R.id.ftp_username_edit, "ftpuser");
        form.findViewById(R.id.open_btn).performClick();

        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("admin", Const.BASE_USERNAME);
        assertEquals("pw", Const.BASE_PASSWORD);
        assertEquals("ftpuser", Const.FTP_USER_NAME);

        WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
        assertEquals("http://127.0.0.1:8085/script", Const.SCRIPT_URI);
        assertEquals("Payroll", Const.PROJECT_NAME);
        WebView webview = web.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(webview);
        assertEquals("http://127.0.0.1:8080/app", page.getLastLoadedUrl());
        assertTrue(webview.getSettings().getJavaScriptEnabled());
        assertNotNull(page.getJavascriptInterface("Android"));
        assertNotNull(page.getWebChromeClient());

        View overlay = web.findViewById(R.id.relativeLayout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        page.getWebViewClient().onPageStarted(webview, page.getLastLoadedUrl(), null);
        assertEquals(View.INVISIBLE, webview.getVisibility());
        page.getWebViewClient().onPageFinished(webview, page.getLastLoadedUrl());
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(View.VISIBLE, webview.getVisibility());
    }

    private static void type(ServerConfigActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }
}
