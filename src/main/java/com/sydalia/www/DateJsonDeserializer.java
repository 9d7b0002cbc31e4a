/*
 * Parses a JSON date written as "/Date(millis)/" into a java.sql.Date by stripping the wrapper
 * text and reading the remaining digits as epoch milliseconds.
 */
package com.sydalia.www;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.sql.Date;

/** ابزار سریالسازی عکس از داده های کد جی سان **/
class DateJsonDeserializer implements JsonDeserializer<Date> {

    DateJsonDeserializer(KalaListHandler kalaListHandler) {
        this.kalaListHandler = kalaListHandler;
    }

    final KalaListHandler kalaListHandler;

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // toString() keeps the surrounding quotes, so the quoted markers are removed:
        // "\"/Date(1500000000000)/\"" leaves 1500000000000.
        String dataString=json.toString().replace("\"/Date(","").replace(")/\"","");
        return new Date(Long.parseLong(dataString));
    }
}
