/*
 * Stand-in for play-services-oss-licenses' OssLicensesMenuActivity, which no registry here serves.
 * It lists the third-party libraries that the build ships, with their licences, as read from the
 * app's asset thirdPartyLicenses/dependency-license.html (one table row a library).
 */
package com.google.android.gms.oss.licenses;

import androidx.appcompat.app.AppCompatActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OssLicensesMenuActivity extends AppCompatActivity {

    static final String LICENSES_ASSET = "thirdPartyLicenses/dependency-license.html";
    private static final Pattern ROW = Pattern.compile("<tr><td>(.*?)</td><td>(.*?)</td><td>(.*?)</td></tr>");
    private static String activityTitle = "Open source licenses";

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(activityTitle);
        ListView list = new ListView(this);
        TextView header = new TextView(this);
        header.setText(activityTitle);
        header.setTextSize(20);
        list.addHeaderView(header, null, false);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, readLicenses()));
        setContentView(list);
    }

    /**
     * Unlike the library's activity, which reads the licence resources its Gradle plugin
     * generates, this lists one text line for each table row, and an unreadable asset becomes a
     * row holding the exception message.
     */
    List<String> readLicenses() {
        List<String> rows = new ArrayList<>();
        try (InputStream in = getAssets().open(LICENSES_ASSET)) {
            Matcher m = ROW.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                rows.add(m.group(1) + " (" + m.group(2) + "): " + m.group(3));
            }
        }
        catch (IOException e) {
            rows.add(e.getMessage());
        }
        return rows;
    }
}
