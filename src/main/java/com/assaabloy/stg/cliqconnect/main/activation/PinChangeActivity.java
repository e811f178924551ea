/*
 * Hosts PinChangeFragment in a window with a transparent background and passes it the key MAC
 * address from the launching intent. The fragment is built only on first creation; after
 * recreation the fragment manager restores it with its arguments. Up navigation finishes the
 * activity.
 */
package com.assaabloy.stg.cliqconnect.main.activation;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.fragment.app.FragmentTransaction;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.BaseActivity;

public class PinChangeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate(savedInstanceState=[" + savedInstanceState + "])");

        setContentView(R.layout.activity_pin_change);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle args = new Bundle();
            // The address is copied straight through under the PinFragment argument key and is not
            // kept in a field here. A missing extra leaves the argument null.
            args.putSerializable("PinFragment.ARG_KEY_MAC_ADDRESS", intent.getSerializableExtra(EXTRA_KEY_MAC_ADDRESS));
            PinChangeFragment fragment = new PinChangeFragment();
            fragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Replacing rather than adding leaves a single fragment in the container.
            transaction.replace(R.id.fragment_activity_pin_change, fragment, "PinChangeFragment");
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.info("onOptionsItemSelected(item=[" + item + "])");

        switch (item.getItemId()) {
            case android.R.id.home:
                // Handles the home item by finishing; any other item goes to the base class.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static final String EXTRA_KEY_MAC_ADDRESS = "PinChangeActivity.EXTRA_KEY_MAC_ADDRESS";

    private static final String TAG = "PinChangeActivity";

    private final Logger logger = new Logger(this, TAG);
}
