package com.jalvibex.library

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.runBlocking

/** Ktor's request API suspends, so the Java tests make their Ktor calls through here. */
internal object KtorCalls {
    @JvmStatic
    fun newClient(): HttpClient = HttpClient(OkHttp)

    @JvmStatic
    fun get(client: HttpClient, url: String): Int = runBlocking {
        val response = client.get(url)
        response.bodyAsText()
        response.status.value
    }
}
