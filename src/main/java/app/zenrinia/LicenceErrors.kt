/*
 * Classifies licence server replies and turns their error words into English sentences. The three
 * predicates look at a LicenceServerBody's status, error and HTTP code. message maps an error word
 * to a sentence and does not depend on the predicates.
 */
package app.zenrinia

/**
 * Reads the licence server's refusals. Pure: no Context, so the messages are English
 * sentences, like the repository's own.
 */
object LicenceErrors {

    /** Blocked, whether the reply says so in its status or its error, with or without a token. */
    fun isBlocked(body: LicenceServerBody): Boolean =
        body.status == "blocked" || body.error == "blocked"

    /** A revoked licence, named in the status or the error. */
    fun isRevoked(body: LicenceServerBody): Boolean =
        body.status == "revoked" || body.error == "revoked"

    /** The server does not know this device: "unknown_device", or a 404 that is no usable reply. */
    fun isUnknownDevice(body: LicenceServerBody): Boolean =
        !body.usable() && (body.error == "unknown_device" || body.httpCode == 404)

    /**
     * A sentence for the person: the known reason words get their own text, any other error
     * (such as the raw body of a reply that is not JSON) is passed through, and no error at all
     * names the HTTP code.
     */
    fun message(httpCode: Int, error: String?): String = when (error?.trim()) {
        // The error is trimmed before matching, so " blocked " gives the blocked sentence. An
        // unknown word, however, is returned untrimmed, exactly as it was given.
        null, "" -> "The licence server answered with HTTP $httpCode."
        "blocked" -> "This device has been blocked."
        "revoked" -> "This licence has been revoked."
        "expired" -> "This licence has expired."
        "already_licensed" -> "This device already holds a licence."
        "unknown_device" -> "The licence server does not know this device."
        else -> error
    }
}
