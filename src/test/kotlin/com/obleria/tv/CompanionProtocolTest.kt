package com.obleria.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CompanionProtocolTest {
    private fun parse(raw: String) = CompanionProtocol.parse(raw.byteInputStream())
    private fun refusal(raw: String) = runCatching { parse(raw) }.exceptionOrNull()?.message

    @Test fun parsesAPostWithItsBody() {
        val request = parse("POST /v1/command HTTP/1.1\r\nContent-Length: 4\r\nAuthorization: Bearer t\r\n\r\n{}\r\n")
        assertEquals(CompanionRequest("POST", "/v1/command", mapOf("content-length" to "4", "authorization" to "Bearer t"), "{}\r\n"), request)
    }

    @Test fun refusesWhatTheServerMustNotRead() {
        assertEquals("Invalid line ending", refusal("GET /v1/info HTTP/1.1\n\r\n"))
        assertEquals("Headers too large", refusal("GET /v1/info HTTP/1.1\r\nX: ${"a".repeat(8200)}\r\n\r\n"))
        assertEquals("Invalid content length", refusal("POST /v1/command HTTP/1.1\r\nContent-Length: 4097\r\n\r\n"))
        assertEquals("Incomplete body", refusal("POST /v1/command HTTP/1.1\r\nContent-Length: 10\r\n\r\n{}"))
        assertEquals("Duplicate header", refusal("GET /v1/info HTTP/1.1\r\nHost: a\r\nhost: b\r\n\r\n"))
        assertEquals("Content length required", refusal("POST /v1/command HTTP/1.1\r\n\r\n"))
        assertEquals("Request type not accepted", refusal("GET /v1/info HTTP/1.1\r\nOrigin: http://site\r\n\r\n"))
        assertEquals("Request type not accepted", refusal("POST /v1/command HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n"))
        assertEquals("Path not supported", refusal("GET /v1/secrets HTTP/1.1\r\n\r\n"))
    }

    @Test fun onlyTheLiveSessionTokenIsAccepted() {
        assertTrue(CompanionProtocol.authenticated("Bearer abc", "abc"))
        assertFalse(CompanionProtocol.authenticated("Bearer abd", "abc"))
        assertFalse(CompanionProtocol.authenticated("Bearer ", ""))
        val authority = CompanionSessionAuthority()
        authority.activate("first")
        val first = authority.guard("first")
        assertTrue(first())
        authority.activate("second")
        assertFalse(first())
        val second = authority.guard("second")
        authority.revoke()
        assertFalse(second())
    }
}
