/*
 * Runs a bundled JavaScript bridge inside an offscreen WebView to create and import TRON wallets
 * and to sign transactions, and exposes each result through a suspend function. Every public
 * method first calls prepare. prepare loads the page and checks it for BigInt support, and it
 * stops doing this once a load has succeeded. call starts each operation under a random callback
 * id, then polls the page every 100 ms for that id's result, for up to 30 seconds. All WebView
 * work goes to the main looper through one shared handler.
 */
package com.jaltefen.trxbest.wallet

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

class TronWebBridge(context: Context) {

    private val handler = Handler(Looper.getMainLooper())
    private val webView: WebView = WebView(context.applicationContext)
    /**
     * Set only after the bridge object is seen, so a failed or timed-out load is tried again on
     * the next call.
     */
    private var loaded = false

    init {
        with(webView.settings) {
            @Suppress("SetJavaScriptEnabled")
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            domStorageEnabled = false
        }
        WebView.setWebContentsDebuggingEnabled(false)
        webView.webViewClient = object : WebViewClient() {}
    }

    /**
     * Returns false only when prepare finds no BigInt; a timeout or any other failure still
     * propagates.
     */
    suspend fun isSupported(): Boolean = try {
        prepare()
        true
    } catch (e: UnsupportedOperationException) {
        false
    }

    suspend fun createWallet(wordCount: Int = 12): GeneratedWallet {
        // Any count other than 12 or 24 throws IllegalArgumentException before the page is
        // touched.
        require(wordCount == 12 || wordCount == 24)
        return call("createWallet", wordCount.toString()).wallet()
    }

    suspend fun importMnemonic(phrase: String): GeneratedWallet {
        return call("importMnemonic", phrase).wallet()
    }

    suspend fun importPrivateKey(key: String): GeneratedWallet {
        return call("importPrivateKey", key).wallet()
    }

    suspend fun sign(transaction: JSONObject, privateKey: String): JSONObject {
        return call("sign", transaction.toString(), privateKey)
    }

    private suspend fun call(method: String, vararg parameters: String): JSONObject {
        require(method in setOf("createWallet", "importMnemonic", "importPrivateKey", "sign"))
        prepare()
        val callbackId = UUID.randomUUID().toString()
        // Each parameter is JSON-quoted, so a"b becomes "a\"b", a valid JavaScript string literal
        // inside the argument array.
        val arguments = parameters.joinToString(",") { it.jsQuoted() }
        val script = "window.trxbestBridge.invoke(${callbackId.jsQuoted()}," +
            "${method.jsQuoted()},[$arguments])"
        evaluate(script)
        return withTimeout(30_000L) {
            // Poll the page until the result for this call is available.
            var raw = evaluate("window.trxbestBridge.result(${callbackId.jsQuoted()})")
            // While the page has no result for this id yet, evaluateJavascript hands back null or
            // the text "null".
            while (raw == null || raw == "null") {
                delay(100)
                raw = evaluate("window.trxbestBridge.result(${callbackId.jsQuoted()})")
            }
            // The raw value is a JSON-encoded string such as "{\"address\":...}"; wrapping it in
            // brackets lets JSONArray unquote it before it is parsed as an object.
            JSONObject(JSONArray("[$raw]").getString(0))
        }
    }

    /**
     * The WebView is used only on the main thread, so the script is posted there and the coroutine
     * resumes with the value the callback delivers.
     */
    private suspend fun evaluate(script: String): String? = suspendCancellableCoroutine { continuation ->
        handler.post { webView.evaluateJavascript(script) { continuation.resume(it) } }
    }

    private suspend fun prepare() {
        if (loaded) return
        val source = webView.context.assets.open("tron-bridge.js")
            .bufferedReader()
            .use { it.readText() }
        val html = "<html><head><meta http-equiv=\"Content-Security-Policy\" " +
            "content=\"default-src 'none'; script-src 'unsafe-inline'\"></head><body>" +
            "<script>$source</script></body></html>"
        // This single 20-second limit covers both queueing the load and waiting for the bridge.
        withTimeout(20_000L) {
            suspendCancellableCoroutine<Unit> { continuation ->
                handler.post {
                    webView.loadDataWithBaseURL(
                        "https://localhost/", html, "text/html", null, "tron-bridge"
                    )
                    // Resumes once the load is queued, not when it finishes; the loop below does
                    // the waiting.
                    continuation.resume(Unit)
                }
            }
            // Wait until the page has loaded the bridge script; BigInt support is required.
            while (true) {
                val raw = evaluate(
                    "JSON.stringify({bigInt:typeof BigInt, bridge:typeof window.trxbestBridge})"
                )
                if (raw == "null") {
                    delay(100)
                    continue
                }
                val status = JSONArray("[$raw]").getString(0)
                val value = JSONObject(status)
                // A missing BigInt ends the wait at once with UnsupportedOperationException, which
                // isSupported turns into false.
                if (value.getString("bigInt") != "function") {
                    throw UnsupportedOperationException("请更新系统 WebView 后再使用钱包")
                }
                if (value.getString("bridge") == "object") break
                delay(100)
            }
        }
        loaded = true
    }

    private fun JSONObject.wallet() = GeneratedWallet(
        address = getString("address"),
        privateKey = getString("privateKey"),
        mnemonic = optString("mnemonic").takeIf { it.isNotBlank() && it != "null" }
    )

    private fun String.jsQuoted(): String = JSONObject.quote(this)

    fun close() {
        // Posted to the main thread, like all other WebView access.
        handler.post { webView.destroy() }
    }

}
