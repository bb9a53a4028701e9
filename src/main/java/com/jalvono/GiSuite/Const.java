/*
 * Process-wide mutable settings that ServerConfigActivity fills from its form and that AxmIo reads
 * for each request; being static, they last only as long as the process.
 */
package com.jalvono.GiSuite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Const {

    public static String BASE_URL = "";
    public static String SCRIPT_URI = "";
    public static String PROJECT_NAME = "";
    public static String BASE_USERNAME = "";
    public static String BASE_PASSWORD = "";
    public static String FTP_USER_NAME = "";
    public static String FTP_PASSWORD = "";

    // The query and its values travel together; the server binds the values to the '?' marks.
    public static String getSqlQueryForFtpServer() {
        // put throws JSONException only for a null key or a non-finite number, neither possible
        // here, so it is rethrown unchecked.
        try {
            return new JSONObject()
                    .put("sql", "SELECT password FROM ftp_server_credentials WHERE project_name = ? AND user_name = ?")
                    .put("params", new JSONArray().put(PROJECT_NAME).put(FTP_USER_NAME))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
