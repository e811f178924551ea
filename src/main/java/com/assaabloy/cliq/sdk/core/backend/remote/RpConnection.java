package com.assaabloy.cliq.sdk.core.backend.remote;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;

import com.assaabloy.cliq.sdk.core.asic.CliqAsicResponse;
import com.assaabloy.cliq.sdk.core.backend.BackendError;
import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.core.backend.UserAgentCalculator;
import com.assaabloy.cliq.sdk.core.backend.UserAgentHeaderInterceptor;
import com.assaabloy.cliq.sdk.core.backend.directoryservice.UrlLookupService;
import com.assaabloy.cliq.sdk.core.backend.directoryservice.UrlRetriever;
import com.assaabloy.cliq.sdk.core.model.CliqIdentity;
import com.assaabloy.cliq.sdk.core.model.CliqKey;
import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.stg.android.util.HandlerExecutor;
import com.assaabloy.stg.android.util.function.Consumer;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.google.gson.GsonBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Used for connecting with the CLIQ Remote remote service. Asynchronous.
 */
public class RpConnection {

    public static final String TAG = "RpConnection";
    private final Logger logger = new Logger(this, "RpConnection");

    private final String userAgent;

    private final UrlLookupService urlLookupService;

    /**
     * Cache of Retrofit services keyed by the callback thread's id and the base URL, since each
     * service is bound to one callback executor and one base URL.
     */
    private final Map<String, RpRemoteApi> serviceCache = new ConcurrentHashMap<>();

    private final AssetManager assets;

    /**
     * Last base URL used by any request, written by both the discovery and the override paths and
     * returned by getUrl.
     */
    private String url;

    /**
     * Constructor for the remote connection.
     *
     * @param context - the Android Context which can be used to access SSL Certs file
     */
    protected RpConnection(final Context context) {

        this.urlLookupService = UrlLookupService.getInstance(context);

        final UserAgentCalculator userAgentCalculator = new UserAgentCalculator(context);
        this.userAgent = userAgentCalculator.calculate();
        assets = context.getAssets();
    }

    /**
     * Builds the cache key from the looper thread id, e.g. thread 12 with URL u gives "12:u". Two
     * handlers on the same looper thread therefore share the service built for the first one.
     */
    private RpRemoteApi getService(String url, Handler handler) {
        final String key = handler.getLooper().getThread().getId() + ":" + url;
        RpRemoteApi api = serviceCache.get(key);
        if (api == null) {
            api = createService(url, handler);
            serviceCache.put(key, api);
        }
        return api;
    }

    /**
     * Attempts to continue programming based on the responses from the door, which will return new
     * commands for further programming or for finishing. This is an asynchronous method. Returns
     * successfully when receiving a successful (2xx) response from remote. In all other cases fails
     * with {@link BackendError} parameter.
     *
     * @param handler  the {@link Handler} which should receive callbacks, i.e workthread
     * @param key      the current key, used to map against a remote server url
     * @param session  the session identifier string to append to the remote url
     * @param data     a list of responses from the door
     * @param success  the success consumer
     * @param fail     the fail consumer
     */
    public void continueProgramming(final Handler handler,
                                    final CliqKey key,
                                    final String session,
                                    final Collection<CliqAsicResponse> data,
                                    final Consumer<RpResponse> success,
                                    final Consumer<BackendError> fail) {
        logger.debug(String.format(
                "continueProgramming(handler=[%s], key=[%s], sessionId=[%s], data=[%s], " +
                        "successCallback=[%s], failureCallback=[%s])",
                handler, key, session, data, success, fail));

        // Runs before any lookup or network work, so a null element or a null collection throws
        // NullPointerException on the caller's thread instead of inside the async flow.
        requireNonNullElements(data);

        urlLookupService.retrieveUrlsAndExecute(
                key.getMksId(),
                new UrlLookupService.AsyncUrlExecution<RpResponse, RpRestException>() {
                    @Override
                    public void executeWithUrls(
                            UrlRetriever urlRetriever,
                            UrlLookupService.ResultNotifier<RpResponse, RpRestException> notifier) {

                        // Recorded so the caller can read it back through getUrl and pass it to
                        // the override overloads later.
                        url = urlRetriever.getRemoteUrl();
                        sendData(handler, key, session, data, url, notifier);
                    }

                    @Override
                    public void onSuccess(RpResponse result) {
                        success.accept(result);
                    }

                    @Override
                    public void onFailure(BackendError error) {
                        fail.accept(error);
                    }
                }, false);
    }

