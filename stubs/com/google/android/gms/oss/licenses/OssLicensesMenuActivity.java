// Stand-in for Google Play services' OssLicensesMenuActivity (play-services-oss-licenses, not
// served). The real screen lists the licences the Gradle plugin collected at build time; this build
// collects none, so the stand-in shows only the screen's title.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class OssLicensesMenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
    }
}
