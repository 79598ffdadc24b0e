/*
 * Carries a parsed request: method, path, lowercased headers and body text.
 */
package com.obleria.tv

data class CompanionRequest(val method: String, val path: String, val headers: Map<String, String>, val body: String)