    /**
     * Get supported Remote API versions. This is an asynchronous method. Returns successfully when
     * receiving a successful (2xx) response from remote. In all other cases fails with
     * {@link BackendError} parameter.
     *
     * @param handler         the {@link Handler} which should receive callbacks
     * @param mksId           the Mks Id
     * @param successCallback the success consumer
     * @param failureCallback the error/failure consumer
     */
    public void getSupportedVersions(final Handler handler,
                                     final MksId mksId,
                                     final Consumer<RpDiscoveryResponse> successCallback,
                                     final Consumer<BackendError> failureCallback) {
        logger.debug(String.format(
                "getSupportedVersions(handler=[%s], mksId=[%s], successCallback=[%s], " +
                        "failureCallback=[%s])",
                handler, mksId, successCallback, failureCallback));

        urlLookupService.retrieveUrlsAndExecute(mksId,
                new UrlLookupService.AsyncUrlExecution<RpDiscoveryResponse, RpRestException>() {
                    @Override
                    public void executeWithUrls(
                            UrlRetriever urlRetriever,
                            UrlLookupService.ResultNotifier<RpDiscoveryResponse, RpRestException> notifier) {

                        url = urlRetriever.getRemoteUrl();
                        fetchSupportedVersions(handler, url, notifier);
                    }

                    @Override
                    public void onSuccess(RpDiscoveryResponse result) {
                        successCallback.accept(result);
                    }

                    @Override
                    public void onFailure(BackendError error) {
                        failureCallback.accept(error);
                    }
                }, false);
    }

    /**
     * Returns the remote URL that was last used for a request, which can be used to override the
     * automatic URL discovery in a programming flow.
     *
     * @return CLIQ.Remote base URL as String
     */
    public String getUrl() {
        // Null until some request has resolved or been given a URL.
        return this.url;
    }

    /**
     * Initiates a connection with the remote server. This is an asynchronous method. Returns
     * successfully when receiving a successful (2xx) response from remote. In all other cases
     * fails with {@link BackendError} parameter.
     *
     * @param handler         the {@link Handler} which should receive callbacks
     * @param key             the current key, used to map against a remote server url
     * @param successCallback the success consumer
     * @param failureCallback the error/failure consumer
     */
    public void startProgramming(final Handler handler,
                                 final CliqKey key,
                                 final Consumer<RpResponse> successCallback,
                                 final Consumer<BackendError> failureCallback) {
        logger.debug(String.format(
                "startProgramming(handler=[%s], key=[%s], successCallback=[%s], " +
                        "failureCallback=[%s])",
                handler, key, successCallback, failureCallback));

        urlLookupService.retrieveUrlsAndExecute(
                key.getMksId(),
                new UrlLookupService.AsyncUrlExecution<RpResponse, RpRestException>() {
                    @Override
                    public void executeWithUrls(
                            UrlRetriever urlRetriever,
                            UrlLookupService.ResultNotifier<RpResponse, RpRestException> notifier) {

                        url = urlRetriever.getRemoteUrl();
                        startConversation(handler, key, url, notifier);
                    }

                    @Override
                    public void onSuccess(RpResponse result) {
                        successCallback.accept(result);
                    }

                    @Override
                    public void onFailure(BackendError error) {
                        failureCallback.accept(error);
                    }
                }, true);
    }

