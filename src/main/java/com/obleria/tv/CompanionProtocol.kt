/*
 * Parses one HTTP/1.1 request from a raw stream under strict limits and checks the bearer token.
 * parse reads the request line and headers byte by byte through a local line reader that shares
 * one byte counter and one deadline, then reads a body whose size comes from Content-Length. Every
 * rejection is an IllegalArgumentException with a short reason.
 */
package com.obleria.tv

import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale

object CompanionProtocol {
    /**
     * Accepts only GET or POST on four fixed paths. The 8192-byte limit covers the request line
     * plus all headers and is counted before the body. The five-second deadline is checked before
     * each read, not during a read.
     */
    fun parse(input: InputStream): CompanionRequest {
        var consumed = 0
        val deadline = System.nanoTime() + 5_000_000_000L
        fun checkDeadline() { if (System.nanoTime() >= deadline) throw IllegalArgumentException("Request deadline exceeded") }
        // A line must end in CR LF. A bare LF is rejected, and the CR is stripped from the
        // returned text. Only printable ASCII from 32 to 126 and CR are allowed, so tabs and
        // non-ASCII bytes fail.
        fun line(): String {
            val builder = StringBuilder()
            while (true) {
                checkDeadline()
                val next = input.read()
                if (next < 0) throw IllegalArgumentException("Incomplete request")
                consumed++
                if (consumed > 8192) throw IllegalArgumentException("Headers too large")
                if (next == '\n'.code) {
                    if (!builder.endsWith("\r")) throw IllegalArgumentException("Invalid line ending")
                    return builder.dropLast(1).toString()
                }
                if (next !in 32..126 && next != '\r'.code) throw IllegalArgumentException("Invalid header character")
                builder.append(next.toChar())
            }
        }
        // Splitting on single spaces means extra spaces create empty parts, which fail the
        // size-of-three check.
        val request = line().split(' ')
        if (request.size != 3 || request[2] != "HTTP/1.1") throw IllegalArgumentException("Expected HTTP/1.1")
        if (request[0] !in listOf("GET", "POST")) throw IllegalArgumentException("Method not supported")
        if (request[1] !in listOf("/v1/info", "/v1/apps", "/v1/report", "/v1/command")) throw IllegalArgumentException("Path not supported")
        // Header names are stored lowercased, so a repeated name in different case still counts as
        // a duplicate.
        val headers = mutableMapOf<String, String>()
        while (true) {
            val current = line()
            if (current.isEmpty()) break
            // This check runs before adding, so at most 32 headers are accepted and a 33rd is
            // rejected.
            if (headers.size >= 32) throw IllegalArgumentException("Too many headers")
            val separator = current.indexOf(':')
            if (separator <= 0) throw IllegalArgumentException("Invalid header")
            val name = current.substring(0, separator).lowercase(Locale.ROOT)
            // A name must be non-empty and use only letters, digits and hyphens. The value keeps
            // internal spaces but is trimmed at both ends.
            if (name.any { !it.isLetterOrDigit() && it != '-' }) throw IllegalArgumentException("Invalid header name")
            if (headers.put(name, current.substring(separator + 1).trim()) != null) throw IllegalArgumentException("Duplicate header")
        }
        if (headers.containsKey("transfer-encoding") || headers.containsKey("origin")) throw IllegalArgumentException("Request type not accepted")
        // A missing header means a length of 0. A header that is present but not a number maps to
        // -1, so the range check below rejects it. For example "abc" gives -1 and fails, and
        // "4096" passes.
        val length = headers["content-length"]?.toIntOrNull() ?: if (headers.containsKey("content-length")) -1 else 0
        if (length !in 0..4096) throw IllegalArgumentException("Invalid content length")
        // A POST must declare its length, even when that length is 0. A GET may omit it.
        if (request[0] == "POST" && !headers.containsKey("content-length")) throw IllegalArgumentException("Content length required")
        val buffer = ByteArray(length)
        var read = 0
        // read may return fewer bytes than asked for, so the loop continues until the full length
        // arrives. A return of 0 or end of stream ends the request as incomplete.
        while (read < length) {
            checkDeadline()
            val count = input.read(buffer, read, length - read)
            if (count <= 0) throw IllegalArgumentException("Incomplete body")
            read += count
        }
        // The body bytes are decoded with the platform default charset.
        return CompanionRequest(request[0], request[1], headers, String(buffer))
    }

    /**
     * The header must equal "Bearer " plus the token exactly. MessageDigest.isEqual does not stop
     * at the first differing byte, and an empty token never authenticates, even with a matching
     * header.
     */
    fun authenticated(header: String?, token: String): Boolean = token.isNotEmpty() && MessageDigest.isEqual((header ?: "").toByteArray(), "Bearer $token".toByteArray())
}
