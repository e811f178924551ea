/*
 * Maps the result of a Retrofit call for an RpResponse onto a result notifier. Transport or
 * conversion failures and non-2xx codes fail it with an RpRestException. 2xx codes finish it with
 * a reply that carries the actual status code.
 */
package com.assaabloy.cliq.sdk.core.backend.remote;

import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.core.backend.directoryservice.UrlLookupService;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class RpResponseCallback implements Callback<RpResponse> {

    private final Logger logger = new Logger(this, "RpConnectionRetrofitCal");
    private final UrlLookupService.ResultNotifier<RpResponse, RpRestException> notifier;

    RpResponseCallback(
            final UrlLookupService.ResultNotifier<RpResponse, RpRestException> notifier) {

        this.notifier = notifier;
    }

    @Override
    public void onFailure(Call<RpResponse> call, Throwable error) {
        // Keeps the original throwable as the cause and derives a response code from it.
        notifier.fail(new RpRestException(error, HttpResponseCode.parseFromThrowable(error)));
    }

    @Override
    public void onResponse(Call<RpResponse> call, Response<RpResponse> response) {
        if (response.isSuccessful()) {
            final RpResponse result = response.body();
            // A 2xx reply with no body, such as a 204, still finishes successfully, with an empty
            // reply marked NO_CONTENT instead of null.
            if (result == null) {
                logger.info("Received data from remote: null (async)");
                notifier.finish(new RpResponse(HttpResponseCode.NO_CONTENT));
            } else {
                logger.info(String.format(
                        "Received data from remote: %s (async)", result.getCliqCommands()));

                // The converter never sees the status code, so it is copied onto the parsed reply
                // here.
                result.setHttpResponseCode(HttpResponseCode.parseCode(response.code()));
                notifier.finish(result);
            }
        } else {
            final RpRestException cause = new RpRestException(
                    "Server error", HttpResponseCode.parseCode(response.code()));

            // Notify with non 2xx responses
            notifier.fail(cause);
        }
    }
}
