package api;

import android.os.Handler;
import android.os.Looper;

import app.config.remote.ApiConfig;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit service of the lens catalogue server.
 */
public interface EyeApi {

    /**
     * Built against the current base URL on each call; callbacks run on the main thread.
     */
    static EyeApi getInstance() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(ApiConfig.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(EyeApi.class);
    }

    @GET("tabs")
    Call<TabsResponse> fetchTabs(@Query("package") String packageName, @Query("key") String apiKey);

    @GET("eyes")
    Call<EyesResponse> fetchEyes(@Query("package") String packageName, @Query("tab") String tab,
                                 @Query("page") int page, @Query("key") String apiKey);
}
