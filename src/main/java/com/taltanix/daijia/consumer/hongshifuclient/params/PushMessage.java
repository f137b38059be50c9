/*
 * Parsed push payload; data stays an untyped JsonElement, so a bare number, a string or an object
 * all parse.
 */
package com.taltanix.daijia.consumer.hongshifuclient.params;

import com.google.gson.JsonElement;

/**
 * A push message as the push service delivers it in the payload JSON; data holds the order id for
 * the order types.
 */
public class PushMessage {
    public String type;
    public String title;
    public String description;
    public JsonElement data;
}
