package com.miralio.shopify.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.shopify.buy3.Storefront;

import java.util.ArrayList;

/**
 * Small key-value store over SharedPreferences; lists are kept as Gson JSON arrays.
 */
public class TinyDB {

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public TinyDB(Context context) {
        preferences = context.getSharedPreferences("TinyDB", Context.MODE_PRIVATE);
    }

    /** The stored value, or null when the key was never written. */
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public String getCurrencyCode() {
        return getString("currencyCode");
    }

    public void putCurrencyCode(String code) {
        putString("currencyCode", code);
    }

    /** The cached currency codes of the shop; empty when none are cached. */
    public ArrayList<Storefront.CurrencyCode> getCurrencyCodeList(Class<Storefront.CurrencyCode> clazz) {
        ArrayList<Storefront.CurrencyCode> list = getTagList("currencyCodeList", clazz);
        return list != null ? list : new ArrayList<>();
    }

    public void putCurrencyCodeList(ArrayList<Storefront.CurrencyCode> list) {
        putTagList("currencyCodeList", list);
    }

    /** The stored list; empty for a missing key, null when null was stored. */
    public <T> ArrayList<T> getTagList(String key, Class<T> clazz) {
        String json = getString(key);
        if (json == null) return new ArrayList<>();
        JsonElement element = JsonParser.parseString(json);
        if (!element.isJsonArray()) return null;
        ArrayList<T> list = new ArrayList<>();
        for (JsonElement item : element.getAsJsonArray()) list.add(gson.fromJson(item, clazz));
        return list;
    }

    public <T> void putTagList(String key, ArrayList<T> list) {
        putString(key, gson.toJson(list));
    }

    /** Signs out: removes the token and the stored profile; currency and tag caches stay. */
    public void clear() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : new String[]{"token", "firstName", "lastName", "email", "phone", "id"}) editor.remove(key);
        editor.apply();
    }
}
