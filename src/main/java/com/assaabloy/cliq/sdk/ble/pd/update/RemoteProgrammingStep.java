/*
 * Runs a remote programming session that relays command batches between the backend and the key
 * over BLE. The first server reply either ends the session with NO_CONTENT or returns ASIC
 * commands plus a session id. Those commands go to the key strictly one at a time, each response
 * is collected, and the whole batch of responses is posted back under that session id. Every reply
 * to a posted batch must be CREATED and carries the next batch, so the loop ends when an empty
 * batch arrives. Unexpected status codes, backend errors and BLE timeouts all fail the step.
 */
package com.assaabloy.cliq.sdk.ble.pd.update;

import android.os.Handler;

import com.assaabloy.cliq.sdk.ble.pd.BleCliqPdOperationStep;
import com.assaabloy.cliq.sdk.ble.pd.update.BleCliqPdUpdateError.Type;
import com.assaabloy.cliq.sdk.ble.pd.update.BleCliqPdUpdateOperation.UpdateHelper;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.core.backend.remote.RpResponse;
import com.assaabloy.cliq.sdk.core.backend.remote.RpRestException;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

class RemoteProgrammingStep extends BleCliqPdOperationStep<BleCliqPdUpdateError, BleCliqPdUpdateOperation.UpdateHelper> {

    private final Logger	logger	= new Logger(this, "RemoteProgrammingStep");

    /**
     * Taken from the helper once and passed into every start and continue request.
     */
    private final Handler	handler;

    RemoteProgrammingStep(UpdateHelper helper) {
        super(helper);
        this.handler = helper.getHandler();
    }

    /**
     * Handles only the first server reply: NO_CONTENT means there is nothing to program and
     * succeeds at once, OK starts relaying commands under the session id it returns, and any other
     * code fails.
     */
    private void handleProgrammingResponse(CliqKey key, RpResponse response) {

        // Get HTTP response code
        HttpResponseCode code = response.getHttpResponseCode();

        if (code == HttpResponseCode.NO_CONTENT) {

            // Final response, got nothing more to send
            succeed();

        } else if (code == HttpResponseCode.OK) {

            // Server returned ASIC commands
            sendCommands(key, response.getSessionId(), response.getCliqCommands());

        } else {
            failUnexpectedResponse(code);
        }

    }

    @Override
    protected void run() {
        logger.debug("Initiating update...");

        // Make sure key is present to avoid NullPointerException
        CliqKey key = helper.getKey();
        if (key == null) {
            fail(new BleCliqPdUpdateError(Type.NO_KEY));
            return;
        }

        // Send request & if success: then handle response, otherwise: fail it
        startProgramming(key, //
                response -> handleProgrammingResponse(key, response), //
                error -> failWithBackendError(error));
    }

    /**
     * Handles replies to a posted response batch; only CREATED is accepted here, so a NO_CONTENT
     * at this stage fails, and the session id from the start reply is reused rather than read from
     * this response.
     */
    private void handleContinueResponse(CliqKey key, String sessionId, RpResponse response) {

        // Get HTTP response code
        HttpResponseCode statusCode = response.getHttpResponseCode();

        if (statusCode == HttpResponseCode.CREATED) {

            // Server returned ASIC commands
            sendCommands(key, sessionId, response.getCliqCommands());

        } else {
            failUnexpectedResponse(statusCode);
        }

    }

    private void failUnexpectedResponse(HttpResponseCode code) {
        failWithBackendError( //
                new BackendError("Update failed.", //
                        new RpRestException("Unexpected response code.", code)));
    }

    private void failWithBackendError(BackendError error) {
        logger.warning("Backend error! " + error);
        fail(new BleCliqPdUpdateError(error));
    }

    private void failBleTimeout() {
        logger.warning("BLE timeout!");
        fail(new BleCliqPdUpdateError(Type.BLE_TIMEOUT));
    }

    /**
     * Appends each key response in command order before moving on, so the list ends up holding one
     * response per command sent.
     */
    private void onCommandResponse(List<CliqAsicResponse> responses, CliqKey key, String sessionId, Queue<CliqAsicCommand> commands, CliqAsicResponse response) {
        responses.add(response);
        processNextCommand(key, sessionId, commands, responses);
    }

    private void processNextCommand(CliqKey key, String sessionId, Queue<CliqAsicCommand> commands, List<CliqAsicResponse> responses) {
        // Stops the chain once the helper reports the operation done, so responses arriving
        // afterwards send nothing further.
        if (helper.isDone()) {
            // We're done, stop handling responses
            return;
        }

        CliqAsicCommand command = commands.poll();

        // The queue is drained: with no responses the batch was empty, which ends the session
        // successfully; otherwise all collected responses go to the server in one request. For
        // example, three commands give three BLE round trips and then one continue call carrying
        // three responses.
        if (command == null) {
            if (responses.isEmpty()) {
                // All done
                succeed();
            } else {
                // Continue on to server
                sendResponsesToServer(key, sessionId, responses);
            }
            return;
        }

        // Send next command to PD
        logger.debug(String.format("Sending command to key... %s", command));
        // The next command is polled only from inside this response callback, which keeps exactly
        // one command outstanding on the key at a time.
        helper.enqueueAsicCommand( //
                command, //
                response -> onCommandResponse(responses, key, sessionId, commands, response), //
                () -> failBleTimeout());
    }

    /**
     * Copies the server's commands into a FIFO queue so they are sent in the given order, and
     * sizes the response list to the batch.
     */
    private void sendCommands(CliqKey key, String sessionId, Collection<CliqAsicCommand> commands) {
        Queue<CliqAsicCommand> queue = new LinkedList<>(commands);
        List<CliqAsicResponse> responses = new ArrayList<>(commands.size());
        processNextCommand(key, sessionId, queue, responses);
    }

    private void sendResponsesToServer(CliqKey key, String sessionId, Collection<CliqAsicResponse> responses) {
        if (helper.isDone()) {
            // We're done, stop handling responses
            return;
        }
        logger.debug(String.format(Locale.ROOT, "Sending %d response(s) to server...", responses.size()));
        continueProgramming(key, sessionId, responses, //
                response -> handleContinueResponse(key, sessionId, response), //
                error -> failWithBackendError(error));
    }

    /**
     * Uses the overload without a source when no update source is set and passes the source
     * otherwise; continueProgramming follows the same rule.
     */
    private void startProgramming(CliqKey key, Consumer<RpResponse> responseCallback, Consumer<BackendError> errorCallback) {
        String updateSource = helper.getUpdateSource();
        if (updateSource == null) {
            helper.getRpConnection().startProgramming(handler, key, responseCallback, errorCallback);
        } else {
            helper.getRpConnection().startProgramming(handler, key, updateSource, responseCallback, errorCallback);
        }
    }

    private void continueProgramming(CliqKey key, String sessionId, Collection<CliqAsicResponse> responses, Consumer<RpResponse> responseCallback, Consumer<BackendError> errorCallback) {
        String updateSource = helper.getUpdateSource();
        if (updateSource == null) {
            helper.getRpConnection().continueProgramming(handler, key, sessionId, responses, responseCallback, errorCallback);
        } else {
            helper.getRpConnection().continueProgramming(handler, key, sessionId, responses, updateSource, responseCallback, errorCallback);
        }
    }

}