    /**
     * Overloaded startProgramming method, which allows to manually set remote url, overriding the
     * automatic URL discovery service call.
     *
     * @param handler the {@link Handler} which should receive callbacks
     * @param key     the current key, used to populate with url parameters
     * @param url     the remote service url
     */
    public void startProgramming(final Handler handler,
                                 final CliqKey key,
                                 final String url,
                                 final Consumer<RpResponse> successCallback,
                                 final Consumer<BackendError> failureCallback) {
        logger.debug(String.format(
                "startProgramming(handler=[%s], key=[%s], url=[%s], successCallback=[%s], " +
                        "failureCallback=[%s])",
                handler, key, url, successCallback, failureCallback));

        // Set before the request starts, so getUrl reflects the override even if the request
        // fails.
        this.url = url;
        startConversation(handler, key, url, toResultNotifier(successCallback, failureCallback));
    }

    /**
     * Builds the request body "responses=" followed by each response's hex bytes, joined by ';'.
     * For example, two responses give "responses=<hex1>;<hex2>", and empty data gives
     * "responses=".
     */
    static String encodeResponses(final Iterable<CliqAsicResponse> data) {
        final StringBuilder builder = new StringBuilder("responses=");

        final int originalLength = builder.length();
        for (final CliqAsicResponse response : data) {
            // A separator is added only once something has been written after the prefix, so the
            // first item has none before it.
            if (builder.length() > originalLength) {
                builder.append(';');
            }

            builder.append(response.toBytes().toHexString());
        }

        return builder.toString();
    }

    /**
     * Throws on the first null element found. A null iterable throws when the loop starts.
     */
    private static <T> void requireNonNullElements(Iterable<T> data) {
        for (T element : data) {
            if (element == null) {
                throw new NullPointerException("Validated object was null.");
            }
        }
    }

    /**
     * Overloaded getSupportedVersions method, which allows to manually set remote url, overriding the
     * automatic URL discovery service call.
     *
     * @param handler the {@link Handler} which should receive callbacks
     * @param url     the cliq remote service url
     */
    public void getSupportedVersions(Handler handler,
                                     String url,
                                     Consumer<RpDiscoveryResponse> success,
                                     Consumer<BackendError> fail) {

        logger.debug(String.format(
                "getSupportedVersions(handler=[%s], url=[%s], successCallback=[%s], " +
                        "failureCallback=[%s])",
                handler, url, success, fail));

        // Set before the request starts, so getUrl reflects the override even if the request
        // fails.
        this.url = url;
        fetchSupportedVersions(handler, url, toResultNotifier(success, fail));
    }

    /**
     * Overloaded continueProgramming method, which allows to manually set remote url, overriding
     * the automatic URL discovery service call.
     *
     * @param handler the {@link Handler} which should receive callbacks
     * @param key     the current CliqKey, used to populate with url parameters
     * @param session the session identifier string to append to the remote url
     * @param data    a list of responses from the door
     * @param url     the cliq remote service url
     */
    public void continueProgramming(Handler handler,
                                    CliqKey key,
                                    String session,
                                    Collection<CliqAsicResponse> data,
                                    String url,
                                    Consumer<RpResponse> success,
                                    Consumer<BackendError> fail) {

        logger.debug(String.format(
                "continueProgramming(handler=[%s], key=[%s], sessionId=[%s], data=[%s], url=[%s], " +
                        "successCallback=[%s], failureCallback=[%s])",
                handler, key, session, data, url, success, fail));

        requireNonNullElements(data);

        sendData(handler, key, session, data, url, toResultNotifier(success, fail));
    }

    private void fetchSupportedVersions(Handler handler,
                                        String url,
                                        UrlLookupService
                                                .ResultNotifier<RpDiscoveryResponse,
                                                RpRestException> notifier) {

        logger.info("Getting supported versions from remote (async)");
        this.url = url;
        final RpRemoteApi service = getService(url, handler);
        service.getVersion().enqueue(new RpDiscoveryCallback(notifier));
    }

