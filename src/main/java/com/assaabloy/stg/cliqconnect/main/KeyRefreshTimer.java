/*
 * Schedules at most one refresh on the main looper, timed for the nearest upcoming boundary of a
 * key's status: validity start, validity end, and activation end when PIN activation is used.
 * start cancels any pending refresh and finds the closest boundary between now and 12 hours ahead.
 * It then posts CliqKeyStatusUpdated for that key after that delay plus a 10 ms margin. No refresh
 * is scheduled if the key has no status, its key time is not valid, or no boundary falls in that
 * window.
 */
package com.assaabloy.stg.cliqconnect.main;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.KeyStatus;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliqconnect.CliqTime;
import com.assaabloy.stg.cliqconnect.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliqconnect.keyupdater.messages.external.CliqKeyStatusUpdated;

import java.util.Locale;

/**
 * Used for refreshing the device state information views when, and only when, one of the keys was
 * last posted CliqKeyStatus is about to become invalid because either current time enters the
 * validity interval or the validity interval expires. The purpose is to trigger a refresh of the
 * information shown to the user when the timeliness of the information shown changes from valid to
 * invalid or vice versa.
 */
public class KeyRefreshTimer
{
    static final long MIN_DELAY_MILLIS = 0;
    /**
     * Boundaries more than 12 hours away are ignored by isDelayValid.
     */
    static final long MAX_DELAY_MILLIS = 12 * DateUtils.HOUR_IN_MILLIS;
    /**
     * Makes the refresh fire just after the boundary, so a status check made at that moment
     * already falls on the new side of it.
     */
    static final long DELAY_MARGIN_MILLIS = 10;

    private static final String TAG = KeyRefreshTimer.class.getSimpleName();

    private final Handler handler;

    public KeyRefreshTimer()
    {
        this(new Handler(Looper.getMainLooper()));
    }

    private KeyRefreshTimer(Handler handler)
    {
        this.handler = handler;
    }

    public void start(AbstractKeyContainer keyContainer)
    {
        // Clears the previous schedule first, so only the most recently started key has a pending
        // refresh.
        stop();

        CliqKey cliqKey = keyContainer.getCliqKey();
        KeyStatus keyStatus = cliqKey == null ? null : cliqKey.getKeyStatus();

        if (cliqKey != null && keyStatus != null && keyStatus.isKeyTimeValid())
        {
            long delayMillis;
            if (keyStatus.isUsingPinActivation())
            {
                delayMillis = getMinimumDelay(
                        keyStatus.getValidityStartTimeMillis(),
                        keyStatus.getValidityEndTimeMillis(),
                        keyStatus.getActivationEndTimeMillis());
            }
            else
            {
                delayMillis = getMinimumDelay(
                        keyStatus.getValidityStartTimeMillis(),
                        keyStatus.getValidityEndTimeMillis());
            }
            // getMinimumDelay returns -1 when no boundary is in range, and -1 fails this check, so
            // nothing is posted.
            if (isDelayValid(delayMillis))
            {
                start(keyContainer, delayMillis);
            }
        }
    }

    private void start(AbstractKeyContainer keyContainer, long delayMillis)
    {
        Logger.debug(TAG,
                String.format(
                        Locale.ROOT,
                        "Will refresh views in %d milliseconds for key %s...",
                        delayMillis,
                        keyContainer));

        handler.postDelayed(() ->
        {
            Logger.debug(TAG, String.format("Refreshing views for key %s...", keyContainer));
            EventBusProvider.post(new CliqKeyStatusUpdated(keyContainer));
        }, delayMillis + DELAY_MARGIN_MILLIS);
    }

    public void stop()
    {
        // A null token removes every callback and message that targets this handler, including the
        // lambda posted by start.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns the smallest delay from now to the given times that lies within the valid range, or
     * -1 if there is none. Example: now is 1000 and the times are 500, 5000 and 3000. The delays
     * are -500, which is skipped as past, 4000 and 2000, so the result is 2000. An empty argument
     * list returns -1.
     */
    private static long getMinimumDelay(long... timestampMillisArray)
    {
        long currentTimeMillis = CliqTime.getCurrentTimeInMillis();
        // -1 is a sentinel that fails isDelayValid, so the first valid delay replaces it rather
        // than being compared with it.
        long delayMillis = -1;

        for (long timestampMillis : timestampMillisArray)
        {
            long delay = timestampMillis - currentTimeMillis;

            if (isDelayValid(delay))
            {
                if (isDelayValid(delayMillis))
                {
                    delayMillis = Math.min(delayMillis, delay);
                }
                else
                {
                    delayMillis = delay;
                }
            }
        }

        return delayMillis;
    }

    private static boolean isDelayValid(long delayMillis)
    {
        // Both ends are inclusive: a boundary exactly now (0) and one exactly 12 hours ahead are
        // both accepted.
        return (MIN_DELAY_MILLIS <= delayMillis && delayMillis <= MAX_DELAY_MILLIS);
    }

    static final class CallFromTestsOnly
    {
        private CallFromTestsOnly()
        {
        }

        static KeyRefreshTimer getNewInstance(Handler handler)
        {
            return new KeyRefreshTimer(handler);
        }
    }
}
