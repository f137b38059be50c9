/*
 * Reply body that Retrofit's JSON converter fills by field name; reply fields with no matching
 * field here are dropped.
 */
package com.taltanix.daijia.consumer.hongshifuclient.params;

/**
 * The app server's JSON reply; code 0 means success.
 */
public class ApiResult {
    public int code;
}
