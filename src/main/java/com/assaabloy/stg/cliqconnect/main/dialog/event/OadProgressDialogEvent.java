/*
 * Reports firmware upgrade progress for one key as a dialog event. It carries a completion
 * fraction that OadProgressDialogFragment receives both raw and as a formatted percentage label.
 * Dismiss events built from a MAC address reuse the same tag, so they match a progress event only
 * if its key id equals that address's string form.
 */
package com.assaabloy.stg.cliqconnect.main.dialog.event;

import android.os.Bundle;

import com.assaabloy.stg.android.util.MacAddress;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliqconnect.R;
import com.assaabloy.stg.cliqconnect.main.dialog.BaseDialogFragment;
import com.assaabloy.stg.cliqconnect.main.dialog.OadProgressDialogFragment;

import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class OadProgressDialogEvent extends ShowDialogEvent {
	private static final long serialVersionUID = -4335216506935188120L;
	private static final int NUM_TOTAL_PERCENTS = 100;
	/**
	 * Treated as a share of the whole, so 1.0 is shown as 100%.
	 */
	private final double fraction;

	public OadProgressDialogEvent(double fraction, String keyId) {
		super("OadProgressDialogFragment", keyId);
		this.fraction = fraction;
	}

	public static DismissDialogEvent createDismissDialog(MacAddress address) {
		return new DismissDialogEvent("OadProgressDialogFragment", address.toString());
	}

	@Override
	public BaseDialogFragment getNewDialogFragment() {
		return new OadProgressDialogFragment();
	}

	@Override
	protected void prepareDialogFragmentArguments(Bundle args) {
		// The cast truncates instead of rounding: 0.456 gives 45 and 0.999 gives 99, shown as
		// "<label>: 45%". The %% writes a literal percent sign, and Locale.ROOT keeps the digits
		// independent of the device locale.
		args.putString("OadProgressDialogFragment.ARG_TEXT",
				String.format(Locale.ROOT, "%s: %d%%",
						ContextProvider.getString(R.string.device_key_ble_firmware_upgrading),
						(int) (fraction * NUM_TOTAL_PERCENTS)));
		args.putDouble("OadProgressDialogFragment.ARG_FRACTION", fraction);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		OadProgressDialogEvent that = (OadProgressDialogEvent) o;
		return new EqualsBuilder()
				.appendSuper(super.equals(o))
				.append(fraction, that.fraction)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
				.appendSuper(super.hashCode())
				.append(fraction)
				.toHashCode();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.appendSuper(super.toString())
				.append("fraction", fraction)
				.toString();
	}
}
