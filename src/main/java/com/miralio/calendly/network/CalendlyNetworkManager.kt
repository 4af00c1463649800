package com.miralio.calendly.network

import android.os.Handler
import android.os.Looper
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.miralio.calendly.constants.CalendlyConstants
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Builds the Calendly service. The base URL comes from the system property "calendly.url", read
 * when the manager is built.
 */
class CalendlyNetworkManager {

    /**
     * The interceptor reads TOKEN on every request, so a token set after this manager is built is
     * still sent. Each date gets a new formatter because SimpleDateFormat is not thread-safe.
     */
    val calendlyService: CalendlyService? = Retrofit.Builder()
        .baseUrl(System.getProperty("calendly.url", "http://localhost:8082/"))
        .client(OkHttpClient.Builder().addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("Authorization", "Bearer " + CalendlyConstants.TOKEN).build()
            )
        }.build())
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder()
            // Calendly sends UTC times such as 2024-05-02T09:00:00.000000Z; the fraction is dropped.
            .registerTypeAdapter(Date::class.java, JsonDeserializer { json, _, _ ->
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(json.asString)
            }).create()))
        // Answers are handed to the main thread, as Retrofit does by itself on a device.
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(CalendlyService::class.java)
}
