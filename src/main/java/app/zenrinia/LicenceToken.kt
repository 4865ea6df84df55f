/*
 * Checks a licence token of the form payload.signature: both parts are Base64Url-decoded, the
 * signature is verified as Ed25519 over the raw payload bytes with a 32-byte key, and only then is
 * the payload read as JSON claims. Any failure yields null.
 */
package app.zenrinia

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object LicenceToken {
 fun verify(token: String, publicKey: ByteArray): TokenClaims? {
  val parts = token.trim().split('.')
  if (parts.size != 2 || publicKey.size != 32) return null
  val payload = Base64Url.decode(parts[0]) ?: return null
  val signature = Base64Url.decode(parts[1]) ?: return null
  if (signature.size != 64 || !verifyEd25519(publicKey, payload, signature)) return null
  return claims(payload)
 }

 fun verifyEd25519(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean =
  try {
   val verifier = Ed25519Signer()
   // false puts the signer in verify mode, and offset 0 reads the key from the array's start.
   verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
   verifier.update(message, 0, message.size)
   verifier.verifySignature(signature)
  } catch (e: Exception) {
   false
  }

 private fun claims(payload: ByteArray): TokenClaims? {
  val fields = JsonFields.readObject(payload.toString(Charsets.UTF_8)) ?: return null
  val deviceId = fields["device_id"] ?: return null
  val status = fields["status"] ?: return null
  if (deviceId.isBlank() || status.isBlank()) return null
  val issuedAt = Iso8601.parse(fields["issued_at"]) ?: return null
  val expiresAt = Iso8601.parse(fields["expires_at"]) ?: return null
  // A zero or negative validity window is rejected, while trial_ends_at below stays optional.
  if (expiresAt <= issuedAt) return null
  val trialEndsAt = Iso8601.parse(fields["trial_ends_at"])
  return TokenClaims(deviceId, status, trialEndsAt, issuedAt, expiresAt)
 }
}
