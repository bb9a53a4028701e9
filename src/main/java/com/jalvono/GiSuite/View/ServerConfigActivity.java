/*
 * On the Open button, copies the credential fields straight into Const and passes the page URL,
 * script URI and project name to WebActivity as intent extras, all trimmed of surrounding spaces.
 */
package com.jalvono.GiSuite.View;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalvono.GiSuite.Const;
import com.jalvono.GiSuite.R;

// The launcher: the server settings that WebActivity and the FTP download read.
public class ServerConfigActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_config);

        findViewById(R.id.open_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These are written before startActivity, so they are in place when WebActivity is
                // created; the other three travel as extras.
                Const.BASE_USERNAME = text(R.id.username_edit);
                Const.BASE_PASSWORD = text(R.id.password_edit);
                Const.FTP_USER_NAME = text(R.id.ftp_username_edit);

                Intent intent = new Intent(ServerConfigActivity.this, WebActivity.class);
                intent.putExtra("URL", text(R.id.url_edit));
                intent.putExtra("SCRIPT_URI", text(R.id.script_uri_edit));
                intent.putExtra("PROJECT_NAME", text(R.id.project_name_edit));
                startActivity(intent);
            }
        });
    }

    /**
     * Trimmed, so " Accounts " arrives as "Accounts"; the launcher test expects Const.PROJECT_NAME
     * to hold that form.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
