/*
 * Runs a remote programming exchange between the backend and the key over BLE. run starts
 * keep-alive and asks the backend to start programming; an OK reply brings a session id and
 * commands, which are sent to the key one at a time, and the collected ASIC responses are posted
 * back through continueProgramming. Each CREATED reply may carry a kConnect key, which goes to
 * KConnectStorage, and starts another round of commands. The loop succeeds on NO_CONTENT or on a
 * round with no commands, and fails on any other code, a backend error or a BLE timeout.
 */
package com.assaabloy.cliq.sdk.ble.key.pinonlineopen;

import android.os.Handler;

import com.assaabloy.cliq.sdk.ble.key.BleCliqKey;
import com.assaabloy.cliq.sdk.ble.key.BleCliqKeyOperationStep;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.asic.crypto.CliqAesKey;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.core.backend.remote.RpResponse;
import com.assaabloy.cliq.sdk.core.backend.remote.RpRestException;
import com.assaabloy.cliq.sdk.core.cache.CliqCache;
import com.assaabloy.cliq.sdk.core.cache.KConnectStorage;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

class RemoteProgrammingStep extends BleCliqKeyOperationStep<BleCliqKeyActivateOnlineOpenError, BleCliqKeyActivateOnlineOpenOperation.OnlineOpenHelper> {

    private final Logger logger = new Logger(this, "RemoteProgrammingStep");
    private final Handler handler;
    /**
     * Backed by the CliqCache singleton; stores kConnect keys under the key's CLIQ identity.
     */
    private final KConnectStorage kConnectStorage;

    RemoteProgrammingStep(BleCliqKeyActivateOnlineOpenOperation.OnlineOpenHelper helper) {
        super(helper);

        this.handler = helper.getHandler();
        this.kConnectStorage = new KConnectStorage(CliqCache.getInstance());
    }

    /**
     * Handles only the reply to startProgramming. NO_CONTENT means there is nothing to program, OK
     * carries the first batch, and any other code becomes a backend error; later rounds go through
     * handleProgrammingResponse, which expects CREATED instead.
     */
    private void handleResponse(RpResponse response) {
        final HttpResponseCode responseCode = response.getHttpResponseCode();
        if (responseCode == HttpResponseCode.NO_CONTENT) {
            succeed();
        }
        else if (responseCode == HttpResponseCode.OK) {
            sendCommands(response.getSessionId(), response.getCliqCommands());
        }
        else {
            failWithResponseCode(responseCode);
        }
    }

    private void sendResponsesToServer(String sessionId, Collection<CliqAsicResponse> responses) {
        // Once the helper reports done, a batch that finished late sends nothing to the server.
        if (helper.isDone() == true) {
            return;
        }

        final BleCliqKey key = helper.getKey();
        if (key == null) {
            fail(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.NO_KEY));
            return;
        }