    private void startConversation(Handler handler,
                                   CliqKey key,
                                   String url,
                                   UrlLookupService.ResultNotifier<
                                           RpResponse, RpRestException> notifier) {

        logger.info("Starting conversation with remote (async)");
        this.url = url;
        final RpRemoteApi service = getService(url, handler);
        final CliqIdentity cliqIdentity = key.getCliqIdentity();
        // Arguments are passed in the order the RpRemoteApi method declares them, and the trailing
        // 100 is sent as is.
        service.getSession(
                cliqIdentity.getAaCode(),
                cliqIdentity.getMksName(),
                cliqIdentity.getFunctionCode(),
                cliqIdentity.getGr(),
                cliqIdentity.getUid(),
                100).enqueue(new RpResponseCallback(notifier));
    }

    private void sendData(Handler handler,
                          CliqKey key,
                          String session,
                          Collection<CliqAsicResponse> data,
                          String url,
                          UrlLookupService.ResultNotifier<
                                  RpResponse, RpRestException> notifier) {

        logger.info(
                String.format("Sending data to remote: %s (async)", data));

        this.url = url;
        final RpRemoteApi service = getService(url, handler);
        final CliqIdentity cliqIdentity = key.getCliqIdentity();
        service.postResponses(
                cliqIdentity.getAaCode(),
                cliqIdentity.getMksName(),
                cliqIdentity.getFunctionCode(),
                cliqIdentity.getGr(),
                cliqIdentity.getUid(),
                session,
                encodeResponses(data)).enqueue(new RpResponseCallback(notifier));
    }

    /**
     * Adapts plain callbacks for the override-URL overloads. Every failure is reported as
     * OVERRIDE_URL_FAILED, with the server's code kept as the secondary code and the original
     * exception attached as suppressed. This lets callers tell an override failure apart from one
     * on the discovery path.
     */
    private static <R> UrlLookupService.ResultNotifier<R, RpRestException> toResultNotifier(
            final Consumer<R> success,
            final Consumer<BackendError> fail) {
        return new UrlLookupService.ResultNotifier<R, RpRestException>() {
            @Override
            public void finish(R result) {
                success.accept(result);
            }

            @Override
            public void fail(RpRestException throwable) {
                final RpRestException overrideFailException = new RpRestException("Failed with " +
                        "override URL.",
                        HttpResponseCode.OVERRIDE_URL_FAILED,
                        throwable.getHttpResponseCode());
                overrideFailException.addSuppressed(throwable);

                fail.accept(new BackendError("Override URL failed", overrideFailException));
            }
        };
    }

    /**
     * Builds a client with 30 second connect, read and write timeouts, COMPATIBLE_TLS only, the
     * SDK user agent, BASIC logging and the CAs bundled in the app assets.
     */
    RpRemoteApi createService(String url, Handler handler) {

        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.level(HttpLoggingInterceptor.Level.BASIC);

        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectionSpecs(Collections.singletonList(ConnectionSpec.COMPATIBLE_TLS))
                .addInterceptor(new UserAgentHeaderInterceptor(userAgent))
                .addInterceptor(logging);

        // Must run before build(), because the trust settings are applied to the builder.
        applyTrustedCas(builder, RpSslCertificateHandler.getInstance());

        OkHttpClient client = builder.build();

        final Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(url + "/")
                .callbackExecutor(new HandlerExecutor(handler))
                .addConverterFactory(new RpResponseConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(
                        new GsonBuilder()
                                .registerTypeAdapter(
                                        RpDiscoveryResponse.class,
                                        new RpDiscoveryDeserializer())
                                .create()))
                .build();

        return retrofit.create(RpRemoteApi.class);
    }

    private void applyTrustedCas(
            final OkHttpClient.Builder builder,
            final RpSslCertificateHandler handler) {

        handler.addTrustedCas(builder, assets);
    }

}
