/*
 * Shared helpers for the Robolectric tests: start WebActivity as the launcher form would, serve
 * canned HTTP answers on the loopback interface, and poll a condition while queued main-thread
 * work runs. lastRequestBody is static and volatile because the server's own thread writes it
 * while the test thread reads it.
 */
package com.jalvono.GiSuite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.jalvono.GiSuite.View.WebActivity;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

final class TestSupport {

    // The web screen as the launcher form opens it, with storage permission granted.
    static WebActivity startWebActivity(String scriptUri) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("URL", "http://127.0.0.1/app").putExtra("SCRIPT_URI", scriptUri).putExtra("PROJECT_NAME", "Payroll");
        // setup() takes the activity through create, start and resume, so its views exist when the
        // tests look them up.
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    static WebView webview(WebActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    static volatile String lastRequestBody;

    // Answers every request on 127.0.0.1 with the given type and body, and keeps the last request's body.
    static HttpServer httpServer(String contentType, byte[] body) throws IOException {
        // Cleared first, so a null after a test shows that no request reached this server.
        lastRequestBody = null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastRequestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds, each idling the main looper so posted
        // callbacks run; the final assert fails the test on timeout.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
