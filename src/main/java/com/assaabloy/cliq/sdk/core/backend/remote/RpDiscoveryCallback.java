/*
 * Turns the outcome of a remote version-discovery call into a call on the shared result notifier.
 * A 2xx response finishes it with the parsed body. A non-2xx response or a transport failure fails
 * it with an RpRestException that carries a parsed HTTP response code.
 */
package com.assaabloy.cliq.sdk.core.backend.remote;

import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.core.backend.directoryservice.UrlLookupService;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RpDiscoveryCallback implements Callback<RpDiscoveryResponse> {
    
    private final Logger logger = new Logger(this, "RpDiscoveryConnectionRe");
    private final UrlLookupService.ResultNotifier<RpDiscoveryResponse, RpRestException> notifier;

    RpDiscoveryCallback(
            final UrlLookupService.ResultNotifier<
                    RpDiscoveryResponse, RpRestException> notifier) {

        this.notifier = notifier;
    }
    
    @Override
    public void onFailure(Call<RpDiscoveryResponse> call, Throwable error) {
        // An RpRestException found as the cause is passed on unchanged, so its own message and
        // codes are kept. Any other failure is wrapped in a new exception, with a code derived
        // from the outer throwable.
        final Throwable cause = error.getCause(); // the failure may wrap an RpRestException
        if (cause instanceof RpRestException) {
            notifier.fail((RpRestException) cause);
        } else {
            final HttpResponseCode responseCode = HttpResponseCode.parseFromThrowable(error);
            final String message = "Unable to prepare Directory Service";
            notifier.fail(new RpRestException(message, responseCode));
        }
    }

    @Override
    public void onResponse(Call<RpDiscoveryResponse> call,
                           Response<RpDiscoveryResponse> response) {

        // isSuccessful covers codes 200 to 299. The body can still be null here and is passed to
        // the notifier as is.
        if (response.isSuccessful()) {
            final RpDiscoveryResponse result = response.body();

            logger.info("Discovered remote service");
            notifier.finish(result);
        } else {
            logger.warning("Failed to discover remote service");
            notifier.fail(
                    new RpRestException("Did not get a successful response on service discovery",
                            HttpResponseCode.parseCode(response.code())));
        }
    }
}
