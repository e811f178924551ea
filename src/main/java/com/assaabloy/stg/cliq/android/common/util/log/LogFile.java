/*
 * Stores log text in a fixed-size ring file. A 4-byte header holds the next write offset, and data
 * fills the rest, wrapping back to just after the header at the maximum length so that the oldest
 * bytes are overwritten. On opening, an inconsistent length or offset resets the file to a bare
 * header. createShareableFile rebuilds the log in chronological order after a metadata line, and
 * getSharedUri exposes that copy through a FileProvider.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.VisibleForTesting;
import androidx.core.content.FileProvider;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.MetaData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Validate;

/**
 * Class for a fixed length circular or ring file.
 * The class implements write of byte array.
 *
 * Here is the layout of the internal data file, in bytes:
 * <table>
 *      <tr><td width="200">00x0 - 0x03:</td><td width="200">Current write position.</td>
 *      <tr><td width="200">00x4 - End:</td>  <td width="200">log file data.</td>
 * </table>
 */

class LogFile {

    static final String EXTENSION_INTERNAL = ".log.bin";

    private static final String FILE_PROVIDER_AUTHORITY = "com.assaabloy.stg.cliqconnect.fileprovider";
    private static final String EXTENSION_EXTERNAL = ".log";
    private static final String FILE_MODE = "rw";
    private static final int INDEX_POS = 0;
    private static final int DATA_POS = INDEX_POS + Integer.BYTES;
    /**
     * This is 409,600 bytes including the header, so 409,596 bytes of log text fit before
     * wrapping.
     */
    private static final int DEFAULT_MAX_FILE_LENGTH = 400 * 1024; // 400 KiB

    static final Charset CHARSET = StandardCharsets.UTF_8;

    private final String logName;
    private final int maxFileLength;
    private final RandomAccessFile file;
    /**
     * Offset of the next byte to write, kept between DATA_POS and maxFileLength − 1 and stored in
     * the header after every write.
     */
    private int index;

    LogFile(final String fileName) throws IOException {
        // getName drops any directory part, so a name like logs/app becomes app.log.bin directly
        // in the files directory.
        this(fileName, new File(ContextProvider.getFilesDir(), FilenameUtils.getName(fileName + EXTENSION_INTERNAL)),
                DEFAULT_MAX_FILE_LENGTH);
    }

    @VisibleForTesting
    LogFile(final String logName, final File file, final int maxFileLength) throws IOException {
        Validate.notBlank(logName);

        this.logName = logName;
        this.maxFileLength = maxFileLength;
        // Mode rw creates a missing file with length 0, which fails the validity check below and
        // gets a fresh header.
        this.file = new RandomAccessFile(file, FILE_MODE);

        if (isLogFileInvalid(maxFileLength)) {
            clearLogFile();
        }
    }

    private static File getSharedFolder() {
        final File sharedFolder = new File(ContextProvider.getCacheDir(), "shared");

        if (!sharedFolder.exists() && !sharedFolder.mkdir()) {
            throw new LoggerException("Unable to create shared folder for passing log file to e-mail app.");
        }

        return sharedFolder;
    }

    void writeLog(final String log) throws IOException {
        write(log.getBytes(CHARSET));
    }

    Uri getSharedUri(final Context context) {
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, createShareableFile());
    }

    void close() throws IOException {
        file.close();
    }

    /** Reads the stored index and checks that file length and index are consistent. */
    private boolean isLogFileInvalid(final int maxFileLength) throws IOException {
        final long fileLength = file.length();

        // A file shorter than the header or longer than the limit cannot be a valid ring.
        if (fileLength < DATA_POS || fileLength > maxFileLength) {
            return true;
        }

        readIndex();

        // Before the first wrap the index equals the file length, so a shorter file with the index
        // inside it is inconsistent. With a limit of 100, length 60 and index 40 is reset, while
        // length 100 and index 40 is a wrapped ring and is kept.
        return (fileLength < maxFileLength && index < fileLength)
                || index < DATA_POS || index >= maxFileLength;
    }

    /** Empty file and set index to first entry point. */
    private void clearLogFile() throws IOException {
        file.setLength(DATA_POS);
        index = DATA_POS;
        writeIndex();
    }

    private void write(final byte[] data) throws IOException {
        int dataLength = data.length;
        int dataOffset = 0;

        // With a limit of 100 and index 90, writing 25 bytes takes two passes: the first writes 10
        // bytes at 90–99 and wraps the index to 4, and the second writes the other 15 at 4–18,
        // leaving the index at 19. Data longer than the data area laps the ring, and only its last
        // bytes remain.
        while (dataLength > 0) {
            file.seek(index);

            if (index + dataLength > maxFileLength) {
                final int length = maxFileLength - index;

                file.write(data, dataOffset, length);
                index = DATA_POS;
                dataOffset += length;
                dataLength -= length;
            } else {
                file.write(data, dataOffset, dataLength);
                index += dataLength;
                // Landing exactly on the limit wraps at once, so the index never points past the
                // last byte.
                if (index == maxFileLength) {
                    index = DATA_POS;
                }
                dataLength = 0;
            }
        }

        writeIndex();
    }

    @VisibleForTesting
    File createShareableFile() {
        final File sharedFolder = getSharedFolder();
        // Named after the log with a plain .log extension, and overwritten on each call.
        final File outLogFile = new File(sharedFolder, FilenameUtils.getName(logName + EXTENSION_EXTERNAL));

        try (FileOutputStream outLog = new FileOutputStream(outLogFile)) {
            writeMetaData(outLog);
            writeLogs(outLog);
        } catch (final IOException e) {
            throw new LoggerException("Unable to create shareable log file.", e);
        }

        return outLogFile;
    }

    private static void writeMetaData(final FileOutputStream outLog) throws IOException {
        /* Add MetaData in the beginning. */
        outLog.write(String.format("%s%n", MetaData.getAllInfo()).getBytes(CHARSET));
    }

    /**
     * Once the ring has wrapped, the oldest bytes start at the index, so this copies from the
     * index to the end and then from DATA_POS to the index. With size 100 and index 19 that is 81
     * bytes, then 15. Before any wrap the size equals the index, so only the second part is
     * copied.
     */
    private void writeLogs(final FileOutputStream outLog) throws IOException {
        final int inLogSize = (int) file.length();
        final int outLogTail = index - DATA_POS;
        final int inLogTail = inLogSize - index;
        final byte[] buffer = new byte[Math.max(outLogTail, inLogTail)];

        if (inLogTail > 0) {
            /* Read log entries from index to end of input log file. */
            file.seek(index);
            file.read(buffer, 0, inLogTail);
            outLog.write(buffer, 0, inLogTail);
        }

        if (outLogTail > 0) {
            /* Read log entries from first entry point to index position of input log file. */
            file.seek(DATA_POS);
            file.read(buffer, 0, outLogTail);
            outLog.write(buffer, 0, outLogTail);
        }
    }

    private void readIndex() throws IOException {
        file.seek(INDEX_POS);
        index = file.readInt();
    }

    private void writeIndex() throws IOException {
        file.seek(INDEX_POS);
        file.writeInt(index);
    }
}
