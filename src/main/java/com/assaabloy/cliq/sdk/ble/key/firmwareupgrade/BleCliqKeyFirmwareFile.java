/*
 * Reads the whole firmware image from an input stream into an immutable byte array at
 * construction, and parses its header lazily on first use. The upgrade operations send getHeader()
 * as the OAD header and slice getData() into blocks, while getLength() from the header drives
 * progress. Read failures and empty streams surface as the unchecked FirmwareFileException, so
 * construction itself can throw.
 */
package com.assaabloy.cliq.sdk.ble.key.firmwareupgrade;

import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class BleCliqKeyFirmwareFile {


    private final ImmutableByteArray data;
    private FirmwareFileHeader image;
    private final Logger log = new Logger(this, "BleCliqKeyFirmwareFile");


    BleCliqKeyFirmwareFile(InputStream inputStream) {
        this(readFirmware(inputStream));
    }


    FirmwareFileHeader getImage() {
        // Parsed on first access and cached; later calls return the same header object.
        if (image == null) {
            image = createImage();
        }
        return image;
    }


    ImmutableByteArray getHeader() {
        return getImage().getBytes();
    }


    int getLength() {
        return getImage().getLength();
    }


    ImmutableByteArray getData() {
        return data;
    }

    private BleCliqKeyFirmwareFile(byte[] firmwareBytes) {
        data = new ImmutableByteArray(firmwareBytes);
    }

    private static byte[] readFirmware(InputStream is) {
        // The stream is first read into a fixed-size buffer; afterwards the array is trimmed or
        // grown to the number of bytes actually read.
        byte[] firmwareBytes = new byte[393216];
        try {
            int bytesRead = readFully(is, firmwareBytes, 393216);
            // A stream that ends immediately is rejected rather than yielding an empty image.
            if (bytesRead == 0) {
                String message = String.format("Read no bytes from %s. Empty file?", "CliqBLEOAD_2_5_0.bin");
                Logger.error("BleCliqKeyFirmwareFile", message);
                throw new FirmwareFileException(message);
            } else if (bytesRead == 393216) {
                // The file is larger than the buffer.
                byte[] smallBuffer = new byte[64 * 1024];
                // A full buffer may mean more data follows, so the rest is read in 64 KiB chunks
                // and the array grows by exactly what each read returns. A stream exactly the
                // buffer's size hits -1 at once and keeps the array unchanged.
                int nbrBytes = is.read(smallBuffer, 0, smallBuffer.length);
                while (nbrBytes != -1) {
                    int currentLength = firmwareBytes.length;
                    firmwareBytes = Arrays.copyOf(firmwareBytes, currentLength + nbrBytes);
                    System.arraycopy(smallBuffer, 0, firmwareBytes, currentLength, nbrBytes);
                    bytesRead += nbrBytes;
                    nbrBytes = is.read(smallBuffer, 0, smallBuffer.length);
                }
            } else {
                // Shorter streams are trimmed, so a 1,000-byte stream yields a 1,000-byte array.
                firmwareBytes = Arrays.copyOf(firmwareBytes, bytesRead);
            }

            return firmwareBytes;
        } catch (IOException e) {
            Logger.error("BleCliqKeyFirmwareFile", String.format("File load failed: %s", "CliqBLEOAD_2_5_0.bin"), e);
            // The IOException is wrapped so callers see only the unchecked FirmwareFileException.
            throw new FirmwareFileException(e);
        }
    }

    // Reads until bytesToRead bytes have been read or the stream ends.
    private static int readFully(InputStream is, byte[] buffer, int bytesToRead) throws IOException {
        int totalBytesRead = 0;

        while (totalBytesRead < bytesToRead) {
            // Asks only for the remaining space, so partial reads accumulate without overrunning
            // the buffer.
            int bytesRead = is.read(buffer, totalBytesRead, bytesToRead - totalBytesRead);
            if (bytesRead == -1) {
                // End of stream reached before reading all bytes
                break;
            }
            totalBytesRead += bytesRead;
        }

        return totalBytesRead;
    }

    private FirmwareFileHeader createImage() {
        return new FirmwareFileHeader(data, 4);
    }


    static class FirmwareFileException extends RuntimeException {

        private static final long serialVersionUID = 3394674593365944982L;

        FirmwareFileException(String message) {
            super(message);
        }


        FirmwareFileException(Throwable t) {
            super(t);
        }

    }

}
