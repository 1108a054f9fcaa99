package com.jalvibex.library.serverapi;

import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.EmptyResponse;
import com.jalvibex.library.serverapi.data.feedback.AddMessageRequest;
import com.jalvibex.library.serverapi.data.feedback.AddMessageResponse;
import com.jalvibex.library.serverapi.data.feedback.GetMessagesResponse;
import com.jalvibex.library.serverapi.data.feedback.MarkMessageAsReadRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The SDK's server API, relative to the base URL (launch option "endpoint").
 */
public interface JalvibexService {

    @POST("sessions")
    Call<CreateSessionResponse> createSession(@Body CreateSessionRequest request);

    @POST("issues")
    Call<CreateIssueResponse> createIssueStep1(@Body CreateIssueRequest request);

    @GET("feedback/messages")
    Call<GetMessagesResponse> getFeedbackMessages(@Query("app_token") String appToken,
                                                  @Query("access_token") String accessToken,
                                                  @Query("before") String beforeUtc,
                                                  @Query("limit") int limit,
                                                  @Query("empty") boolean listEmpty);

    @GET("feedback/messages")
    Call<GetMessagesResponse> getFeedbackMessagesSinceNow(@Query("app_token") String appToken,
                                                          @Query("access_token") String accessToken,
                                                          @Query("since") String sinceUtc,
                                                          @Query("limit") int limit,
                                                          @Query("empty") boolean listEmpty);

    @POST("feedback/messages")
    Call<AddMessageResponse> addFeedbackMessage(@Query("app_token") String appToken,
                                                @Query("access_token") String accessToken,
                                                @Body AddMessageRequest request);

    @POST("feedback/messages/read")
    Call<EmptyResponse> markFeedbackMessageAsRead(@Query("app_token") String appToken,
                                                  @Query("access_token") String accessToken,
                                                  @Body MarkMessageAsReadRequest request);
}
