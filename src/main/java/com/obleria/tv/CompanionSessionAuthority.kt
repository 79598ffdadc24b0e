/*
 * Holds the single current session token and hands out checks tied to a specific token.
 */
package com.obleria.tv

/**
 * The token is volatile, so a revoke or activate on one thread is seen by guards evaluated on
 * server threads.
 */
class CompanionSessionAuthority {
    @Volatile private var token: String? = null
    fun activate(value: String) { require(value.isNotEmpty()); token = value }
    fun revoke() { token = null }
    /**
     * The returned check reads the token each time it is called. A guard created for one token
     * fails after revoke or after activation of a different token.
     */
    fun guard(expected: String): () -> Boolean = { expected.isNotEmpty() && token == expected }
}
