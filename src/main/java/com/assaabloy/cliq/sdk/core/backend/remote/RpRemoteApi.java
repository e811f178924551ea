/*
 * Declares the Retrofit calls of the remote programming backend: a public version query, plus
 * opening a programming session and posting responses for one key. Both programming calls share a
 * path prefix made of company code, MKS name, function code, group and UID, the same five values
 * that make up a CliqIdentity. postResponses addresses one session by its id below that prefix.
 */
package com.assaabloy.cliq.sdk.core.backend.remote;

import com.assaabloy.cliq.sdk.core.model.CliqFunctionCode;
import com.assaabloy.cliq.sdk.core.model.PaddedMksName;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

@SuppressWarnings("JavadocType")
interface RpRemoteApi
{
    /**
     * Every call in this interface sends Accept-Encoding: none, which asks the server for an
     * unencoded body.
     */
    @GET("remote/public/version")
    @Headers("Accept-Encoding: none")
    Call<RpDiscoveryResponse> getVersion();

    /**
     * maxCommands travels as a query parameter after the five identity path segments.
     */
    @GET("remote/public/programming/{aa_company_code}/{key_mks}/{function_code}/{key_group}/{key_uid}/session")
    @Headers("Accept-Encoding: none")
    Call<RpResponse> getSession(@Path("aa_company_code") int companyCode,
                                @Path("key_mks") PaddedMksName mksName,
                                @Path("function_code") CliqFunctionCode functionCode,
                                @Path("key_group") int keyGroup,
                                @Path("key_uid") int keyUid,
                                @Query("maxCommands") int maxCommands);

    /**
     * The body is a plain String, so building the payload is left to the caller and to the
     * Retrofit converter in use.
     */
    @POST("remote/public/programming/{aa_company_code}/{key_mks}/{function_code}/{key_group}/{key_uid}/session/{session_id}/responses")
    @Headers("Accept-Encoding: none")
    Call<RpResponse> postResponses(@Path("aa_company_code") int companyCode,
                                   @Path("key_mks") PaddedMksName mksName,
                                   @Path("function_code") CliqFunctionCode functionCode,
                                   @Path("key_group") int keyGroup,
                                   @Path("key_uid") int keyUid,
                                   @Path("session_id") String sessionId,
                                   @Body String postResponsesRequest);

}
