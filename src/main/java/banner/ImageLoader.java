/*
 * Each loader builds its own Retrofit service once, against ApiConfig's base URL, and each
 * loadImage call enqueues one GET.
 */
package banner;

import android.app.Activity;

import app.config.remote.ApiConfig;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Url;

/**
 * Fetches banner images through Retrofit; callbacks run on the activity's UI thread.
 */
public class ImageLoader {
    private final ImageService service;

    public ImageLoader(Activity activity) {
        this.service = new Retrofit.Builder()
                .baseUrl(ApiConfig.getBaseUrl())
                .callbackExecutor(activity::runOnUiThread)
                .build()
                .create(ImageService.class);
    }

    public void loadImage(String url, Callback<ResponseBody> callback) {
        service.fetch(url).enqueue(callback);
    }

    interface ImageService {
        @GET
        Call<ResponseBody> fetch(@Url String url);
    }
}
