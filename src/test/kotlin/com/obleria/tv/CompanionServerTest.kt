package com.obleria.tv

import com.obleria.tv.host.Screen
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CompanionServerTest : AppTest() {
    private lateinit var pairing: CompanionPairing
    private val client = Executors.newCachedThreadPool()

    @Before fun enable() {
        click("Secure pairing")
        click("Enable secure session")
        waitFor("pairing") { activity.pairing != null }
        pairing = activity.pairing!!
    }

    /** Sends [request] over TLS to 127.0.0.1, trusting only the certificate whose fingerprint the TV shows. */
    private fun send(request: String): Future<Pair<Int, JSONObject>> = client.submit<Pair<Int, JSONObject>> {
        val pinned = object : X509TrustManager {
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                val seen = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded).joinToString("") { "%02x".format(it.toInt() and 0xff) }
                if (seen != pairing.fingerprint) throw CertificateException("not the pinned certificate")
            }
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException()
            override fun getAcceptedIssuers() = emptyArray<X509Certificate>()
        }
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pinned), null) }
        tls.socketFactory.createSocket("127.0.0.1", CompanionServer.PORT).use { socket ->
            socket.getOutputStream().apply { write(request.toByteArray()); flush() }
            val reply = socket.getInputStream().readBytes().decodeToString()
            reply.substringAfter(' ').take(3).toInt() to JSONObject(reply.substringAfter("\r\n\r\n"))
        }
    }

    private fun Future<Pair<Int, JSONObject>>.reply(): Pair<Int, JSONObject> {
        waitFor("the reply", system = false) { isDone }
        return get()
    }

    private fun get(path: String, token: String = pairing.token) = send("GET $path HTTP/1.1\r\nAuthorization: Bearer $token\r\n\r\n").reply()

    private fun command(body: String) =
        send("POST /v1/command HTTP/1.1\r\nAuthorization: Bearer ${pairing.token}\r\nContent-Length: ${body.length}\r\n\r\n$body")

    @Test fun sessionShowsWhatThePhoneNeedsAndClosingRevokesTheToken() {
        assertTrue(shows(pairing.fingerprint) && shows(pairing.token) && shows("Endpoints:"))
        assertEquals(200, get("/v1/info").first)
        click("Close session")
        portCloses()
        val old = pairing.token
        enable()
        assertNotEquals(old, pairing.token)
        assertEquals(403, get("/v1/info", old).first)
        assertEquals(200, get("/v1/info").first)
    }

    @Test fun infoAppsAndReportAnswerTheSessionToken() {
        val info = get("/v1/info").second
        assertEquals(1, info.getInt("protocolVersion"))
        assertEquals("fallback", info.getJSONObject("settings").getString("BLUETOOTH_SETTINGS"))
        assertTrue("LAUNCH_APP" in info.getJSONArray("commands").toString() && info.getJSONObject("video").has("presets"))
        assertEquals("Built-in speaker", info.getJSONArray("outputs").getJSONObject(0).getString("type"))
        val apps = get("/v1/apps").second.getJSONArray("apps")
        assertTrue((0 until apps.length()).any { apps.getJSONObject(it).getString("packageName") == "com.obleria.demo.player" })
        val report = get("/v1/report").second
        assertEquals(1, report.getInt("reportVersion"))
        assertEquals(403, get("/v1/report", "").first)
    }

    @Test fun commandsRunAsFromTheTvAndBadRequestsAreRefused() {
        assertEquals("Media volume request sent; Android reports 8/15.", command("""{"command":"VOLUME_UP"}""").reply().second.getString("result"))
        Screen.advance(100)
        assertEquals("Media volume request sent; Android reports 0/15.", command("""{"command":"MUTE"}""").reply().second.getString("result"))
        Screen.advance(100)
        val refused = command("""{"command":"LAUNCH_APP","packageName":"com.example.other"}""").reply()
        assertEquals(503 to "App is not available as an exported TV launcher activity.", refused.first to refused.second.getString("error"))
        assertEquals(400, command("""{"command":"FORMAT_DISK"}""").reply().first)
        assertEquals(400, send("GET /v1/info HTTP/1.0\r\n\r\n").reply().first)
        Screen.advance(100)
        // The looper stands still until one answers, so no time passes between the two: one is throttled.
        val both = listOf(command("""{"command":"VOLUME_DOWN"}"""), command("""{"command":"VOLUME_DOWN"}"""))
        repeat(2_000) { if (both.none { it.isDone }) Thread.sleep(5) }
        assertEquals(503, both.single { it.isDone }.get().first)
        assertEquals(setOf(200, 503), both.map { it.reply().first }.toSet())
        Screen.advance(100)
        assertTrue(command("""{"command":"VIDEO_VIVID_PREVIEW"}""").reply().second.getString("result").endsWith("No HDR output or other apps were changed."))
        Screen.advance(100)
        assertEquals(200, command("""{"command":"LAUNCH_APP","packageName":"com.obleria.demo.player"}""").reply().first)
        Screen.advance(300)
        assertEquals("com.obleria.demo.player", shadowOf(activity).nextStartedActivity.component?.packageName)
    }
}
