/*
 * Takes the address from the "URL" extra and loads it with JavaScript on. The print job is started
 * from the page-finished hook, so nothing is printed before loading completes.
 */
package com.jalvono.GiSuite.View;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvono.GiSuite.R;

// Shows a print link's page and, once it has loaded, hands it to Android's print service.
public class PopupActivity extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        WebView webView = findViewById(R.id.popup_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
                // The print service shows this name to the user: the app name followed by "
                // Document".
                String jobName = getString(R.string.app_name) + " Document";
                printManager.print(jobName, view.createPrintDocumentAdapter(jobName), new PrintAttributes.Builder().build());
            }
        });
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
