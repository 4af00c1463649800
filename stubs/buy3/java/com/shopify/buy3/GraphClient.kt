// STAND-IN for com.shopify.buy3.GraphClient of the Shopify Mobile Buy SDK, which no registry here
// serves: only what this project calls (build, queryGraph, mutateGraph, enqueue with a result
// callback). It posts the GraphQL text of a Storefront query to http://<shopDomain>/api/graphql
// (plain http: the stand-in server is on loopback) over the OkHttp client given in the Config,
// with the storefront access-token header, and parses the JSON answer. Kotlin, like the SDK's own
// GraphClient, so `{ httpClient = okHttpClient }` is a lambda with a Config receiver.
package com.shopify.buy3

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.shopify.graphql.support.Error
import com.shopify.graphql.support.TopLevelResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

class GraphClient private constructor(
    private val endpoint: HttpUrl,
    private val accessToken: String,
    private val httpClient: OkHttpClient,
    private val locale: String?
) {

    class Config internal constructor() {
        var httpClient: OkHttpClient = OkHttpClient()
    }

    fun queryGraph(query: Storefront.QueryRootQuery): GraphCall<Storefront.QueryRoot> =
        GraphCall(newCall(query.toString())) { Storefront.QueryRoot(it) }

    fun mutateGraph(query: Storefront.MutationQuery): GraphCall<Storefront.Mutation> =
        GraphCall(newCall(query.toString())) { Storefront.Mutation(it) }

    private fun newCall(query: String): Call {
        val request = Request.Builder().url(endpoint)
            .header("X-Shopify-Storefront-Access-Token", accessToken)
            .post(query.toRequestBody("application/graphql; charset=utf-8".toMediaType()))
        locale?.let { request.header("Accept-Language", it) }
        return httpClient.newCall(request.build())
    }

    companion object {
        @JvmStatic
        fun build(
            context: Context,
            shopDomain: String,
            accessToken: String,
            configure: Config.() -> Unit = {},
            locale: String? = null
        ): GraphClient {
            val config = Config().apply(configure)
            // The SDK's build targets a versioned API path; this stub's has no version, and
            // configure sets only httpClient.
            return GraphClient("http://$shopDomain/api/graphql".toHttpUrl(), accessToken, config.httpClient, locale)
        }
    }
}

/** One request; the callback runs on an OkHttp thread. */
class GraphCall<T> internal constructor(
    private val call: Call,
    private val parse: (JsonObject) -> T
) {
    fun enqueue(callback: (GraphCallResult<T>) -> Unit): GraphCall<T> {
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) =
                callback(GraphCallResult.Failure(GraphError("Network error: ${e.message}", e)))

            override fun onResponse(call: Call, response: Response) = callback(response.use {
                if (!it.isSuccessful) {
                    // The SDK reports typed GraphError subclasses; this stub has one class, told
                    // apart only by its message.
                    GraphCallResult.Failure(GraphError("HTTP(${it.code}) ${it.message}", null))
                } else try {
                    val top = TopLevelResponse(JsonParser.parseString(it.body!!.string()).asJsonObject)
                    GraphCallResult.Success(GraphResponse(top.data?.let(parse), top.errors))
                } catch (e: Exception) {
                    GraphCallResult.Failure(GraphError("Invalid response: ${e.message}", e))
                }
            })
        })
        return this
    }
}

sealed class GraphCallResult<out T> {
    class Success<T>(val response: GraphResponse<T>) : GraphCallResult<T>()
    class Failure(val error: GraphError) : GraphCallResult<Nothing>()
}

class GraphResponse<T>(val data: T?, val errors: List<Error>) {
    val hasErrors: Boolean get() = errors.isNotEmpty()
}

class GraphError(message: String, cause: Throwable?) : Exception(message, cause)
