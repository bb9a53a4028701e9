/*
 * Hosts a WebView that loads the URL passed in the launching intent and connects the page to the
 * device. A JavaScript bridge lets the page read the location and open the server settings screen.
 * The page can also use a file chooser with a camera option, ask for camera or microphone access,
 * and open popup windows. PDF links go to DownloadManager, and ftp: links are fetched by an async
 * task once a password is read from the shared Const cache, looked up on the server, or typed by
 * the user. onShowFileChooser hands its callback to onActivityResult, and a granted storage
 * permission sets the target file for FTP downloads.
 */
package com.jalvono.GiSuite.View;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.jalvono.GiSuite.AxmIo;
import com.jalvono.GiSuite.CommonUtils;
import com.jalvono.GiSuite.Const;
import com.jalvono.GiSuite.Network.RetrofitResultInterface;
import com.jalvono.GiSuite.PermissionUtility;
import com.jalvono.GiSuite.R;
import com.jalvono.GiSuite.services.GPSTracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends Activity {

    private static final String TAG = "WebActivity";
    private WebView webview;
     /**
      * Popup WebView created by onCreateWindow and added as a child of webview; onBackPressed
      * hides it before going back in history.
      */
     private WebView newWebView1;
    private ValueCallback<Uri> mUploadMessage;
    private static final int FILECHOOSER_RESULTCODE = 1;
    private ProgressBar spinner;
    /**
     * Stays "show" until the first onPageFinished, so only the first load keeps the WebView hidden
     * while it is in progress.
     */
    String ShowOrHideWebViewInitialUse = "show";
    /**
     * Request code for the file chooser, matched again in onActivityResult.
     */
    private final static int file_req_code = 1;
    /**
     * Pending page permission request from onPermissionRequest, granted in askForPermission or
     * after the permission result arrives.
     */
    private PermissionRequest myRequest;
    /**
     * Set by onShowFileChooser and cleared in onActivityResult after a result is delivered.
     */
    private ValueCallback<Uri[]> file_path_callback;
    private ValueCallback<Uri> file_data_callback; // SDK < 21
    /**
     * URI string of the file the camera will write to; used as the chooser result when the
     * returned intent carries no data.
     */
    private String cam_file_data = null;
    private boolean multiple_files=true;
    private static String file_type = "*/*";
    /**
     * Used both for the storage request and for the camera or microphone request in
     * onPermissionRequest, so onRequestPermissionsResult handles both in one case.
     */
    private static final int STORAGE_PERMISSION =101;
   /**
    * Target file for FTP downloads; set only when storagePermission finds access granted or the
    * request is later granted.
    */
   File downloadFilePath;
   RelativeLayout relativeLayout;
   /**
    * Holds the stream of the last request fetched in shouldInterceptRequest.
    */
   private InputStream inputStream = null;
    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {   super.onCreate(savedInstanceState);
        setContentView(R.layout.activitytestweb);
        webview = findViewById(R.id.webview);
        relativeLayout = findViewById(R.id.relativeLayout);
        spinner = findViewById(R.id.spinner);


        // Asked before anything loads, so downloadFilePath is usually set by the time an ftp: link
        // is tapped.
        storagePermission();
      Bundle b = getIntent().getExtras();

            // Without extras, tempURL stays unset and Const keeps whatever script URI and project
            // name it already held.
            if(b!=null)
            {
                tempURL=b.getString("URL");
                Const.SCRIPT_URI=b.getString("SCRIPT_URI");
                Const.PROJECT_NAME=b.getString("PROJECT_NAME").trim();

            }
        // Clients and the "Android" bridge are attached before loadUrl so the first page already
        // has them; the page reaches the bridge as window.Android.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportMultipleWindows(true);
        webview.setWebViewClient(new CustomWebViewClient());
        webview.setWebChromeClient(new CustomWebChromeClient());
        webview.addJavascriptInterface(new JavaScriptInterface(), "Android");
        webview.loadUrl(tempURL);
   }

    /**
     * URL to load, read from the "URL" extra in onCreate.
     */
    String   tempURL;
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void askForPermission(String origin, String permission,int requestCode) {
        Log.d("WebView", "inside askForPermission for" + origin + "with" + permission);

        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, permission)) {
            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }

        }
        else
        {
            // Grants every resource in the request, for example both video and audio capture, even
            // though only one Android permission was checked.
            myRequest.grant(myRequest.getResources());
        }
    }

    @Override
    public void onBackPressed()
    {
    // Child 0 is the popup from onCreateWindow; hiding it takes priority over page history, and
    // the exit dialog shows only when there is no history left.
    if (webview.getChildCount() > 0 && webview.getChildAt(0).getVisibility() == View.VISIBLE)
    {
        webview.getChildAt(0).setVisibility(View.GONE);
    } else
    {
        if(webview.canGoBack())
        {   webview.goBack();
        }
        else
       {
        exitAppDialog();
       }
    }

}
    /**
     * "Yes" sends the user to the home screen without finishing this activity. It also clears the
     * cached FTP password, so the next ftp: link looks the credentials up again.
     */
    private void exitAppDialog() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Do you want to close ?");
        alert.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Empty password makes shouldShowFtpCredentialDialog fetch credentials
                        // from the server next time.
                        Const.FTP_PASSWORD = "";
                        startActivity(homeIntent);
                    }
                });
        alert.setNegativeButton("No",  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }
    /**
     * Creates the camera output file in the public Pictures folder; createTempFile adds its own
     * unique part after the timestamp prefix, so two shots in the same second get different files.
     */
    private File create_image() throws IOException {
        @SuppressLint("SimpleDateFormat") String file_name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String new_name = "img_" + file_name + "_";
        File sd_directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(new_name, ".jpg", sd_directory);

    }
    /**
     * Same as create_image but with a .3gp suffix for video capture; uniqueness again comes from
     * createTempFile, not from the timestamp.
     */
    private File create_video() throws IOException {
        @SuppressLint("SimpleDateFormat") String file_name = new SimpleDateFormat("yyyy_mm_ss").format(new Date());
        String new_name = "file_" + file_name + "_";
        File sd_directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(new_name, ".3gp", sd_directory);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The result depends only on the current time in milliseconds followed by ".mp4".
     */
    public String getFileName(String name) {

        return System.currentTimeMillis() + ".mp4";
    }

    /**
     * Methods exposed to page JavaScript; the page calls them as Android.getAndroidLocation() and
     * Android.performClick(...).
     */
    public class JavaScriptInterface {
        @JavascriptInterface
        public String getAndroidLocation() {

            return getGeoLocation();
        }

        @JavascriptInterface
        public void performClick(String name) {
                // Opens the server settings screen and tags the launch with "Tweb" so that screen
                // can tell where it was started from.
                Intent intent = new Intent(WebActivity.this, ServerConfigActivity.class);
                intent.putExtra("FROM_ACTIVITY", "Tweb");
                startActivity(intent);
        }
    }

    @SuppressLint("MissingPermission")
    private String getGeoLocation() {
        final double[] gpsLatitude = {0.0};
        final double[] gpsLongitude = {0.0};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtility.checkPermissionslocation(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            GPSTracker gpsTracker = new GPSTracker(this);
            // check if GPS enabled
            if (gpsTracker.canGetLocation()) {
                gpsLatitude[0] = gpsTracker.getLatitude();
                gpsLongitude[0] = gpsTracker.getLongitude();
            } else {
                // can't get location
                // GPS or Network is not enabled
                // Ask user to enable GPS/network in settings
                gpsTracker.showSettingsAlert();
            }
        }else {
            GPSTracker gpsTracker = new GPSTracker(this);
            // check if GPS enabled
            if (gpsTracker.canGetLocation()) {
                gpsLatitude[0] = gpsTracker.getLatitude();
                gpsLongitude[0] = gpsTracker.getLongitude();
            } else {
                // can't get location
                // GPS or Network is not enabled
                // Ask user to enable GPS/network in settings
                gpsTracker.showSettingsAlert();
            }
        }
        JSONObject locationJson = new JSONObject();
        try {
            locationJson.put("latitude",gpsLatitude[0]);
            locationJson.put("longitude",gpsLongitude[0]);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        finally {
            return locationJson.toString();
        }
    }

    /**
     * Returns true and sets downloadFilePath when access is already available or the device is
     * below API 23. A request is made only when both read and write are denied; then it returns
     * false, and the outcome arrives in onRequestPermissionsResult. If either one is granted, it
     * counts as enough.
     */
    public boolean storagePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if ((ContextCompat.checkSelfPermission(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    && ContextCompat.checkSelfPermission(this,  Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION);
                return false;
            }
            else {
                downloadFilePath = getFilePath();
                return  true;
            }
        }
        else {
            downloadFilePath = getFilePath();

            return  true;
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION: {
                try {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

                        downloadFilePath = getFilePath();
                        if (myRequest != null) myRequest.grant(myRequest.getResources());



                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        storagePermission();
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (resultCode == Activity.RESULT_CANCELED && requestCode == file_req_code) {
                file_path_callback.onReceiveValue(null);
                return;
            }
            Uri[] result;

            if (resultCode == Activity.RESULT_OK && requestCode == file_req_code) {
                if (file_path_callback == null) return;

                // An empty returned intent together with a camera file means the photo or video
                // went to the EXTRA_OUTPUT URI, so that URI is the answer.
                if ((intent.getClipData() == null) && (intent.getDataString() == null) && cam_file_data != null) {

                    result = new Uri[]{Uri.parse(cam_file_data)};
                } else if (intent.getClipData() != null) { // checking multiple selection or not
                    // Multi-selection comes back as clip data; for example, three picked files
                    // give a three-element array in the order chosen.
                    final int numSelectedFiles = intent.getClipData().getItemCount();
                    result = new Uri[numSelectedFiles];
                    for (int i = 0; i < numSelectedFiles; i++) {
                        result[i] = intent.getClipData().getItemAt(i).getUri();
                    }
                } else {
                    result = new Uri[]{Uri.parse(intent.getDataString())};
                }
            } else {
                result = null;
            }
            file_path_callback.onReceiveValue(result);
            // Cleared after use so a later result without a new chooser is not sent to a finished
            // callback.
            file_path_callback = null;
        } else {
            if (requestCode == file_req_code) {
                if (null == file_data_callback) return;
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                file_data_callback.onReceiveValue(result);
                file_data_callback = null;
            }
        }

    }


    private class CustomWebViewClient extends WebViewClient {

        @Nullable
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            final String url = request.getUrl().toString();
            try {

                Map<String, String> header = request.getRequestHeaders();
                String contentType = header.get("Content-Type");
                Log.d("WebActivity", "shouldInterceptRequest: Content type: "+contentType);
                String usrAgent = header.get("User-Agent");
                Log.d("WebActivity", "shouldInterceptRequest: User-Agent:"+usrAgent);
                String type =  getType(request.getUrl());

                if (!url.contains("pdfiview.aspx")) {
                URL urlConnection = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) urlConnection.openConnection();
                    connection.connect();

                    inputStream = new BufferedInputStream(connection.getInputStream());
                    connection.disconnect();
                }
                if (url.contains("pdfiview.aspx")){

                    Log.d("WebActivity", "shouldInterceptRequest: Download pdf file");
                    if (type!=null){
                        URL urlConnection = new URL(url);
                        HttpURLConnection connection = (HttpURLConnection) urlConnection.openConnection();
                        connection.connect();
                        connection.disconnect();

                        // Both checks test the same fixed string, so a download is queued for
                        // every pdfiview.aspx request.
                        if ("application/pdf".toLowerCase().contains("pdf") || "application/pdf".toLowerCase().contains("application/octet-stream")){
                            String fileName = System.currentTimeMillis() + ".pdf";

                            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request1 = new DownloadManager.Request(Uri.parse(url));

                            // Copies the WebView's cookies and User-Agent into the download so the
                            // server sees the same session as the page.
                            String cookie = CookieManager.getInstance().getCookie(url);
                            request1.addRequestHeader("cookie",cookie);
                            request1.addRequestHeader("User-Agent",usrAgent);
                            request1.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

                            request1.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                            request1.setDescription("Downloading " + fileName);
                            request1.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request1.setMimeType("application/pdf");
                            downloadManager.enqueue(request1);
                        }

                        OkHttpClient client = new OkHttpClient();
                        Request n_request = new Request.Builder()
                                .url(url.trim())
                                .build();
                        Response response = client.newCall(n_request).execute();
                        // Content type comes from the header, or else from the body's top-level
                        // media type, for example "application" for application/pdf. The encoding
                        // falls back to utf-8. The body stream goes straight to the WebView.
                        String contentTypes = response.header("content-type", response.body().contentType().type());
                        String encoding = response.header("content-encoding", "utf-8");
                        return new WebResourceResponse(contentTypes, encoding, response.body().byteStream());
                    }
                 }
            } catch (IOException e) {
               return null;
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = true;
            String extension1 = MimeTypeMap.getFileExtensionFromUrl(url);
            if(url.startsWith("ftp:")){
                 if(storagePermission()){
                     shouldShowFtpCredentialDialog(url);
                 }
                handled=true;
            }else if (extension1 != null) {
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension1);

                if (mimeType != null && mimeType.toLowerCase().contains("pdf")) {

                    String fileName = System.currentTimeMillis() + ".pdf";

                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    request.setDescription("Downloading " + fileName);
                    request.setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    downloadManager.enqueue(request);
                    Toast.makeText(WebActivity.this, "Downloading File", Toast.LENGTH_SHORT).show();
                    handled=false;
                }

                if(handled) {
                    if (url.contains("isPrint")){
                        Intent printIntent = new Intent(WebActivity.this, PopupActivity.class);
                        printIntent.putExtra("URL", url);
                        startActivity(printIntent);
                    }
                    handled = false;
                }

            }

            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Hides the WebView while only the first page is loading; later navigations stay
            // visible.
            if( ShowOrHideWebViewInitialUse.equals("show"))
            {
                view.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Shows the reason from the primary error, with a generic text for codes not listed.
            // "continue" lets the load go on despite the error, and "cancel" stops it. The handler
            // waits until the user picks one.
            final AlertDialog.Builder builder = new AlertDialog.Builder(WebActivity.this);

            String message = "Invalid SSL certificate error";
            int primaryError = error.getPrimaryError();
            switch (primaryError) {
                case SslError.SSL_DATE_INVALID:
                    message = "Invalid SSL date"; break;
                case SslError.SSL_INVALID:
                    message = "Invalid SSL"; break;
                case SslError.SSL_EXPIRED:
                    message = "SSL expired"; break;
                case SslError.SSL_IDMISMATCH:
                    message = "SSL id mismatch"; break;
                case SslError.SSL_NOTYETVALID:
                    message = "SSL not yet valid"; break;
                case SslError.SSL_UNTRUSTED:
                    message = "SSL untrusted"; break;
            }
            builder.setMessage(message);

            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Ignore SSL certificate error
                    handler.proceed();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Marks the initial load as done so onPageStarted no longer hides the view, then
            // removes relativeLayout and shows the page.
            ShowOrHideWebViewInitialUse = "hide";
            relativeLayout.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
           super.onPageFinished(view, url);
        }
        }

    private class CustomWebChromeClient extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            file_path_callback = filePathCallback;
            boolean video = TextUtils.join(",", fileChooserParams.getAcceptTypes()).contains("video");
            Intent captureIntent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            Intent[] initialIntents = new Intent[0];
            try {
                Uri camFile = FileProvider.getUriForFile(WebActivity.this, getPackageName() + ".fileprovider", video ? create_video() : create_image());
                cam_file_data = camFile.toString();
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, camFile);
                captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                initialIntents = new Intent[]{captureIntent};
            } catch (IOException e) {
                cam_file_data = null;
                Log.e(TAG, "onShowFileChooser: no camera file", e);
            }
            Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentIntent.setType(file_type);
            contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple_files);
            Intent chooserIntent = Intent.createChooser(contentIntent, "File chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
            startActivityForResult(chooserIntent, file_req_code);
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            myRequest = request;
            String permission = Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO;
            askForPermission(request.getOrigin().toString(), permission, STORAGE_PERMISSION);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            webview.removeView(newWebView1);
            newWebView1 = new WebView(WebActivity.this);
            newWebView1.setWebViewClient(new WebViewClient());
            webview.addView(newWebView1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView1);
            resultMsg.sendToTarget();
            return true;
        }
    }

    /**
     * Lowercases the URL before reading its extension and falls back to "application/octet-stream"
     * when no type is known. For example, ".../Report.PDF" gives "application/pdf", and a URL
     * without an extension gives the fallback, so the result is never null.
     */
    public String  getType(Uri uri) {
        String url = uri.toString().toLowerCase(Locale.ROOT);
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (TextUtils.isEmpty(mimeType))
            return "application/octet-stream";
        return mimeType;
    }

    /**
     * Returns the same fixed file in the app's external Downloads directory for every FTP
     * download. createNewFile returns false and leaves an existing file as it is.
     */
    public File getFilePath(){

        File salarySlipPdf = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "salary_slip" + ".pdf");

       try{
            boolean fileCreated = salarySlipPdf.createNewFile();
            Log.d("WebActivity", "getFile: file created:"+fileCreated);
       } catch (IOException e){
           e.printStackTrace();
       }
       return  salarySlipPdf;
    }


    /**
     * A password cached in Const skips the server lookup and uses the cached user name with it.
     */
    private void shouldShowFtpCredentialDialog(String url){
        if(TextUtils.isEmpty(Const.FTP_PASSWORD)){
            getChoicesForFtpServerCredentialCall(url);
        }else {
            downloadFileFromFtpServer(Const.FTP_USER_NAME, Const.FTP_PASSWORD, url);
        }
    }

    /**
     * The dialog takes six sevenths of the screen width, for example 925 px on a 1080 px screen.
     * The typed values are trimmed and used for this one download. The password is not stored in
     * Const, so the next ftp: link looks it up again.
     */
    private void collectFtpServerCredentialsDialog(String url) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.collect_ftp_server_credentials_dialog_layout);

        int width = getResources().getDisplayMetrics().widthPixels*6/7;
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        EditText usernameFtpServer = dialog.findViewById(R.id.user_id_ftp_server_edit);
        EditText passwordFtpServer = dialog.findViewById(R.id.password_ftp_server_edit);

        Button loginBtnFtpServer = dialog.findViewById(R.id.login_btn_ftp_server);
        loginBtnFtpServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameFtpServer.getText().toString().trim();
                String password = passwordFtpServer.getText().toString().trim();
               dialog.dismiss();
                downloadFileFromFtpServer(username, password, url);
            }
        });
    }

    /**
     * Sets the shared Const.BASE_URL to the script URI received in onCreate before the query is
     * sent. A successful reply goes to parseFtpServerCredentialsJson, and a reply that is not
     * valid JSON falls back to asking the user. A failure shows errmessage when it is non-empty,
     * otherwise msg, otherwise an empty text.
     */
    private void getChoicesForFtpServerCredentialCall(String url){
        ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getResources().getString(R.string.msg_progress));
        pDialog.setCancelable(false);

        String paramSession = Const.getSqlQueryForFtpServer();
        CommonUtils.showProgressDialog(pDialog);
        Const.BASE_URL = Const.SCRIPT_URI;
        AxmIo axmIo = new AxmIo(this);
        axmIo.getChoice_CLientID(Const.BASE_USERNAME, Const.BASE_PASSWORD, paramSession, "false", this, new RetrofitResultInterface() {
            @Override
            public void onGetSuccess(String message) {
                CommonUtils.hideProgressDialog(pDialog);
                try {
                    JSONObject myresponse = new JSONObject(message);
                    parseFtpServerCredentialsJson(myresponse, pDialog, url);
                } catch (Exception e) {
                    e.printStackTrace();
                    collectFtpServerCredentialsDialog(url);
                }
            }

            @Override
            public void onGetFailed(String errmessage, String msg) {
                CommonUtils.hideProgressDialog(pDialog);

                if (errmessage != null && errmessage.length() > 0) {
                    msg = errmessage;
                } else if (msg == null || msg.length() == 0) {
                    msg = "";
                }
                CommonUtils.showAlertToast(msg, WebActivity.this, relativeLayout);
            }
        });

    }

    /**
     * Expects {"result":[...]}, where each entry holds either an "error" object with "msg" and
     * "status" or a "result" object with a "row" array. An error shows its msg. Each row's trimmed
     * "password" is cached in Const.FTP_PASSWORD and starts a download with Const.FTP_USER_NAME,
     * so two rows start two downloads. An empty row array, or any parsing exception, opens the
     * manual credentials dialog.
     */
    private void parseFtpServerCredentialsJson(JSONObject response, ProgressDialog pDialog, String url) {
        try {
            JSONArray resultArray = response.getJSONArray("result");

            for (int k = 0; k < resultArray.length(); k++) {
                JSONObject resultObject = resultArray.getJSONObject(k);

                if (resultObject.has("error")) {
                    CommonUtils.hideProgressDialog(pDialog);

                    JSONObject errorObject = resultObject.getJSONObject("error");
                    String errorMsg = errorObject.getString("msg");
                    String errorStatus = errorObject.getString("status");
                    CommonUtils.showAlertToast(errorMsg,this ,relativeLayout);

                } else {
                    CommonUtils.hideProgressDialog(pDialog);

                    JSONObject resultO = resultObject.getJSONObject("result");
                    JSONArray rowArr = resultO.getJSONArray("row");

                    if(rowArr.length()==0){
                        collectFtpServerCredentialsDialog(url);
                    }
                    for (int r = 0; r < rowArr.length(); r++) {
                        JSONObject rowObject = rowArr.getJSONObject(r);
                        Const.FTP_PASSWORD =rowObject.getString("password").trim();
                        downloadFileFromFtpServer(Const.FTP_USER_NAME, Const.FTP_PASSWORD, url);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            collectFtpServerCredentialsDialog(url);
        }
    }

    /**
     * Reached only after storagePermission returned true, which set downloadFilePath before the
     * task is given it.
     */
    private void downloadFileFromFtpServer(String username, String password, String url) {
        new DownloadFtpServerAsync(username, password, url, downloadFilePath, this).execute();
    }
    /**
     * Unlike getType, this gives null when the extension is missing or unknown, and it does not
     * lowercase the URL.
     */
    public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
