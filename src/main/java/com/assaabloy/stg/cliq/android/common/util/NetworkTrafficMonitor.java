/*
 * Measures this app's network traffic in bytes between points in a run. reset records a baseline
 * of the sent and received counters and clears earlier snapshots, and each measure call appends a
 * snapshot. getReport prints a table of the differences between consecutive snapshots plus an
 * average over all of them. Counters come from the per-uid files under /proc/uid_stat, or from
 * TrafficStats when those files are missing. One shared instance holds the state, and reset must
 * come before measure or getReport.
 */
package com.assaabloy.stg.cliq.android.common.util;

import android.net.TrafficStats;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class NetworkTrafficMonitor {

    public static final String TAG = "NetworkTrafficMonitor";
    private static final String FILE_TCP_SND = "tcp_snd";
    private static final String FILE_TCP_RCV = "tcp_rcv";

    private static final String FOLDER_PROC_UID_STAT = "/proc/uid_stat";
    private static final NetworkTrafficMonitor INSTANCE = new NetworkTrafficMonitor();

    /**
     * Holds snapshots in the order measure was called; getReport relies on that order to compute
     * the difference for each step.
     */
    private final List<NetworkTrafficData> measurements = new ArrayList<>();

    /**
     * Null until the first reset; validateInitiated uses this to reject measure and getReport
     * before then.
     */
    private NetworkTrafficData initialMeasurement;

    public static NetworkTrafficMonitor getInstance() {
        return INSTANCE;
    }

    public void reset() {
        measurements.clear();
        initialMeasurement = new NetworkTrafficData(getNumTransferredBytes(), getNumReceivedBytes());
    }

    public void measure() {
        validateInitiated();

        measurements.add(new NetworkTrafficData(getNumTransferredBytes(), getNumReceivedBytes()));
    }

    // Reads the transferred bytes of this app from /proc/uid_stat, falling back to TrafficStats.
    private static long getNumTransferredBytes() {
        int uid = android.os.Process.myUid();
        String filePath = getTransferredFilePath(uid);
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            // The file's first line holds the running byte count; any IOException other than a
            // missing file is rethrown unchecked, so callers need no throws clause.
            return Long.parseLong(br.readLine());
        } catch (FileNotFoundException e) {
            // If uid_stat is disabled, we can use another approach to read it
            Logger.verbose(TAG, "File not found", e);
            return TrafficStats.getUidTxBytes(uid);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Follows the same steps as getNumTransferredBytes, using the tcp_rcv file and
     * TrafficStats.getUidRxBytes.
     */
    private static long getNumReceivedBytes() {
        int uid = android.os.Process.myUid();
        String filePath = getReceivedFilePath(uid);
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            return Long.parseLong(br.readLine());
        } catch (FileNotFoundException e) {
            // If uid_stat is disabled, we can use another approach to read it
            Logger.verbose(TAG, "File not found", e);
            return TrafficStats.getUidRxBytes(uid);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String getTransferredFilePath(int uid) {
        return getFilePath(uid, FILE_TCP_SND);
    }

    private static String getReceivedFilePath(int uid) {
        return getFilePath(uid, FILE_TCP_RCV);
    }

    private static String getFilePath(int uid, String filename) {
        // For uid 10123 and tcp_snd this yields /proc/uid_stat/10123/tcp_snd; Locale.ROOT keeps
        // the uid digits ASCII.
        return String.format(Locale.ROOT, "%s/%d/%s", FOLDER_PROC_UID_STAT, uid, filename);
    }

    public String getReport() {
        validateInitiated();
        validateHasMeasurements();

        // Each row compares a snapshot with the one before it, starting from the baseline; a
        // baseline of (100 sent, 50 received) with snapshots (300, 80) and (350, 200) gives rows
        // 200/30/230 and 50/120/170.
        NetworkTrafficData previousMeasurement = initialMeasurement;
        PrintableTable table = new PrintableTable("", "Transferred", "Received", "Total");

        int i = 0;
        int numMeasurements = measurements.size();
        for (NetworkTrafficData measurement : measurements) {
            table.addRow("Measurement " + ++i,
                    measurement.getNumTransferredBytesSince(previousMeasurement),
                    measurement.getNumReceivedBytesSince(previousMeasurement),
                    measurement.getNumTotalBytesSince(previousMeasurement));

            previousMeasurement = measurement;
        }

        // After the loop, previousMeasurement is the last snapshot, so its difference from the
        // baseline equals the sum of all rows; integer division by the count gives 250/2, 150/2
        // and 400/2, that is 125, 75 and 200, in the example above.
        table.addRow("Average",
                previousMeasurement.getNumTransferredBytesSince(initialMeasurement) / numMeasurements,
                previousMeasurement.getNumReceivedBytesSince(initialMeasurement) / numMeasurements,
                previousMeasurement.getNumTotalBytesSince(initialMeasurement) / numMeasurements);

        return "Measured network traffic in bytes:\n" + table;
    }

    private void validateInitiated() {
        if (initialMeasurement == null) {
            throw new IllegalStateException("reset() should be called first.");
        }
    }

    /**
     * Ensures numMeasurements is non-zero before the Average row divides by it.
     */
    private void validateHasMeasurements() {
        if (measurements.isEmpty()) {
            throw new IllegalStateException("There are no measurements.");
        }
    }

    /**
     * An immutable pair of cumulative counters; the Since methods subtract an earlier snapshot's
     * counters from this one's.
     */
    private static final class NetworkTrafficData {

        private final long numTransferredBytes;
        private final long numReceivedBytes;

        NetworkTrafficData(long numTransferredBytes, long numReceivedBytes) {
            this.numTransferredBytes = numTransferredBytes;
            this.numReceivedBytes = numReceivedBytes;
        }

        long getNumTransferredBytesSince(NetworkTrafficData prev) {
            return numTransferredBytes - prev.numTransferredBytes;
        }

        long getNumReceivedBytesSince(NetworkTrafficData prev) {
            return numReceivedBytes - prev.numReceivedBytes;
        }

        long getNumTotalBytesSince(NetworkTrafficData prev) {
            return getNumTransferredBytesSince(prev) + getNumReceivedBytesSince(prev);
        }
    }

    /**
     * Keeps the IOException as its cause, so the error can leave the reading methods without a
     * checked throws clause.
     */
    private static class UncheckedIOException extends RuntimeException {
        UncheckedIOException(IOException cause) {
            super(cause);
        }
    }
}
