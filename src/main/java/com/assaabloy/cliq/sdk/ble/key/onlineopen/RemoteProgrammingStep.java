/*
 * Runs a remote programming session between a backend and the key. The key is announced to the
 * server, the server returns ASIC commands, each command is sent to the key in turn, and the
 * collected responses go back to the server, which may answer with more commands. The loop ends in
 * success when the opening reply is NO_CONTENT or a command batch produces no responses. An
 * unexpected HTTP code, a backend error or a BLE timeout fails the step. A keep-alive is started
 * on the key before the first request, and every server call uses the helper's remote URL when one
 * is set.
 */
package com.assaabloy.cliq.sdk.ble.key.onlineopen;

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

class RemoteProgrammingStep extends BleCliqKeyOperationStep<BleCliqKeyOnlineOpenError, BleCliqKeyOnlineOpenOperation.OnlineOpenHelper> {

    private final Logger log = new Logger(this, "RemoteProgrammingStep");

    /**
     * Obtained once from the helper and handed to every start and continue request sent to the
     * backend.
     */
    private final Handler handler;

    RemoteProgrammingStep(BleCliqKeyOnlineOpenOperation.OnlineOpenHelper helper) {
        super(helper);
        handler = helper.getHandler();
    }

    /**
     * Handles the reply to the opening request. NO_CONTENT means the server has nothing to
     * program, so the step succeeds; OK starts sending the returned commands; any other code
     * becomes a backend error.
     */
    private void onRemoteResponse(RpResponse remoteResponse) {
        HttpResponseCode statusCode = remoteResponse.getHttpResponseCode();
        if (statusCode == HttpResponseCode.NO_CONTENT) {
            succeed();
        } else if (statusCode == HttpResponseCode.OK) {
            sendCommands(remoteResponse.getSessionId(), remoteResponse.getCliqCommands());
        } else {
            onUnexpectedCode(statusCode);
        }
    }


    private void sendResponsesToServer(String sessionId, Collection<CliqAsicResponse> responses) {
        // Once the helper reports it is done, a late command callback stops here without
        // contacting the server.
        if (helper.isDone()) {
            return;
        }

        BleCliqKey key = helper.getKey();
        // The key is looked up again rather than taken from run; if the helper no longer has one,
        // the step fails with NO_KEY.
        if (key == null) {
            fail(new BleCliqKeyOnlineOpenError(BleCliqKeyOnlineOpenError.Type.NO_KEY));
            return;
        }

        log.debug(String.format("Sending %d response(s) to server...", responses.size()));
        // The callback captures key and sessionId, so a reply can store a kConnect against this
        // key's identity and continue the same session.
        continueProgramming(
                key,
                sessionId,
                responses,
                rpResponse -> onProgrammingResponse(key, sessionId, rpResponse),
                this::onBackendError
        );
    }

    @Override
    protected void run() {
        log.debug("Initiating update...");

        BleCliqKey key = helper.getKey();
        if (key == null) {
            fail(new BleCliqKeyOnlineOpenError(BleCliqKeyOnlineOpenError.Type.NO_KEY));
            return;
        }

        // The keep-alive is started before the first backend request is made.
        helper.startKeepAlive(key);
        startProgramming(
                key,
                this::onRemoteResponse,
                this::onBackendError
        );
    }

    /**
     * Copies the commands into a LinkedList used as a FIFO queue, so the caller's collection is
     * not consumed. The response list is presized to the command count.
     */
    private void sendCommands(String sessionId, Collection<CliqAsicCommand> commands) {
        sendNextCommand(
                sessionId,
                new LinkedList<CliqAsicCommand>(commands),
                new ArrayList<CliqAsicResponse>(commands.size())
        );
    }

    private void sendNextCommand(
            String sessionId,
            Queue<CliqAsicCommand> commands,
            List<CliqAsicResponse> responses
    ) {
        if (helper.isDone()) {
            return;
        }

        // poll returns null once the queue is empty, which ends the batch. Example: three commands
        // give three round trips to the key and then one upload of three responses. An empty batch
        // gives no responses, so the step succeeds without another server call.
        CliqAsicCommand nextCommand = commands.poll();
        if (nextCommand == null) {
            if (responses.isEmpty()) {
                succeed();
            } else {
                sendResponsesToServer(sessionId, responses);
            }
            return;
        }

        log.debug(String.format("Sending command to key... %s", nextCommand));
        // The next command is sent only after the previous response arrives, because
        // onCommandResponse calls back into this method; this keeps the responses in the same
        // order as the commands.
        helper.enqueueAsicCommand(
                nextCommand,
                response -> onCommandResponse(responses, sessionId, commands, response),
                this::onBleTimeout
        );
    }

