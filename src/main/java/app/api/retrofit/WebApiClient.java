package app.api.retrofit;

import app.storage.purge.PreferenceStore;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.servicelayer.retrofit.webapi.WebAPIService;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class WebApiClient {

    /**
     * Shared client created lazily by getInstance. The field is public, so it can also be replaced
     * directly.
     */
    public static WebApiClient instance;

    public WebAPIService service;

    /**
     * Timeouts are read once here, in seconds, and apply separately to connect, read and write.
     */
    public WebApiClient(@NonNull PreferenceStore preferenceStore) {
        // Retrofit callbacks run on a fixed pool of seven threads rather than the main thread.
        // Connections to the pinned host fail unless the certificate chain has a key matching the
        // pin. The setting serendipity.webapi.url (a system property) points the client at another
        // base URL, e.g. this machine's stand-in; the pin stays on the real host.
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .callbackExecutor(Executors.newFixedThreadPool(7))
                .baseUrl(System.getProperty("serendipity.webapi.url", "https://mobile-api.example"))
                .client(new OkHttpClient.Builder()
                        .connectTimeout(preferenceStore.getNetworkTimeout(), TimeUnit.SECONDS)
                        .readTimeout(preferenceStore.getNetworkTimeout(), TimeUnit.SECONDS)
                        .writeTimeout(preferenceStore.getNetworkTimeout(), TimeUnit.SECONDS)

                        .certificatePinner(new CertificatePinner.Builder()
                                .add("mobile-api.example", "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=")
                                .build())
                        .build())
                .build();

        service = retrofit.create(WebAPIService.class);
    }

    public WebAPIService getService() {
        return service;
    }

    /**
     * Only the first call's store is used. Later calls return the existing client and ignore the
     * argument, so timeout changes need a new instance.
     */
    public static synchronized WebApiClient getInstance(@NonNull PreferenceStore preferenceStore) {
        if (instance == null) {
            instance = new WebApiClient(preferenceStore);
        }

        return instance;
    }

}
