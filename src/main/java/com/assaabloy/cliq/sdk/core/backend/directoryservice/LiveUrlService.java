/*
 * Performs the directory service lookup over HTTP with Retrofit, blocking the calling thread for
 * each request. A Retrofit builder carrying the OkHttp client, user agent header and JSON
 * conversion is made once. A new UrlLookupApi is built from it whenever the base URL changes,
 * starting with the URL current in DirectoryServiceConfig. getEntry turns each failure into a
 * UrlLookupException with an HTTP response code, so callers handle a single exception type.
 */
package com.assaabloy.cliq.sdk.core.backend.directoryservice;

import android.content.Context;

import com.assaabloy.cliq.sdk.core.backend.CliqConverterFactory;
import com.assaabloy.cliq.sdk.core.backend.HttpResponseCode;
import com.assaabloy.cliq.sdk.core.backend.UserAgentCalculator;
import com.assaabloy.cliq.sdk.core.backend.UserAgentHeaderInterceptor;
import com.assaabloy.cliq.sdk.core.model.MksId;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Gateway for directory URL lookup network operations.
 * Instances of this class immediately fetches from the service.
 *
 */
class LiveUrlService {

	private final Logger log = new Logger(this, "DirectoryServiceLiveUrl");
	private final Retrofit.Builder retrofitBuilder;
	/**
	 * Reassigned by updateBaseUrl; the shared builder only gets a new base URL before each build.
	 */
	private UrlLookupApi api;

	private UrlLookupApi createApi(String baseUrl) {
		return retrofitBuilder.baseUrl(baseUrl).build().create(UrlLookupApi.class);
	}

	LiveUrlService(Context androidContext) {
		this(createRetrofitBuilder(new UserAgentCalculator(androidContext).calculate()),
			DirectoryServiceConfig.getInstance().getCurrentUrl());
	}

	private static Retrofit.Builder createRetrofitBuilder(String userAgent) {
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		logging.level(HttpLoggingInterceptor.Level.BASIC);

		// Connect, read and write may each wait up to 30 seconds. With COMPATIBLE_TLS as the only
		// connection spec, cleartext HTTP is not allowed.
		OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.connectionSpecs(Collections.singletonList(ConnectionSpec.COMPATIBLE_TLS))
				.addInterceptor(logging).addInterceptor(new UserAgentHeaderInterceptor(userAgent));

		// JSON names are mapped as lower case with underscores, except for fields with
		// @SerializedName, whose given name takes precedence.
		Gson gson = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.create();

		// Retrofit consults converter factories in order, so CliqConverterFactory is asked first
		// for each type and Gson handles what it declines.
		return new Retrofit.Builder()
			.client(okHttpClient.build())
			.addConverterFactory(new CliqConverterFactory())
			.addConverterFactory(GsonConverterFactory.create(gson));
	}

	void updateBaseUrl(String baseUrl) {
		api = createApi(baseUrl);
	}

	public UrlEntry getEntry(MksId mksId) throws UrlLookupException {
		log.debug(String.format("getEntry(mksId=[%s])", mksId));
		try {
			// execute runs the call synchronously on the calling thread.
			Response<UrlEntry> response = api.getUrlEntry(mksId.getAaCode(), mksId.getMksName()).execute();
			UrlEntry entry = response.body();
			// A successful status with an empty body also counts as a failure, reported with the
			// response's status message and code.
			if (!response.isSuccessful() || entry == null) {
				throw new UrlLookupException(response.message(), HttpResponseCode.parseCode(response.code()));
			}
			return entry;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new UrlLookupException(String.format(Locale.ROOT, "Server entry for %s could not be retrieved.", mksId),
				e, HttpResponseCode.parseFromThrowable(e));
		}
	}

	/**
	 * Builds the first API client from the given base URL; the public constructor passes the URL
	 * that DirectoryServiceConfig holds at that moment.
	 */
	private LiveUrlService(Retrofit.Builder retrofitBuilder, String baseUrl) {
		this.retrofitBuilder = retrofitBuilder;
		api = createApi(baseUrl);
	}
}
