// Replacement for the outside servers that cannot be had here (the platform API so far): a small
// HTTP server on this machine that answers the calls the app makes from the requests and its own
// state. App auth: challenges, registration of a device key, sessions signed with that key;
// version info and the app config (analytics switch) from the state file; analytics events kept
// as received. Each answer's Date header is this machine's time, shifted by the state's
// {"clock": {"offset_s": 600}} where it gives one. It runs on okhttp's mockwebserver3, whose
// answers carry the Date header that is written (the JDK's HttpServer overwrites it), over HTTPS
// (the app reads the Date header of HTTPS answers alone), with one certificate for 127.0.0.1 a
// JVM that the JVM's trust store takes in.
package com.jaltefen.trxbest.server

import java.io.File
import java.net.InetAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class ReplacementServer(private val state: JSONObject = JSONObject()) : AutoCloseable {
    private val server = MockWebServer()
    private val random = SecureRandom()
    private val challenges = mutableSetOf<String>()
    /** Registered device keys by install id, and the install of each session token. */
    val installs = mutableMapOf<String, ByteArray>()
    val sessions = mutableMapOf<String, String>()

    /** Every analytics event received, in order. */
    val events = mutableListOf<JSONObject>()

    /** The platform API's base URL on this server. */
    val platformUrl: String get() = "https://127.0.0.1:${server.port}/api/v2/"

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@ReplacementServer) { answer(request) }
        }
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    private fun answer(exchange: RecordedRequest): MockResponse {
        val path = exchange.url.encodedPath.replace(Regex("/+"), "/").removePrefix("/api/v2/")
        val body = exchange.body?.utf8().orEmpty().ifBlank { "{}" }.let(::JSONObject)
        var code = ""
        val (status, reply) = try {
            200 to when (exchange.method + " " + path) {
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
        val offset = state.optJSONObject("clock")?.optLong("offset_s") ?: 0
        val date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(offset))
        return MockResponse.Builder().code(status).addHeader("Content-Type", "application/json").addHeader("Date", date)
            .body(envelope.toString()).build()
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

    private fun authorized(exchange: RecordedRequest, reply: () -> JSONObject): JSONObject {
        val token = exchange.headers["Authorization"].orEmpty().removePrefix("Bearer ")
        if (token !in sessions) throw Refusal(401, "session_expired")
        return reply()
    }

    private fun token() = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private class Refusal(val status: Int, val code: String) : Exception(code)

    override fun close() = server.close()

    companion object {
        private const val PEM = "trxbest.replacement.certificate"

        /**
         * Made once a JVM and kept in a system property, since the app's HTTP clients keep the trust
         * they were built with; the trust store that the JVM reads from then on holds it.
         */
        private val certificate: HeldCertificate by lazy {
            System.getProperty(PEM)?.let(HeldCertificate::decode)
                ?: HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build().also { held ->
                    val store = KeyStore.getInstance("PKCS12").apply {
                        load(null, null)
                        setCertificateEntry("replacement-server", held.certificate)
                    }
                    val file = File.createTempFile("replacement-server", ".p12").apply { deleteOnExit() }
                    file.outputStream().use { store.store(it, "changeit".toCharArray()) }
                    System.setProperty("javax.net.ssl.trustStore", file.path)
                    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
                    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
                    System.setProperty(PEM, held.certificatePem() + held.privateKeyPkcs8Pem())
                }
        }

        /** A server whose state (for instance {"version": {"min_build": 30, "latest_build": 31}}) comes from [file]. */
        fun from(file: File?) = ReplacementServer(file?.takeIf { it.isFile }?.readText()?.let(::JSONObject) ?: JSONObject())
    }
}
