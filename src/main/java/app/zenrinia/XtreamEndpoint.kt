/*
 * Holds a server base URL plus an optional username and password.
 */
package app.zenrinia

data class XtreamEndpoint(val server: String, val username: String?, val password: String?)
