/*
 * Carries out the server-driven programming exchange with the key. run starts a programming
 * session on the server, which replies with a session id and a batch of commands. These are sent
 * to the key one at a time, and all collected responses go back to the server in a continue
 * request. Each CREATED reply can carry a kConnect key, stored under the key's identity, along
 * with the next batch. The loop succeeds when the server answers NO_CONTENT or sends an empty
 * batch, and any other HTTP code or backend error fails the step as a SERVER error.
 */
package com.assaabloy.cliq.sdk.ble.key.update;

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
import java.util.Queue;

class RemoteProgrammingStep
        extends BleCliqKeyOperationStep<BleCliqKeyUpdateError, BleCliqKeyUpdateOperation.UpdateHelper> {

    private final Handler handler;
    private final Logger logger = new Logger(this, "RemoteProgrammingStep");
    /**
     * kConnect values received from the server are written here, backed by the CliqCache
     * singleton.
     */
    private final KConnectStorage storage;

    RemoteProgrammingStep(BleCliqKeyUpdateOperation.UpdateHelper helper) {
        super(helper);
        this.handler = helper.getHandler();
        this.storage = new KConnectStorage(CliqCache.getInstance());
    }

    private void handleResponse(RpResponse response) {
        HttpResponseCode httpResponseCode = response.getHttpResponseCode();
        // NO_CONTENT means the server has nothing to program, so the step succeeds without sending
        // any command.
        if (httpResponseCode == HttpResponseCode.NO_CONTENT) {
            succeed();
        } else if (httpResponseCode == HttpResponseCode.OK) {
            sendCommands(response.getSessionId(), response.getCliqCommands());
        } else {
            handleHttpError(httpResponseCode);
        }
    }

    private void sendResponses(final String sessionId, Collection<CliqAsicResponse> responses) {
        // Stops once the helper reports the run done, so callbacks that arrive late do not
        // continue a finished exchange.
        if (helper.isDone()) {
            return;
        }
        BleCliqKey key = helper.getKey();
        if (key == null) {
            fail(new BleCliqKeyUpdateError(BleCliqKeyUpdateError.Type.NO_KEY));
            return;
        }
        logger.debug(String.format("Sending %d response(s) to server...", responses.size()));
        continueProgramming(key, sessionId, responses,
                (response) -> handleProgrammingResponse(key, sessionId, response),
                this::handleBackendError);
    }

    @Override
    protected void run() {
        logger.debug("Initiating update...");
        BleCliqKey key = helper.getKey();
        if (key == null) {
            fail(new BleCliqKeyUpdateError(BleCliqKeyUpdateError.Type.NO_KEY));
            return;
        }
        // Keep-alive starts before the first request. CloseBleSessionStep stops it, and the
        // operation runs that step after this one whether it succeeds or fails.
        helper.startKeepAlive(key);
        startProgramming(key,
                this::handleResponse,
                this::handleBackendError);
    }

    private void sendCommands(String sessionId, Collection<CliqAsicCommand> commands) {
        // The commands are copied into a queue that sendNextCommand drains, and the response list
        // is sized for one response per command.
        sendNextCommand(sessionId, new LinkedList<>(commands), new ArrayList<>(commands.size()));
    }

    // Sends the queued commands to the key one at a time, then reports the collected responses to the server
    private void sendNextCommand(final String sessionId,
                                 Queue<CliqAsicCommand> commandQueue,
                                 List<CliqAsicResponse> responses) {
        if (helper.isDone()) {
            return;
        }
        CliqAsicCommand command = commandQueue.poll();
        if (command == null) {
            // Example: the server returns 3 commands. After 3 responses the queue is empty and the
            // 3 responses go to the server. A CREATED reply with no commands then reaches this
            // point with responses empty, and the step succeeds.
            if (responses.isEmpty()) {
                succeed();
            } else {
                sendResponses(sessionId, responses);
            }
            return;
        }
        logger.debug(String.format("Sending command to key... %s", command));
        helper.enqueueAsicCommand(command,
                (response) -> onCommandResponse(responses, sessionId, commandQueue, response),
                this::onTimeout);
    }

    private void onCommandResponse(List responses,
                                   String sessionId,
                                   Queue commandQueue,
                                   CliqAsicResponse response) {
        // Responses are appended in command order before the next command is sent, so the server
        // receives them matching its command order.
        responses.add(response);
        sendNextCommand(sessionId, commandQueue, responses);
    }

    private void handleProgrammingResponse(BleCliqKey key, String sessionId, RpResponse response) {
        HttpResponseCode httpResponseCode = response.getHttpResponseCode();
        // Only CREATED continues the exchange. Any other code, including OK and NO_CONTENT, is
        // treated as an HTTP error at this stage.
        if (httpResponseCode == HttpResponseCode.CREATED) {
            CliqAesKey kConnect = response.getKConnect();
            if (kConnect != null) {
                storeKConnect(key, kConnect);
            }
            sendCommands(sessionId, response.getCliqCommands());
        } else {
            handleHttpError(httpResponseCode);
        }
    }

    private void storeKConnect(BleCliqKey key, CliqAesKey kConnect) {
        logger.verbose("Received kConnect");
        storage.put(key.getCliqIdentity(), kConnect);
    }

    private void startProgramming(BleCliqKey key,
                                  Consumer<RpResponse> successCallback,
                                  Consumer<BackendError> errorCallback) {
        String updateUrl = helper.getUpdateUrl();
        // A null override URL uses the connection's default endpoint; otherwise the overload
        // taking the URL is called. continueProgramming chooses the same way.
        if (updateUrl == null) {
            helper.getRpConnection().startProgramming(handler,
                    key,
                    successCallback,
                    errorCallback);
        } else {
            helper.getRpConnection().startProgramming(handler,
                    key,
                    updateUrl,
                    successCallback,
                    errorCallback);
        }
    }

    private void continueProgramming(BleCliqKey key,
                                     String sessionId,
                                     Collection<CliqAsicResponse> responses,
                                     Consumer<RpResponse> successCallback,
                                     Consumer<BackendError> errorCallback) {
        String updateUrl = helper.getUpdateUrl();
        if (updateUrl == null) {
            helper.getRpConnection().continueProgramming(handler,
                    key,
                    sessionId,
                    responses,
                    successCallback,
                    errorCallback);
        } else {
            helper.getRpConnection().continueProgramming(handler,
                    key,
                    sessionId,
                    responses,
                    updateUrl,
                    successCallback,
                    errorCallback);
        }
    }

    private void handleHttpError(HttpResponseCode httpResponseCode) {
        // Wraps the unexpected code in an RpRestException inside a BackendError, so it reaches the
        // listener as a SERVER error.
        handleBackendError(new BackendError("Update failed.",
                new RpRestException("Unexpected response code.", httpResponseCode)));
    }

    private void handleBackendError(BackendError backendError) {
        logger.warning("Backend error! " + backendError);
        fail(new BleCliqKeyUpdateError(backendError));
    }

    private void onTimeout() {
        logger.warning("BLE timeout!");
        fail(new BleCliqKeyUpdateError(BleCliqKeyUpdateError.Type.BLE_TIMEOUT));
    }

}