    private void onCommandResponse(
            List<CliqAsicResponse> responses,
            String sessionId,
            Queue<CliqAsicCommand> commands,
            CliqAsicResponse response
    ) {
        responses.add(response);
        sendNextCommand(sessionId, commands, responses);
    }

    /**
     * A reply to uploaded responses must be CREATED; any other code, including OK or NO_CONTENT,
     * fails the step. A CREATED reply may carry a kConnect, which is stored before its commands
     * are sent to the key.
     */
    private void onProgrammingResponse(BleCliqKey key, String sessionId, RpResponse rpResponse) {
        HttpResponseCode statusCode = rpResponse.getHttpResponseCode();
        if (statusCode == HttpResponseCode.CREATED) {
            CliqAesKey kConnect = rpResponse.getKConnect();
            if (kConnect != null) {
                storeKConnect(key, kConnect);
            }
            sendCommands(sessionId, rpResponse.getCliqCommands());
        } else {
            onUnexpectedCode(statusCode);
        }
    }

    /**
     * Stores kConnect in the shared CliqCache through a new KConnectStorage wrapper, keyed by the
     * key's CLIQ identity.
     */
    private void storeKConnect(BleCliqKey cliqKey, CliqAesKey kConnect) {
        log.verbose("Received kConnect");
        CliqCache cliqCache = CliqCache.getInstance();
        KConnectStorage kConnectStorage = new KConnectStorage(cliqCache);
        kConnectStorage.put(cliqKey.getCliqIdentity(), kConnect);
    }

    /**
     * With no remote URL, the connection's overload without a URL is used; otherwise the URL is
     * passed along with the same session, responses and callbacks.
     */
    private void continueProgramming(
            BleCliqKey key,
            String sessionId,
            Collection<CliqAsicResponse> asicResponses,
            Consumer<RpResponse> successConsumer,
            Consumer<BackendError> errorConsumer
    ) {
        String remoteUrl = helper.getRemoteUrl();
        if (remoteUrl == null) {
            helper.getRpConnection().continueProgramming(
                    handler,
                    key,
                    sessionId,
                    asicResponses,
                    successConsumer,
                    errorConsumer
            );
        } else {
            helper.getRpConnection().continueProgramming(
                    handler,
                    key,
                    sessionId,
                    asicResponses,
                    remoteUrl,
                    successConsumer,
                    errorConsumer
            );
        }
    }

    /**
     * Uses the same URL choice as continueProgramming, for the opening request of a session.
     */
    private void startProgramming(
            BleCliqKey key,
            Consumer<RpResponse> successConsumer,
            Consumer<BackendError> errorConsumer
    ) {
        String remoteUrl = helper.getRemoteUrl();
        if (remoteUrl == null) {
            helper.getRpConnection().startProgramming(
                    handler,
                    key,
                    successConsumer,
                    errorConsumer
            );
        } else {
            helper.getRpConnection().startProgramming(
                    handler,
                    key,
                    remoteUrl,
                    successConsumer,
                    errorConsumer
            );
        }
    }

    /**
     * Wraps an unexpected HTTP code in a BackendError holding an RpRestException that carries the
     * code, so it fails through the same path as other backend errors.
     */
    private void onUnexpectedCode(HttpResponseCode statusCode) {
        onBackendError(
                new BackendError(
                        "Online Open failed.",
                        new RpRestException("Unexpected response code.", statusCode, null)
                )
        );
    }

    private void onBackendError(BackendError backendError) {
        log.warning("Backend error! " + backendError);
        fail(new BleCliqKeyOnlineOpenError(backendError));
    }

    private void onBleTimeout() {
        log.warning("BLE timeout!");
        fail(new BleCliqKeyOnlineOpenError(BleCliqKeyOnlineOpenError.Type.BLE_TIMEOUT));
    }

}
