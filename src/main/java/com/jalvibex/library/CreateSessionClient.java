/*
 * Makes one blocking create-session call. The request is built from the app token, the given
 * access token and the environment described by the core, the service comes from the shared
 * Retrofit instance, and the raw response is returned. Network errors reach the caller as
 * IOException.
 */
package com.jalvibex.library;

import android.net.TrafficStats;

import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class CreateSessionClient {

    public static Response<CreateSessionResponse> createSession2(String appToken, String accessToken) throws IOException {
        AgentCore core = AgentCore.getInstance();

        // Tags this thread's socket traffic so Android traffic statistics attribute it to this
        // call until the tag is cleared below.
        TrafficStats.setThreadStatsTag(61441);

        CreateSessionRequest request = new CreateSessionRequest();
        request.app_token = appToken;
        request.access_token = accessToken;
        request.environment = core.buildEnvironment(AppContextHolder.getApplication());

        JalvibexService jalvibexService = SendBundleManager.getInstance().getRetrofit().create(JalvibexService.class);

        Call<CreateSessionResponse> call = jalvibexService.createSession(request);
        Response<CreateSessionResponse> response = call.execute();

        TrafficStats.clearThreadStatsTag();

        return response;
    }
}
