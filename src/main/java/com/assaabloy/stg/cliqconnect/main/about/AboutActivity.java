/*
 * Shows the About screen: a toolbar with an up arrow and the About title, above an AboutFragment.
 * Taps that reach showDeveloperOptions are counted, and the third tap within one resumed stay
 * opens SettingsActivity with the developer-options extra set to true.
 */
package com.assaabloy.stg.cliqconnect.main.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.BaseActivity;
import com.assaabloy.stg.cliqconnect.main.settings.SettingsActivity;

public class AboutActivity extends BaseActivity {

    /**
     * Taps counted since the last onResume or the last launch of settings; between calls it stays
     * from 0 to NUMBER_OF_CLICKS_FOR_DEV_OPTIONS - 1.
     */
    private int developerOptionsClicks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar_activity_about);
        setSupportActionBar(toolbar);

        ActionBar actionBar = requireSupportActionBar();
        setDisplayHomeAsUpEnabled(actionBar);
        setTitle(getString(R.string.generic_about));

        // On recreation with saved state the restored fragment in the container is kept.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_activity_about, new AboutFragment(), AboutFragment.TAG);
            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Leaving the screen and coming back restarts the count, so taps made before a pause do
        // not carry over.
        developerOptionsClicks = 0;
    }

    private void setDisplayHomeAsUpEnabled(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_navigate_up);
    }

    public void showDeveloperOptions(View view) {
        developerOptionsClicks++;
        if (developerOptionsClicks == NUMBER_OF_CLICKS_FOR_DEV_OPTIONS) {
            // The count is reset before launching, so the next launch needs three new taps. For
            // example, taps one and two only count, and tap three opens settings.
            developerOptionsClicks = 0;

            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("SettingsActivity.EXTRA_DEVELOPER_OPTIONS", true);
            startActivity(intent);
        }
    }

    static final int NUMBER_OF_CLICKS_FOR_DEV_OPTIONS = 3;
}