        logger.debug(String.format(Locale.ROOT, "Sending %d response(s) to server...", responses.size()));
        continueProgramming(key, sessionId, responses,
                response -> handleProgrammingResponse(key, sessionId, response),
                backendError -> handleBackendError(backendError));
    }

    @Override
    protected void run() {
        logger.debug("Initiating update...");

        final BleCliqKey key = helper.getKey();
        if (key == null) {
            fail(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.NO_KEY));
            return;
        }

        // Keep-alive is started before the first backend request, whose reply arrives later
        // through the callbacks.
        helper.startKeepAlive(key);

        startProgramming(key, response -> handleResponse(response), backendError -> handleBackendError(backendError));
    }

    private void sendCommands(String sessionId, Collection<CliqAsicCommand> commands) {
        // The commands are copied into a new queue so that polling leaves the response's
        // collection untouched, and the response list is presized to the command count. For
        // example, three commands yield three responses before the batch is posted.
        sendNextCommand(sessionId, new LinkedList<>(commands), new ArrayList<>(commands.size()));
    }

    private void sendNextCommand(String sessionId, Queue<CliqAsicCommand> commands, List<CliqAsicResponse> responses) {
        if (helper.isDone() == true) {
            return;
        }

        // poll returns null on an empty queue, which marks the end of the batch.
        final CliqAsicCommand command = commands.poll();
        if (command == null) {
            // A batch with no commands produces no responses, so the step succeeds without another
            // server call; otherwise the responses gathered so far are sent back.
            if (responses.isEmpty() == true) {
                succeed();
            }
            else {
                sendResponsesToServer(sessionId, responses);
            }
        }
        else {
            // Send the BLE command.
            logger.debug(String.format("Sending command to key... %s", command));
            // The next command is enqueued only from the previous command's response callback, so
            // commands run one at a time and responses keep command order.
            helper.enqueueAsicCommand(
                    command,
                    response -> onAsicResponse(responses, sessionId, commands, response),
                    () -> handleBleTimeout()
            );
        }
    }

    /**
     * The raw List and Queue are the same objects created in sendCommands, passed along so that
     * each response is appended in the order its command was polled.
     */
    private void onAsicResponse(List responses, String sessionId, Queue commands, CliqAsicResponse response) {
        responses.add(response);
        sendNextCommand(sessionId, commands, responses);
    }

    private void handleProgrammingResponse(BleCliqKey key, String sessionId, RpResponse response) {
        final HttpResponseCode responseCode = response.getHttpResponseCode();
        // Only CREATED continues the loop here; any other code, including OK or NO_CONTENT, fails
        // through failWithResponseCode.
        if (responseCode == HttpResponseCode.CREATED) {
            final CliqAesKey kConnect = response.getKConnect();
            // kConnect is optional in each round, and it is stored before the next batch is sent
            // to the key.
            if (kConnect != null) {
                storeKConnect(key, kConnect);
            }

            // Do the next round!
            sendCommands(sessionId, response.getCliqCommands());
        }
        else {
            failWithResponseCode(responseCode);
        }
    }

    private void storeKConnect(BleCliqKey key, CliqAesKey kConnect) {
        logger.verbose("Received kConnect");
        kConnectStorage.put(key.getCliqIdentity(), kConnect);
    }

    private void startProgramming(
            BleCliqKey key,
            Consumer<RpResponse> onResponse,
            Consumer<BackendError> onError
    ) {
        // A null user handle selects the client overload without one; continueProgramming and
        // TestUrlStep follow the same rule.
        final String userHandle = helper.getUserHandle();
        if (userHandle == null) {
            helper.getRemoteProgrammingClient().startProgramming(handler, key, onResponse, onError);
        }
        else {
            helper.getRemoteProgrammingClient().startProgramming(handler, key, userHandle, onResponse, onError);
        }
    }

    private void continueProgramming(
            BleCliqKey key,
            String sessionId,
            Collection<CliqAsicResponse> asicResponses,
            Consumer<RpResponse> onResponse,
            Consumer<BackendError> onError
    ) {
        final String userHandle = helper.getUserHandle();
        if (userHandle == null) {
            helper.getRemoteProgrammingClient().continueProgramming(handler, key, sessionId, asicResponses, onResponse, onError);
        }
        else {
            helper.getRemoteProgrammingClient().continueProgramming(handler, key, sessionId, asicResponses, userHandle, onResponse, onError);
        }
    }

    private void failWithResponseCode(HttpResponseCode responseCode) {
        // Unexpected HTTP codes are wrapped in a BackendError so they fail through the same path
        // as backend errors reported by the client.
        final RpRestException error = new RpRestException("Unexpected response code.", responseCode);
        handleBackendError(new BackendError("Activate + Online Open failed.", error));
    }

    private void handleBackendError(BackendError error) {
        logger.warning("Backend error! " + error);
        fail(new BleCliqKeyActivateOnlineOpenError(error));
    }

    /**
     * A timeout on any command ends the whole exchange, and the responses collected so far are not
     * posted.
     */
    private void handleBleTimeout() {
        logger.warning("BLE timeout!");
        fail(new BleCliqKeyActivateOnlineOpenError(BleCliqKeyActivateOnlineOpenError.Type.BLE_TIMEOUT));
    }
}
