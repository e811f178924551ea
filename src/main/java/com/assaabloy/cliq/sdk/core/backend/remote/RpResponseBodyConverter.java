/*
 * Parses the remote service's plain-text reply into an RpResponse. The body is read fully as text
 * and then searched for sessionId=, commands= and kConnect= fields, each running up to the next &
 * or to the end. Only the session id is required; commands and key are optional. Commands are a
 * ;-separated list of hex strings.
 */
package com.assaabloy.cliq.sdk.core.backend.remote;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.stg.android.util.ByteUtil;
import com.assaabloy.stg.android.util.ImmutableByteArray;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.Converter;

class RpResponseBodyConverter implements Converter<ResponseBody, RpResponse> {
    private static final Pattern separatorPattern = Pattern.compile(";");

    private final Logger logger = new Logger(this, "RpResponseBodyConverter");
    private final Charset charset;

    RpResponseBodyConverter(Charset charset) {
        this.charset = charset;
    }

    /**
     * Returns a new empty list when commands= is absent. Example: for
     * sessionId=7&commands=0A;0B&kConnect=FF the value taken is 0A;0B, which stops at the & before
     * kConnect.
     */
    static List<CliqAsicCommand> parseCommands(final String body) {
        final String needle = "commands=";

        int start = body.indexOf(needle);
        if (start < 0) {
            return new ArrayList<>(0);
        }

        start += needle.length();

        final int end = body.indexOf('&', start);
        final String asciiHexCommands = end < 0
                ? body.substring(start) : body.substring(start, end);

        return parseCommandList(asciiHexCommands);
    }

    static CliqAesKey parseAesKey(final String body) {
        final String needle = "kConnect=";

        int start = body.indexOf(needle);
        if (start < 0) {
            // A missing key yields null, which RpResponse stores as is.
            return null;
        }

        start += needle.length();

        final int end = body.indexOf('&', start);
        final byte[] bytes = end < 0
                ? ByteUtil.hexStringToBytes(body.substring(start)) :
                ByteUtil.hexStringToBytes(body.substring(start, end));

        return CliqAesKey.fromBytes(bytes);
    }

    static String parseSessionId(final String body) throws IOException {
        final String needle = "sessionId=";

        int start = body.indexOf(needle);
        if (start < 0) {
            // Only this field is mandatory. Its absence fails the whole conversion, and Retrofit
            // reports that through the callback's onFailure.
            throw new IOException("Couldn't find sessionId.");
        }

        start += needle.length();

        final int end = body.indexOf('&', start);
        return end < 0
                ? body.substring(start) : body.substring(start, end);
    }

    private static List<CliqAsicCommand> parseCommandList(String list) {
        final List<CliqAsicCommand> commands = new ArrayList<>();

        // Splitting 0A;;0B gives an empty middle element, which is skipped below. Trailing empty
        // strings are already dropped by split.
        for (final String asciiHexCommand : separatorPattern.split(list)) {
            if (asciiHexCommand.isEmpty()) {
                // ignore empty commands
                continue;
            }

            final CliqAsicCommand command = CliqAsicCommand.fromBytes(
                    ImmutableByteArray.fromHexString(asciiHexCommand));
            // Hex that does not form a command is logged and dropped rather than failing the
            // reply, so the list can be shorter than the number of entries.
            if (command == null) {
                Logger.warning(
                        "RpResponseBodyConverter",
                        "Unable to parse command " + asciiHexCommand);
                continue;
            }

            commands.add(command);
        }

        return commands;
    }

    @Override
    public RpResponse convert(ResponseBody value) throws IOException {
        logger.debug(String.format("convert(body=[%s])", value));

        final String body = readBody(value);
        // The session id is parsed first, so a missing one throws before the commands or the key
        // are looked at.
        return new RpResponse(parseSessionId(body), parseCommands(body), parseAesKey(body));
    }

    private String readBody(final ResponseBody value) throws IOException {
        final StringBuilder builder = new StringBuilder();

        try (final InputStreamReader reader =
                     new InputStreamReader(value.byteStream(), getCharsetName(value))) {
            final char[] buffer = new char[20];
            for (int read = reader.read(buffer); read != -1; read = reader.read(buffer)) {
                builder.append(String.valueOf(buffer, 0, read));
            }
        }

        return builder.toString();
    }

    private String getCharsetName(final ResponseBody value) {
        final MediaType contentType = value.contentType();
        // A charset declared in the response's Content-Type wins. Otherwise the one given at
        // construction is used, which the factory sets to US-ASCII.
        if (contentType == null || contentType.charset() == null) {
            return charset.name();
        } else {
            return Objects.requireNonNull(contentType.charset()).name();
        }
    }
}
