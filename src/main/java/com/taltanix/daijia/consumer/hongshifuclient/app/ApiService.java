package com.taltanix.daijia.consumer.hongshifuclient.app;

import com.taltanix.daijia.consumer.hongshifuclient.params.ApiResult;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * The app server's API.
 */
public interface ApiService {

    /**
     * Registers the push client id (cid) for the phone; token signs the other five fields.
     */
    @FormUrlEncoded
    @POST("/bindDevice")
    void bindDevice(@Field("phone") String phone, @Field("deviceType") String deviceType, @Field("cid") String cid,
                    @Field("appKey") String appKey, @Field("timestamp") String timestamp, @Field("token") String token,
                    Callback<ApiResult> callback);
}
