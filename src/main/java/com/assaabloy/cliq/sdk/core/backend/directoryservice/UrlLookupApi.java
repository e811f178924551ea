/*
 * Declares the one GET request for an AA code and MKS name, placed as path segments under the base
 * URL; the header asks for an uncompressed body.
 */
package com.assaabloy.cliq.sdk.core.backend.directoryservice;

import com.assaabloy.cliq.sdk.core.model.MksName;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

interface UrlLookupApi {

	@GET("directory/consumer/cliq/{aaCode}/{mksName}")
	@Headers("Accept-Encoding: none")
	Call<UrlEntry> getUrlEntry(@Path("aaCode") int aaCode, @Path("mksName") MksName mksName);
}
