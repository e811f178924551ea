package com.assaabloy.stg.cliqconnect.main.home;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.BaseActivity;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";
    private final Logger logger = new Logger(this, TAG);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.verbose(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));

        setContentView(R.layout.activity_main);

        // Find the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.toolbar_activity_main);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);
        // Set after setSupportActionBar so the title appears on the toolbar.
        setTitle(getString(R.string.app_name));

        // Runs only on first creation; on recreation with saved state the restored fragment in
        // the container is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_activity_main, new MainFragment(), "MainFragment")
                    .commit();
        }
    }
}
