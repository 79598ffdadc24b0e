/*
 * Runs a TLS HTTP server on a fixed port that lets local-network clients read TV info, apps and a
 * report, and send allow-listed commands, all gated by a per-session bearer token. start() reuses
 * or creates a keystore EC key, binds the socket, makes a fresh token, activates it and starts an
 * accept thread that hands local-address clients to a small worker pool. Each worker parses one
 * request, checks the token, dispatches on method and path, writes one JSON reply and closes.
 * close() revokes the token and tears everything down; start() calls it first, so a restart
 * discards the previous session.
 */
package com.obleria.tv

import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.obleria.model.TvShortcut
import com.obleria.model.VideoPreset
import java.math.BigInteger
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.security.auth.x500.X500Principal
import org.json.JSONArray
import org.json.JSONObject

class CompanionServer(
    private val info: () -> JSONObject,
    private val apps: () -> JSONArray,
    private val report: () -> JSONObject,
    private val command: (String, String?, () -> Boolean) -> String,
    private val log: (String) -> Unit,
) : AutoCloseable {
    /**
     * Read by the accept thread and workers without the lock, so volatile makes a close() seen by
     * them promptly.
     */
    @Volatile private var running = false
    private var server: SSLServerSocket? = null
    private var workers: ThreadPoolExecutor? = null
    /**
     * Clients currently being served, so close() can cut off in-flight requests as well as the
     * listener.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    private val authorization = CompanionSessionAuthority()
    /**
     * Elapsed-realtime of the last accepted command, shared by all workers so throttling is
     * server-wide rather than per connection.
     */
    private val lastCommandMs = AtomicLong(0L)

    @Synchronized
    fun start(): CompanionPairing {
        // Closing first revokes any old token and frees the port before binding again, so two
        // starts never leave two listeners or two valid tokens.
        close()
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The key is made only once, so later sessions reuse it and the certificate fingerprint
        // stays the same until the alias is deleted.
        if (!ks.containsAlias(ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                // Validity runs from one day back (86,400,000 ms) to about ten years ahead (3,650
                // days, ignoring leap days), tolerating a slightly wrong clock.
                initialize(
                    KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
                    )
                        .setDigests(
                            KeyProperties.DIGEST_SHA256,
                            KeyProperties.DIGEST_SHA384,
                            KeyProperties.DIGEST_SHA512,
                        )
                        .setCertificateSubject(X500Principal("CN=ObleRia Local Companion"))
                        .setCertificateSerialNumber(BigInteger(120, SecureRandom()))
                        .setCertificateNotBefore(Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000))
                        .setCertificateNotAfter(Date(System.currentTimeMillis() + 10L * 365 * 24 * 60 * 60 * 1000))
                        .setUserAuthenticationRequired(false)
                        .build(),
                )
                generateKeyPair()
            }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .also { it.init(ks, null) }
        val context = SSLContext.getInstance("TLS").apply {
            init(keyManagers.keyManagers, null, SecureRandom())
        }
        // Backlog of 8 pending connections on the fixed port.
        val socket = context.serverSocketFactory
            .createServerSocket(PORT, 8) as SSLServerSocket
        // Only TLS 1.2 and 1.3 stay enabled; if the platform supports neither, the enabled list is
        // empty and no handshake can succeed.
        socket.enabledProtocols = socket.supportedProtocols.filter {
            it == "TLSv1.2" || it == "TLSv1.3"
        }.toTypedArray()
        socket.needClientAuth = false
        server = socket
        // 24 random bytes become 48 hex characters; masking with 0xff turns a negative byte such
        // as -1 into "ff" instead of a sign-extended value.
        val token = ByteArray(24).also(SecureRandom()::nextBytes)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        authorization.activate(token)
        // Two core and four maximum threads with a queue of four; once four run and four wait,
        // execute throws and the catch below closes that client.
        val executor = ThreadPoolExecutor(
            2,
            4,
            20,
            TimeUnit.SECONDS,
            ArrayBlockingQueue(4),
        )
        workers = executor
        running = true
        Thread({
            // close() clears running and closes the socket, making accept throw; the catch then
            // breaks, logging only when the stop was not requested.
            while (running && !socket.isClosed) {
                try {
                    val client = socket.accept() as SSLSocket
                    val address = client.inetAddress
                    // Non-local peers are dropped before any TLS handshake or request parsing.
                    if (!localAddress(address)) {
                        client.close()
                        continue
                    }
                    // Four-second read timeout bounds how long a slow client can hold one of the
                    // few workers during handshake and parsing.
                    client.soTimeout = 4_000
                    sockets += client
                    try {
                        // The token is passed as captured at start, so each worker checks against
                        // the session that accepted it.
                        executor.execute { handle(client, token) }
                    } catch (_: Exception) {
                        sockets.remove(client)
                        client.close()
                    }
                } catch (_: Exception) {
                    if (running) log("Companion listener stopped. Re-enable pairing.")
                    break
                }
            }
        }, "obleria-companion-accept").start()
        // SHA-256 of the DER certificate in lowercase hex, returned in the pairing alongside the
        // URLs.
        val fp = MessageDigest.getInstance("SHA-256")
            .digest(ks.getCertificate(ALIAS).encoded)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // One URL per local, non-loopback address on up interfaces; 16-byte addresses are IPv6 and
        // need brackets before the port.
        val urls = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }.flatMap { it.inetAddresses.toList() }
            .filter { localAddress(it) && !it.isLoopbackAddress }
            .map { address ->
                if (address.address.size == 16) "https://[${address.hostAddress}]:$PORT"
                else "https://${address.hostAddress}:$PORT"
            }
        log("Secure companion enabled on port $PORT; session ends when this screen leaves the foreground.")
        return CompanionPairing(urls, fp, token)
    }

    private fun handle(socket: SSLSocket, expectedToken: String) {
        val active = authorization.guard(expectedToken)
        // alive() needs both the server running and the guard check for this token to pass; it is
        // checked before dispatch and passed to the command callback to poll.
        fun alive() = running && active()
        try {
            socket.use {
                // Handshaking explicitly makes TLS failures land in the outer catch before any
                // request bytes are read.
                socket.startHandshake()
                val request = try {
                    // A parse failure gets a 400 and returns; the finally block still untracks and
                    // closes the socket.
                    CompanionProtocol.parse(socket.getInputStream())
                } catch (_: Exception) {
                    reply(socket, 400, JSONObject().put("ok", false)
                        .put("error", "Malformed or oversized request"))
                    return
                }
                if (!alive() || !CompanionProtocol.authenticated(
                        request.headers["authorization"],
                        expectedToken,
                    )
                ) {
                    reply(socket, 403, JSONObject().put("ok", false)
                        .put("error", "Session token required; re-enable pairing on TV"))
                    return
                }
                when {
                    request.method == "GET" && request.path == "/v1/info" ->
                        reply(socket, 200, info()
                            .put("protocolVersion", 1)
                            .put("commands", JSONArray(COMMANDS))
                            .put("serverScope", "foreground session only"))
                    request.method == "GET" && request.path == "/v1/apps" ->
                        reply(socket, 200, JSONObject().put("apps", apps()))
                    request.method == "GET" && request.path == "/v1/report" ->
                        reply(socket, 200, report())
                    request.method == "POST" && request.path == "/v1/command" -> {
                        val body = runCatching { JSONObject(request.body) }.getOrNull()
                        val cmd = body?.optString("command")
                        // optString yields an empty string for a missing key, which is not in
                        // COMMANDS, so a body without "command" is rejected too.
                        if (cmd == null || cmd !in COMMANDS) {
                            reply(socket, 400, JSONObject().put("ok", false)
                                .put("error", "Unsupported command"))
                        } else try {
                            val now = SystemClock.elapsedRealtime()
                            val previous = lastCommandMs.get()
                            // With previous 1000 and now 1050 the 50 ms gap is under 80 and is
                            // refused; if two workers race, the loser's compareAndSet fails and it
                            // is refused as well.
                            if (now - previous < 80L || !lastCommandMs.compareAndSet(previous, now)) {
                                // error() throws IllegalStateException, caught below and sent as a
                                // 503 carrying this message.
                                error("Please slow down command requests.")
                            }
                            reply(socket, 200, JSONObject()
                                .put("ok", true)
                                .put("result", command(
                                    cmd,
                                    body?.optString("packageName")?.takeIf { it.isNotEmpty() },
                                    ::alive,
                                )))
                        } catch (e: Exception) {
                            reply(socket, 503, JSONObject().put("ok", false)
                                .put("error", e.message ?: "Command unavailable"))
                        }
                    }
                    else -> reply(socket, 400, JSONObject().put("ok", false)
                        .put("error", "Method/path mismatch"))
                }
            }
        } catch (_: Exception) {
            // A failed connection ends only this request.
        } finally {
            // Runs on every path, including early returns and handshake failures, so the tracked
            // set never keeps a finished socket.
            sockets.remove(socket)
            runCatching { socket.close() }
        }
    }

    private fun reply(socket: Socket, status: Int, body: JSONObject) {
        val text = body.toString()
        // Content-Length below counts these UTF-8 bytes, not characters, so non-ASCII error text
        // still frames correctly.
        val payload = text.toByteArray()
        // Any status not listed falls back to "Bad Request", which matches the only other status
        // used here, 400.
        val title = when (status) {
            200 -> "OK"
            403 -> "Forbidden"
            503 -> "Service Unavailable"
            else -> "Bad Request"
        }
        socket.getOutputStream().apply {
            write(
                (
                    "HTTP/1.1 $status $title\r\nContent-Type: application/json\r\n" +
                        "Content-Length: ${payload.size}\r\nConnection: close\r\n" +
                        "Cache-Control: no-store\r\n\r\n"
                    ).toByteArray(Charsets.US_ASCII),
            )
            write(payload)
            flush()
        }
    }

    // Private, link-local, loopback or IPv6 unique-local (fc00::/7) addresses only.
    private fun localAddress(address: InetAddress): Boolean =
        address.isSiteLocalAddress || address.isLinkLocalAddress || address.isLoopbackAddress ||
            (address.address.size == 16 && (address.address[0].toInt() and 0xfe) == 0xfc)

    @Synchronized
    override fun close() {
        // Cleared before closing the socket so the accept loop sees a requested stop and does not
        // log a failure.
        running = false
        authorization.revoke()
        runCatching { server?.close() }
        server = null
        sockets.forEach { runCatching { it.close() } }
        sockets.clear()
        // shutdownNow interrupts running workers and drops queued tasks, whose sockets were
        // already closed just above.
        workers?.shutdownNow()
        workers = null
    }

    companion object {
        const val PORT = 8447
        private const val ALIAS = "obleria_companion_tls_v1"
        /**
         * The allow-list for /v1/command, also published by /v1/info.
         */
        val COMMANDS: List<String> = listOf("VOLUME_UP", "VOLUME_DOWN", "MUTE", "LAUNCH_APP") +
            TvShortcut.entries.map { it.command } + VideoPreset.entries.map { it.command }
    }
}
