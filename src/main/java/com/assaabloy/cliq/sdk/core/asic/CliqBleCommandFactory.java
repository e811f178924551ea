/*
 * Creates outgoing BLE commands. Buzzer reminders and LED states are built by command subclasses
 * that take a mode, while keep-alive and unbond are plain frames made from a code with empty data.
 * The factory keeps no state, so every call returns a new command.
 */
package com.assaabloy.cliq.sdk.core.asic;

import com.assaabloy.cliq.sdk.core.asic.BuzzerCommand.BuzzerMode;
import com.assaabloy.cliq.sdk.core.asic.Indicator.IndicatorMode;
import com.assaabloy.stg.android.util.ImmutableByteArray;

public class CliqBleCommandFactory {

    public CliqBleCommand createBuzzerReminderFailure() {
        return new BuzzerCommand(BuzzerMode.KEY_REMINDER_FINISHED_WITH_ERROR);
    }

    public CliqBleCommand createBuzzerReminderOff() {
        return new BuzzerCommand(BuzzerMode.KEY_REMINDER_OFF);
    }

    public CliqBleCommand createBuzzerReminderSuccess() {
        return new BuzzerCommand(BuzzerMode.KEY_REMINDER_FINISHED_OK);
    }

    /**
     * A keep-alive is the EMPTY code 0x00 with no data.
     */
    public CliqBleCommand createKeepAlive() {
        return new CliqBleCommand(CliqBleCommand.buildRaw(CliqBleCommandCode.EMPTY, ImmutableByteArray.EMPTY));
    }

    /**
     * The connection and download LEDs both use the slow blink mode; no fast blink is offered
     * here.
     */
    public CliqBleCommand createLedConnectionBlinking() {
        return new NetworkConnectionYellow(IndicatorMode.BLINK_SLOW);
    }

    public CliqBleCommand createLedConnectionOn() {
        return new NetworkConnectionYellow(IndicatorMode.ON);
    }

    public CliqBleCommand createLedDownloadBlinking() {
        return new DownloadYellow(IndicatorMode.BLINK_SLOW);
    }

    public CliqBleCommand createLedDownloadOff() {
        return new DownloadYellow(IndicatorMode.OFF);
    }

    public CliqBleCommand createLedDownloadOn() {
        return new DownloadYellow(IndicatorMode.ON);
    }

    public CliqBleCommand createLedErrorOff() {
        return new ErrorRed(IndicatorMode.OFF);
    }

    public CliqBleCommand createLedErrorOn() {
        return new ErrorRed(IndicatorMode.ON);
    }

    /**
     * Unbonding sends the UNPAIR code 0x02 with no data.
     */
    public CliqBleCommand createUnbond() {
        return new CliqBleCommand(CliqBleCommand.buildRaw(CliqBleCommandCode.UNPAIR, ImmutableByteArray.EMPTY));
    }

}
