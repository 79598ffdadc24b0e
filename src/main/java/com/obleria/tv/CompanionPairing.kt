/*
 * Holds what a phone needs to reach and authenticate against the TV.
 */
package com.obleria.tv

data class CompanionPairing(val endpoints: List<String>, val fingerprint: String, val token: String)
