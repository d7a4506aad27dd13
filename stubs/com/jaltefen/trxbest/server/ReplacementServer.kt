// Replacement for the outside servers that cannot be had here (the platform API so far): a small
// HTTP server on this machine that answers the calls the app makes from the requests and its own
// state. App auth: challenges, registration of a device key, sessions signed with that key;
// version info and the app config (analytics switch) from the state file; analytics events kept
// as received.
package com.jaltefen.trxbest.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ReplacementServer(private val state: JSONObject = JSONObject()) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val random = SecureRandom()
    private val challenges = mutableSetOf<String>()
    /** Registered device keys by install id, and the install of each session token. */
    val installs = mutableMapOf<String, ByteArray>()
    val sessions = mutableMapOf<String, String>()

    /** Every analytics event received, in order. */
    val events = mutableListOf<JSONObject>()

    /** The platform API's base URL on this server. */
    val platformUrl: String get() = "http://127.0.0.1:${server.address.port}/api/v2/"

    init {
        server.createContext("/") { exchange -> synchronized(this) { answer(exchange) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.replace(Regex("/+"), "/").removePrefix("/api/v2/")
        val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        var code = ""
        val (status, reply) = try {
            200 to when (exchange.requestMethod + " " + path) {
                "POST app/challenge" -> JSONObject().put("challenge", token().also { challenges += it })
                "POST app/register" -> register(body)
                "POST app/session" -> session(body)
                "GET app/config" -> authorized(exchange) {
                    code = "ok"
                    state.optJSONObject("config") ?: JSONObject().put("network", "mainnet").put("keys", JSONArray())
                        .put("analytics", JSONObject().put("enabled", true))
                }
                "GET app/version" -> state.optJSONObject("version") ?: JSONObject().put("min_build", 0).put("latest_build", 0)
                "POST app/events" -> authorized(exchange) {
                    val received = body.getJSONArray("events")
                    repeat(received.length()) { events += received.getJSONObject(it) }
                    JSONObject().put("accepted", received.length())
                }
                else -> throw Refusal(404, "not_found")
            }
        } catch (refusal: Refusal) {
            code = refusal.code
            refusal.status to null
        }
        val envelope = JSONObject().put("code", code).put("msg", "").put("data", reply)
        val bytes = envelope.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** A device key is registered for a challenge this server gave, when its chain starts with that key. */
    private fun register(body: JSONObject): JSONObject {
        if (!challenges.remove(body.optString("challenge"))) throw Refusal(400, "challenge_invalid")
        // The state may say that this server accepts no device's attestation: {"auth": {"refuse": true}}.
        if (state.optJSONObject("auth")?.optBoolean("refuse") == true) throw Refusal(403, "attestation_failed")
        val key = Base64.getDecoder().decode(body.optString("public_key"))
        val chain = body.optJSONArray("cert_chain") ?: JSONArray()
        if (chain.length() < 2 || !Base64.getDecoder().decode(chain.getString(0)).contentEquals(key)) throw Refusal(403, "attestation_failed")
        val installId = UUID.randomUUID().toString()
        installs[installId] = key
        return JSONObject().put("install_id", installId).put("trust_level", "attested")
    }

    /** A session for an install whose key signed a challenge this server gave. */
    private fun session(body: JSONObject): JSONObject {
        val challenge = body.optString("challenge")
        if (!challenges.remove(challenge)) throw Refusal(400, "challenge_invalid")
        val key = installs[body.optString("install_id")] ?: throw Refusal(401, "install_unknown")
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(key)))
            update(challenge.toByteArray())
        }
        if (!runCatching { verifier.verify(Base64.getDecoder().decode(body.optString("signature"))) }.getOrDefault(false)) {
            throw Refusal(401, "signature_invalid")
        }
        val token = token().also { sessions[it] = body.optString("install_id") }
        return JSONObject().put("access_token", token).put("expires_in", 3600).put("trust_level", "attested")
    }

    private fun authorized(exchange: HttpExchange, reply: () -> JSONObject): JSONObject {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (token !in sessions) throw Refusal(401, "session_expired")
        return reply()
    }

    private fun token() = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private class Refusal(val status: Int, val code: String) : Exception(code)

    override fun close() = server.stop(0)

    companion object {
        /** A server whose state (for instance {"version": {"min_build": 30, "latest_build": 31}}) comes from [file]. */
        fun from(file: File?) = ReplacementServer(file?.takeIf { it.isFile }?.readText()?.let(::JSONObject) ?: JSONObject())
    }
}
