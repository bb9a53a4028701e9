/*
 * Drives the ftp: link path of WebActivity against two local servers: an in-memory FakeFtpServer
 * holding one file, and a per-test HTTP server that answers the password query with canned JSON.
 * Each test clicks the link, then waits for the toast or the login dialog and checks the saved
 * file and Const.FTP_PASSWORD. Const is static, so setUp resets the credentials before every test.
 */
package com.jalvono.GiSuite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;

import com.jalvono.GiSuite.View.WebActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

// An ftp: link, with the FTP password from the script server or typed into the dialog.
@RunWith(RobolectricTestRunner.class)
public class FtpTest {

    private static final String SLIP = "%PDF-1.4 salary slip";
    private final FakeFtpServer ftp = new FakeFtpServer();
    private HttpServer scriptServer;
    private WebActivity activity;

    @Before
    public void setUp() {
        Const.BASE_USERNAME = "admin";
        Const.BASE_PASSWORD = "admin123";
        Const.FTP_USER_NAME = "ftpuser";
        Const.FTP_PASSWORD = "";
        // Port 0 lets the server pick a free port, which getServerControlPort reads back when the
        // link is built.
        ftp.setServerControlPort(0);
        ftp.addUserAccount(new UserAccount("ftpuser", "ftp123", "/"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new FileEntry("/docs/slip.pdf", SLIP));
        ftp.setFileSystem(files);
        ftp.start();
    }

    @After
    public void tearDown() {
        ftp.stop();
        if (scriptServer != null) {
            scriptServer.stop(0);
        }
    }

    private void clickFtpLink(String scriptAnswer) throws Exception {
        scriptServer = TestSupport.httpServer("application/json", scriptAnswer.getBytes());
        clickFtpLinkWithScriptServer("http://127.0.0.1:" + scriptServer.getAddress().getPort() + "/script");
    }

    private void clickFtpLinkWithScriptServer(String scriptUri) {
        activity = TestSupport.startWebActivity(scriptUri);
        WebView webview = TestSupport.webview(activity);
        String link = "ftp://127.0.0.1:" + ftp.getServerControlPort() + "/docs/slip.pdf";
        // The call must return true, meaning the activity handles the ftp: link itself instead of
        // letting the WebView load it.
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, link));
    }

    /**
     * Waits up to about ten seconds for a toast starting with the given text, then returns the
     * content of salary_slip.pdf in the app's Downloads folder; the failure tests expect that file
     * to exist but be empty.
     */
    private String waitForToastThenFile(String toastStart) throws Exception {
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(toastStart));
        return Files.readString(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "salary_slip.pdf").toPath());
    }

    @Test
    public void serverRowGivesPasswordAndFileArrives() throws Exception {
        // One row is returned, and its trailing space must be trimmed, since FTP_PASSWORD is
        // asserted as ftp123.
        clickFtpLink("{\"result\":[{\"result\":{\"row\":[{\"password\":\"ftp123 \"}]}}]}");
        assertEquals(SLIP, waitForToastThenFile("File saved"));
        assertEquals("ftp123", Const.FTP_PASSWORD);
        // The form body is URL-encoded, so it is decoded before checking for the credentials and
        // for the query JSON with its two bound values.
        String request = URLDecoder.decode(TestSupport.lastRequestBody, "UTF-8");
        assertTrue(request, request.contains("username=admin&password=admin123&"));
        assertTrue(request, request.contains("user_name = ?\",\"params\":[\"Payroll\",\"ftpuser\"]"));
    }

    @Test
    public void errorAnswerShowsItsMessage() throws Exception {
        // The error object's msg must become the toast, nothing may be downloaded, and no password
        // may be remembered.
        clickFtpLink("{\"result\":[{\"error\":{\"msg\":\"Invalid user name or password\",\"status\":\"401\"}}]}");
        assertEquals("", waitForToastThenFile("Invalid user name or password"));
        assertEquals("", Const.FTP_PASSWORD);
    }

    @Test
    public void unreachableScriptServerShowsTheFailure() throws Exception {
        // Nothing is expected to listen on port 1, so the connection is refused and OkHttp's
        // failure message should reach the toast.
        clickFtpLinkWithScriptServer("http://127.0.0.1:1/script");
        assertEquals("", waitForToastThenFile("Failed to connect"));
    }

    @Test
    public void noRowOpensDialogWhoseLoginDownloads() throws Exception {
        // An empty row list leaves no password, so the test fills in the dialog that appears, and
        // its login must download the file.
        clickFtpLink("{\"result\":[{\"result\":{\"row\":[]}}]}");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.login_btn_ftp_server) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_id_ftp_server_edit)).setText("ftpuser");
        ((EditText) dialog.findViewById(R.id.password_ftp_server_edit)).setText("ftp123");
        dialog.findViewById(R.id.login_btn_ftp_server).performClick();
        assertEquals(SLIP, waitForToastThenFile("File saved"));
    }

    @Test
    public void unreadableAnswerClosesProgressAndOpensDialog() throws Exception {
        clickFtpLink("<html>busy</html>");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.login_btn_ftp_server) != null);
        // The first shown dialog is the progress dialog, which must already be closed by the time
        // the login dialog appears.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    }

    @Test
    public void rememberedPasswordSkipsServerAndRefusedLoginIsTold() throws Exception {
        // A remembered password must skip the script server, leaving lastRequestBody null; the
        // fake server refuses "stale", and its reply is shown.
        Const.FTP_PASSWORD = "stale";
        clickFtpLink("{}");
        assertEquals("", waitForToastThenFile("FTP login failed"));
        assertNull(TestSupport.lastRequestBody);
    }
}
