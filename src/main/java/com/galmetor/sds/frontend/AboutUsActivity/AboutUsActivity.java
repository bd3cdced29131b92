/*
 * Shows the installed package's version name in the version line. When the policy view is tapped,
 * it opens the address from ServerConfig.getPolicyUrl with a view intent for whatever app handles
 * it.
 */
package com.galmetor.sds.frontend.AboutUsActivity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.galmetor.sds.R;
import com.galmetor.sds.ServerConfig;

/**
 * The about screen opened from the settings: the app's name and version, and the privacy policy
 * link.
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        String version = "";
        try {
            // If the lookup fails, version stays empty and the line is still filled, just without
            // a version.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));

        findViewById(R.id.about_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is fetched on each tap, not once when the screen is created.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ServerConfig.getPolicyUrl())));
            }
        });
    }
}
