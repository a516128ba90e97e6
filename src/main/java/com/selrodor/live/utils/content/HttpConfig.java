/*
 * Builds OkHttp clients whose connect, read and write timeouts share one value, and holds the JSON
 * media type used for request bodies. Each client carries a network interceptor that passes the
 * Date header of every answer to TimeUtils. Any call made through these clients therefore keeps
 * the server clock offset current.
 */
package com.selrodor.live.utils.content;

import com.selrodor.live.utils.TimeUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public final class HttpConfig {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private HttpConfig() { }

    public static MediaType getJsonMediaType() {
        return JSON;
    }

    /**
     * Each answer's Date header sets the server time that TimeUtils reports.
     */
    public static OkHttpClient createHttpClient(long timeoutMillis) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .addNetworkInterceptor(chain -> {
                    // As a network interceptor it sees each answer that comes off the wire.
                    Response response = chain.proceed(chain.request());
                    Date serverDate = response.headers().getDate("Date");
                    // An answer with no Date header, or one that cannot be parsed, leaves the
                    // stored offset unchanged.
                    if (serverDate != null) {
                        TimeUtils.INSTANCE.updateServerTime(serverDate);
                    }
                    return response;
                })
                .build();
    }
}
