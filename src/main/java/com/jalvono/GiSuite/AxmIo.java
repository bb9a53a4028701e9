/*
 * Sends one form-encoded POST per call to the script server and hands the reply text back through
 * a RetrofitResultInterface. The service is rebuilt on each call from whatever Const.BASE_URL
 * holds at that moment. The handler made in the constructor routes both Retrofit callbacks onto
 * the main looper, so callers may touch views in them.
 */
package com.jalvono.GiSuite;

import android.content.Context;
import android.os.Handler;

import com.jalvono.GiSuite.Network.RetrofitResultInterface;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class AxmIo {

    /**
     * Retrofit sends the four named form fields in parameter order, as
     * username=…&password=…&query=…&flag=…, to the full URL passed in.
     */
    interface ScriptService {
        @FormUrlEncoded
        @POST
        Call<ResponseBody> run(@Url String url, @Field("username") String username, @Field("password") String password,
                               @Field("query") String query, @Field("flag") String flag);
    }

    private final Handler mainHandler;

    public AxmIo(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    // Posts the query to the script server at Const.BASE_URL; the answer reaches the callback on the main thread.
    public void getChoice_CLientID(String username, String password, String query, String flag, Context context,
                                   RetrofitResultInterface callback) {
        // Retrofit needs a base URL ending in a slash, so only the server root is taken from
        // BASE_URL, and the @Url argument then supplies the full address.
        ScriptService service = new Retrofit.Builder()
                .baseUrl(HttpUrl.get(Const.BASE_URL).resolve("/"))
                .callbackExecutor(mainHandler::post)
                .build()
                .create(ScriptService.class);
        service.run(Const.BASE_URL, username, password, query, flag).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful()) {
                        callback.onGetSuccess(response.body().string());
                    } else {
                        // The second argument labels the status, for example "HTTP 500"; transport
                        // and read failures pass an empty label instead.
                        callback.onGetFailed(response.errorBody().string(), "HTTP " + response.code());
                    }
                } catch (IOException e) {
                    callback.onGetFailed(e.getMessage(), "");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onGetFailed(t.getMessage(), "");
            }
        });
    }
}
