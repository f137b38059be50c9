/*
 * Every caller gets the same ApiAdapter, created once when this class loads.
 */
package com.taltanix.daijia.consumer.hongshifuclient.utils;

public class ApiAdapterFactory {
    private static final ApiAdapter API_ADAPTER = new ApiAdapter();

    public static ApiAdapter getApiAdapter() {
        return API_ADAPTER;
    }
}
