/*
 * Builds Retrofit service proxies against an endpoint read from a system property on each create
 * call, so a changed property only reaches proxies made afterwards.
 */
package com.taltanix.daijia.consumer.hongshifuclient.app;

import retrofit.RestAdapter;

public class RetrofitUtils {

    /**
     * The server's base URL comes from the system property api.endpoint, by default this machine.
     */
    public static <T> T create(Class<T> service) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("api.endpoint", "http://localhost:8080"))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        return restAdapter.create(service);
    }
}
