/*
 * Declares the backend HTTP endpoints that Retrofit 1 turns into calls, each keyed by a gameId
 * path segment and tagged with channelId and v query parameters. Init config and notification
 * calls take a Callback and return void, so Retrofit runs them asynchronously and delivers the
 * result to the callback. Product and payment calls return their result directly, so they block
 * the calling thread until the server answers.
 */
package ru.lorvator.coreapp.api;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import ru.lorvator.coreapp.api.model.ApiResponse;
import ru.lorvator.coreapp.api.model.ClientConfigMessage;
import ru.lorvator.coreapp.api.model.Notification;
import ru.lorvator.coreapp.api.model.NotificationMessage;
import ru.lorvator.coreapp.api.model.ShopItemMessage;

/**
 * Retrofit API service interface
 */
public interface ApiService {

    /**
     * The callback receives either the converted ClientConfigMessage or a RetrofitError describing
     * the failure.
     */
    @GET("/init/{gameId}")
    void getInitParams(@Path("gameId") int gameId,
                       @Query("channelId") int channelId,
                       @Query("v") int version,
                       Callback<ClientConfigMessage> callback);

    /**
     * The adapter's converter serializes the messages list into the request body, and id fills the
     * second path segment.
     */
    @POST("/notifications/{gameId}/{id}")
    void postNotifications(@Path("gameId") int gameId,
                           @Path("id") String id,
                           @Query("channelId") int channelId,
                           @Query("v") int version,
                           @Body ArrayList<Notification> messages,
                           Callback<ApiResponse> callback);

    /**
     * Uses the same path shape as postNotifications but as a GET, keyed by userId instead of an
     * arbitrary id.
     */
    @GET("/notifications/{gameId}/{userId}")
    void getNotifications(@Path("gameId") int gameId,
                          @Path("userId") String userId,
                          @Query("channelId") int channelId,
                          @Query("v") int version,
                          Callback<NotificationMessage> callback);

    /**
     * This call is synchronous: it waits for the response and converts it to ShopItemMessage, and
     * a failure surfaces as an unchecked RetrofitError.
     */
    @GET("/google/products/{gameId}/{userId}")
    ShopItemMessage getProducts(@Path("gameId") int gameId,
                                @Path("userId") String userId,
                                @Query("channelId") int channelId,
                                @Query("v") int version);

    /**
     * Returns the raw Response, so the caller checks the status and body itself. orderId, receipt
     * and rsig go in a form-encoded body, while the path and query values stay in the URL.
     */
    @FormUrlEncoded
    @POST("/google/payment/{gameId}/{userId}")
    Response postPayment(@Path("gameId") int gameId,
                                 @Path("userId") String userId,
                                 @Query("channelId") int channelId,
                                 @Query("v") int version,
                                 @Field("orderId") String orderId,
                                 @Field("receipt") String receipt,
                                 @Field("rsig") String rsig);
    /**
     * Mirrors getProducts under the yandex path, with the same parameters and the same blocking
     * behaviour.
     */
    @GET("/yandex/products/{gameId}/{userId}")
    ShopItemMessage getYandexProducts(@Path("gameId") int gameId,
                                @Path("userId") String userId,
                                @Query("channelId") int channelId,
                                @Query("v") int version);

    /**
     * Mirrors postPayment under the yandex path, and the signature argument is sent under the form
     * field name rsig.
     */
    @FormUrlEncoded
    @POST("/yandex/payment/{gameId}/{userId}")
    Response postYandexPayment(@Path("gameId") int gameId,
                         @Path("userId") String userId,
                         @Query("channelId") int channelId,
                         @Query("v") int version,
                         @Field("orderId") String orderId,
                         @Field("receipt") String receipt,
                         @Field("rsig") String signature);


}
