/*
 * Runs the remote-programming exchange between the backend and the key. startProgramming opens a
 * session; a NO_CONTENT reply means there is nothing to write, while OK carries a session id and a
 * batch of commands. The commands go to the key one at a time through the helper's ASIC queue, and
 * their responses are collected and posted back with continueProgramming. A CREATED reply brings
 * the next batch, and the loop repeats until the server sends an empty batch. Each request uses
 * the helper's source id when present, and every failure path ends in a call to fail.
 */
package com.assaabloy.cliq.sdk.usb.pd.update;

import android.os.Handler;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicAcknowledgementCode;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicCommand;
import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.core.backend.remote.RpResponse;
import com.assaabloy.cliq.sdk.core.backend.remote.RpRestException;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.usb.pd.UsbCliqPdOperationStep;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class ProgrammingStep extends UsbCliqPdOperationStep<UsbCliqPdUpdateError, UsbCliqPdUpdateOperation.OperationHelper> {
    private final Logger logger = new Logger(this, "RemoteProgrammingStep");
    private final Handler handler;

    ProgrammingStep(UsbCliqPdUpdateOperation.OperationHelper helper) {
        super(helper);
        // Cached once so that the same handler is passed to every backend request of this step.
        this.handler = helper.getHandler();
    }

    @Override
    protected void run() {
        logger.debug("Initiating update...");
        CliqKey key = helper.getKey();
        if (key == null) {
            failNoKey();
        } else {
            startProgramming(key,
                    response -> handleInitResponse(key, response),
                    this::failWithBackendError);
        }
    }

    private void failNoKey() {
        logger.warning("No key present!");
        failWithError(UsbCliqPdUpdateError.Type.NO_KEY);
    }

    private void failWithError(UsbCliqPdUpdateError.Type type) {
        fail(new UsbCliqPdUpdateError(type));
    }

    private void failWithBackendError(BackendError e) {
        logger.warning("Backend error! " + e);
        fail(new UsbCliqPdUpdateError(e));
    }

    private void failWithHttpCode(HttpResponseCode code) {
        // An unexpected HTTP code is wrapped as a BackendError, so it reaches the listener as a
        // SERVER error like any other backend failure.
        failWithBackendError(new BackendError("Update failed.", new RpRestException("Unexpected response code.", code)));
    }

    /**
     * Only the first reply may be NO_CONTENT or OK; later replies go through
     * handleContinueResponse, which accepts only CREATED.
     */
    private void handleInitResponse(CliqKey key, RpResponse response) {
        HttpResponseCode code = response.getHttpResponseCode();

        if (code == HttpResponseCode.NO_CONTENT) {
            // Nothing to do; we are done.
            succeed();
        } else if (code == HttpResponseCode.OK) {
            sendCommands(key, response.getSessionId(), response.getCliqCommands());
        } else {
            failWithHttpCode(code);
        }
    }

    private void sendResponses(CliqKey key, String sessionId, Collection<CliqAsicResponse> responses) {
        // Returns without a request once the helper reports the operation done, so a late callback
        // does not start another round trip.
        if (helper.isDone()) {
            return;
        }
        logger.debug(String.format("Sending %d response(s) to server...", responses.size()));
        continueProgramming(key, sessionId, responses,
                response -> handleContinueResponse(key, sessionId, response),
                this::failWithBackendError);
    }

    /**
     * The session id from the first reply is carried through every later round; the continue
     * replies do not supply a new one here.
     */
    private void handleContinueResponse(CliqKey key, String sessionId, RpResponse response) {
        HttpResponseCode code = response.getHttpResponseCode();
        if (code == HttpResponseCode.CREATED) {
            sendCommands(key, sessionId, response.getCliqCommands());
        } else {
            failWithHttpCode(code);
        }
    }

    private void sendCommands(CliqKey key, String sessionId, Collection<CliqAsicCommand> commands) {
        // Copies the batch into a queue that poll consumes and a response list sized to the batch,
        // so the server's collection is left untouched.
        this.sendNextCommand(key, sessionId, new LinkedList<>(commands), new ArrayList<>(commands.size()));
    }

    /**
     * Each command's response callback calls back into this method, so commands run strictly one
     * after another and share the same queue and response list.
     */
    private void sendNextCommand(CliqKey key, String sessionId, Queue<CliqAsicCommand> commands, List<CliqAsicResponse> responses) {
        if (helper.isDone()) {
            return;
        }
        CliqAsicCommand command = commands.poll();
        if (command == null) {
            // Every command either adds a response or fails the step, so an empty list here means
            // the batch had no commands. For example, three commands give three responses that are
            // posted back; a following CREATED reply with zero commands then ends here in success.
            if (responses.isEmpty()) {
                succeed();
            } else {
                sendResponses(key, sessionId, responses);
            }
        } else {
            logger.debug(String.format("Sending command to key... %s", command));
            helper.enqueueAsicCommand(command,
                    response -> handleCommandResponse(responses, key, sessionId, commands, response),
                    this::handleTimeout);
        }
    }

    private void handleCommandResponse(List<CliqAsicResponse> responses,
                                       CliqKey key,
                                       String sessionId,
                                       Queue<CliqAsicCommand> commands,
                                       CliqAsicResponse response) {
        // NOT_PRESENT means the key answered as absent; the step fails with NO_KEY and the
        // remaining queued commands are dropped.
        if (response.getAcknowledgementCode() == CliqAsicAcknowledgementCode.NOT_PRESENT) {
            failNoKey();
        } else {
            responses.add(response);
            sendNextCommand(key, sessionId, commands, responses);
        }
    }

    private void handleTimeout() {
        logger.warning("USB timeout!");
        failWithError(UsbCliqPdUpdateError.Type.USB_TIMEOUT);
    }

    /**
     * The overload with the source id is chosen when one is set; otherwise the key alone
     * identifies the session.
     */
    private void startProgramming(CliqKey key,
                                  Consumer<RpResponse> callback,
                                  Consumer<BackendError> errorCallback) {
        String sourceId = helper.getSourceId();
        if (sourceId == null) {
            helper.getConnection()
                    .startProgramming(handler, key, callback, errorCallback);
        } else {
            helper.getConnection()
                    .startProgramming(handler, key, sourceId, callback, errorCallback);
        }
    }

    private void continueProgramming(CliqKey key,
                                     String sessionId,
                                     Collection<CliqAsicResponse> responses,
                                     Consumer<RpResponse> callback,
                                     Consumer<BackendError> errorCallback) {
        String sourceId = helper.getSourceId();
        if (sourceId == null) {
            helper.getConnection()
                    .continueProgramming(handler, key, sessionId, responses, callback, errorCallback);
        } else {
            helper.getConnection()
                    .continueProgramming(handler, key, sessionId, responses, sourceId, callback, errorCallback);
        }
    }


}
