// Stand-in for the Gson that Estimote repackages: hands the work to the served com.google.gson.Gson.
package com.estimote.sdk.repackaged.gson_v2_3_1.com.google.gson;

public final class Gson {

    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public String toJson(Object src) {
        return gson.toJson(src);
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
