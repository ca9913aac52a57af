/*
 * Keeps one Retrofit instance and creates service proxies from it. The instance is rebuilt
 * whenever UrlsHandler's API address differs from the address it was built with. Responses are
 * parsed with Gson and the callbacks run on the main looper.
 */
package apis;

import android.os.Handler;
import android.os.Looper;

import handlers.UrlsHandler;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the app's server, whose base address UrlsHandler gives.
 */
public class ClientApi {

    /**
     * Replies are handed to the callbacks on the main thread, which they update.
     */
    private static final Executor MAIN_THREAD = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };
    private static Retrofit retrofit = null;
    private static String baseUrl = null;

    /**
     * Each call returns a new proxy. A change of address affects only services created afterwards;
     * a proxy made before the switch keeps the old base.
     */
    public static <S> S createService(Class<S> serviceClass) {
        // Built again only when the URL setting has moved the base address.
        if (retrofit == null || !UrlsHandler.getApiUrl().equals(baseUrl)) {
            baseUrl = UrlsHandler.getApiUrl();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(MAIN_THREAD)
                    .build();
        }
        return retrofit.create(serviceClass);
    }
}
