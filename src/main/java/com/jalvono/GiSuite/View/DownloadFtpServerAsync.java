/*
 * Runs one FTP session on a background thread and turns its outcome into one message string, which
 * onPostExecute shows on the main thread. Host, port and remote path all come from the URL. I/O
 * failures become the message text rather than exceptions, so the caller learns the result only
 * from the toast.
 */
package com.jalvono.GiSuite.View;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Fetches an ftp: link's file into the given file, then tells the user the outcome.
public class DownloadFtpServerAsync extends AsyncTask<Void, Void, String> {

    private final String username;
    private final String password;
    private final String url;
    private final File file;
    private final Context context;

    public DownloadFtpServerAsync(String username, String password, String url, File file, Context context) {
        this.username = username;
        this.password = password;
        this.url = url;
        this.file = file;
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... voids) {
        Uri uri = Uri.parse(url);
        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.connect(uri.getHost(), uri.getPort() == -1 ? FTP.DEFAULT_PORT : uri.getPort());
            if (!ftpClient.login(username, password)) {
                return "FTP login failed: " + ftpClient.getReplyString().trim();
            }
            // Passive mode has the client open the data connection, and binary type keeps the
            // file's bytes unchanged.
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            boolean retrieved;
            try (OutputStream out = new FileOutputStream(file)) {
                retrieved = ftpClient.retrieveFile(uri.getPath(), out);
            }
            // The reply is read before logout, which would replace it with the logout reply.
            String reply = ftpClient.getReplyString().trim();
            ftpClient.logout();
            return retrieved ? "File saved to " + file.getAbsolutePath() : "FTP download failed: " + reply;
        } catch (IOException e) {
            return "FTP server not reachable: " + e.getMessage();
        } finally {
            try {
                ftpClient.disconnect();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
