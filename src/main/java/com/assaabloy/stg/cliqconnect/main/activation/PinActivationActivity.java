/*
 * Hosts PinActivationFragment in a window with a transparent background, to activate a key
 * identified by a MAC address. The launching intent supplies the address and two flags, which are
 * copied into the fragment's arguments on first creation. A back press posts PinDialogCancelled
 * for the same address so that the pending activation can be cancelled.
 */
package com.assaabloy.stg.cliqconnect.main.activation;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.fragment.app.FragmentTransaction;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.ble.key.PinDialogCancelled;
import com.assaabloy.stg.cliqconnect.main.BaseActivity;

public class PinActivationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate(savedInstanceState=[" + savedInstanceState + "])");

        Intent intent = getIntent();
        // Read on every creation, including recreation, so the field is already set when
        // onBackPressed uses it.
        macAddress = (MacAddress) intent.getSerializableExtra(EXTRA_KEY_MAC_ADDRESS);
        setContentView(R.layout.activity_pin_activation);

        Window window = getWindow();
        // The transparent background lets the screen underneath show around the PIN layout.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Runs only on first creation. After recreation the fragment manager restores the fragment
        // together with its arguments.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putSerializable("PinFragment.ARG_KEY_MAC_ADDRESS", macAddress);
            // Both flags default to false when the intent omits them, which gives a plain
            // activation that does not extend and is not for online open.
            args.putBoolean(PinActivationFragment.ARG_IS_EXTENDING, intent.getBooleanExtra(EXTRA_IS_EXTENDING, false));
            args.putBoolean(PinActivationFragment.ARG_IS_FOR_ONLINE_OPEN, intent.getBooleanExtra(EXTRA_IS_FOR_ONLINE_OPEN, false));
            PinActivationFragment fragment = new PinActivationFragment();
            fragment.setArguments(args);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_activity_pin_activation, fragment, PinActivationFragment.TAG);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.info("onOptionsItemSelected(item=[" + item + "])");

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation only finishes the activity; no PinDialogCancelled is posted on
                // this path.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Posted after super.onBackPressed. PinActivationFragment subscribes to this event and
        // turns it into a cancel request.
        EventBusProvider.post(new PinDialogCancelled(macAddress));
    }

    public static final String EXTRA_KEY_MAC_ADDRESS = "PinActivationActivity.EXTRA_KEY_MAC_ADDRESS";
    public static final String EXTRA_IS_EXTENDING = "PinActivationActivity.EXTRA_IS_EXTENDING";
    public static final String EXTRA_IS_FOR_ONLINE_OPEN = "PinActivationActivity.EXTRA_IS_FOR_ONLINE_OPEN";

    private static final String TAG = "PinActivationActivity";

    private final Logger logger = new Logger(this, TAG);

    private MacAddress macAddress;
}
