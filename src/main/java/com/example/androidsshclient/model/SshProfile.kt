/*
 * Immutable value holding a connection's name, host, port, username and password.
 */
package com.example.androidsshclient.model

data class SshProfile(
    val name: String,
    val host: String,
    val port: Int,
    val username: String,
    val password: String
)
