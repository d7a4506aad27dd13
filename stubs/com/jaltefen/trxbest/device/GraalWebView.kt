// Stand-in for the system WebView under Robolectric, whose own WebView runs no script: the page's
// inline scripts and evaluateJavascript run in GraalJS, with the few browser objects a page of
// this app uses (window, crypto.getRandomValues, TextEncoder and TextDecoder). Results go back
// as JSON text on the main thread, as the system WebView hands them.
package com.jaltefen.trxbest.device

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.security.SecureRandom
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.proxy.ProxyArray
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class GraalWebView : ShadowWebView() {
    private var page: Context? = null

    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        page?.close()
        page = browser().also { context ->
            Regex("<script>([\\s\\S]*?)</script>").findAll(data).forEach { context.eval("js", it.groupValues[1]) }
        }
    }

    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        val context = page
        val json = if (context == null) "null" else {
            // A script that throws raises its error to the caller here, where the system WebView
            // hands the callback "null".
            val value = context.eval("js", script)
            val text = context.getBindings("js").getMember("JSON").invokeMember("stringify", value)
            if (text.isNull) "null" else text.asString()
        }
        if (callback != null) Handler(Looper.getMainLooper()).post { callback.onReceiveValue(json) }
    }

    override fun destroy() {
        super.destroy()
        page?.close()
        page = null
    }

    private fun browser(): Context {
        val context = Context.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build()
        val random = SecureRandom()
        context.getBindings("js").putMember("__randomBytes", ProxyExecutable { arguments ->
            val bytes = ByteArray(arguments[0].asInt()).also(random::nextBytes)
            ProxyArray.fromArray(*bytes.map { it.toInt() and 0xff }.toTypedArray())
        })
        context.eval("js", BROWSER)
        return context
    }

    private companion object {
        /**
         * This TextDecoder throws on bytes that are not valid UTF-8, where a browser's puts
         * replacement characters in their place.
         */
        const val BROWSER = """
            var window = globalThis;
            globalThis.crypto = { getRandomValues(array) {
                const bytes = __randomBytes(array.length);
                for (let i = 0; i < array.length; i++) array[i] = bytes[i];
                return array;
            } };
            globalThis.TextEncoder = class { encode(text) {
                const raw = unescape(encodeURIComponent(text));
                const bytes = new Uint8Array(raw.length);
                for (let i = 0; i < raw.length; i++) bytes[i] = raw.charCodeAt(i);
                return bytes;
            } };
            globalThis.TextDecoder = class { decode(bytes) {
                let raw = '';
                for (const b of bytes) raw += String.fromCharCode(b);
                return decodeURIComponent(escape(raw));
            } };
        """
    }
}
