package app.zenrinia

import android.content.Context
import android.os.Build
import android.provider.Settings

import java.net.URLEncoder

/**
 * Entry point for licensing: talks to the server, verifies tokens, registers
 * the trial and decides which licence state applies.
 *
 * Pure logic lives in [LicenceMachine]; this class wires the network and the
 * Android-only facts (device id, clock, storage) to it.
 */
class LicenceRepository(
 context: Context,
 private val prefs: Prefs = Prefs(context)
) {
 private val appContext = context.applicationContext
 private val client = LicenceClient(
  "https://portal.example/api/v1/",
  prefs.userAgent,
  deviceReport()
 )

 /** This device's licensing id, derived from the Android ID by [Prefs]. */
 fun deviceId(): String = prefs.deviceId(androidId())

 /** Purchase URL carrying this device's id. */
 fun buyUrl(): String {
  // The id is URL-encoded so characters such as '+', '/' or '=' cannot break the query string.
  val device = URLEncoder.encode(deviceId(), Charsets.UTF_8.name())
  val base = "https://portal.example/app/buy/"
  // A base URL that already has a query gets '&'; this base has none, so the result is
  // ".../app/buy/?device=<id>".
  val glue = if (base.contains("?")) "&" else "?"
  return "$base${glue}device=$device"
 }

 /** The decision from what THIS device already has -- never blocks on the network. */
 fun current(): LicenceDecision = decide(server = null, reachable = false)

 /** Whether the once-a-day re-check is due. */
 fun due(nowMs: Long = System.currentTimeMillis()): Boolean =
  nowMs - prefs.getLastLicenceCheckMs() >= 86_400_000L

 /**
  * Make sure this device holds a live app-wide trial, then re-read its status
  * and return the resulting decision. Always network-sourced.
  */
 fun refresh(): LicenceRefresh = talk(activatedKey = null, clearKey = false) { statusAfterTrial() }

 /** Activate a key and return the resulting decision. */
 fun activate(rawKey: String): LicenceRefresh {
  val key = LicenceKeyFormat.normalise(rawKey)
   ?: return LicenceRefresh(current(), "Enter a key like FLYP-XXXX-XXXX-XXXX")
  return talk(activatedKey = key, clearKey = false) { client.activate(deviceId(), key) }
 }

 /** Free this device's seat. */
 fun deactivate(): LicenceRefresh {
  val key = prefs.getLicenceKey()
  if (key.isNullOrBlank()) {
   return LicenceRefresh(current(), "This device has no licence key.")
  }
  return talk(activatedKey = null, clearKey = true) { client.deactivate(deviceId(), key) }
 }

 /**
  * Apply one server response and end on the decision for this device. A refusal
  * of the last kind (revoked / expired) clears the token and holds the device
  * to the paywall.
  */
 private fun talk(
  activatedKey: String?,
  clearKey: Boolean,
  call: () -> LicenceServerBody
 ): LicenceRefresh {
  // Trial registration runs before every call, and its failure never stops the call that follows.
  ensureTrialRegistered()
  return try {
   val body = call()
   when {
    // Blocked is checked before usability because a blocked reply need not carry a token. The
    // paywall flag is cleared so only the blocked state applies.
    LicenceErrors.isBlocked(body) -> {
     prefs.setDeviceBlocked(true)
     prefs.setPaywallRequired(false)
     prefs.setLicenceToken(null)
     LicenceRefresh(LicenceMachine.blocked(), LicenceErrors.message(body.httpCode, "blocked"))
    }

    // An expired reply counts as final only when it is not usable. A usable expired reply goes
    // through accept, which verifies the signed token first.
    LicenceErrors.isRevoked(body) || (body.status == "expired" && !body.usable()) -> {
     prefs.setDeviceBlocked(false)
     prefs.setPaywallRequired(true)
     prefs.setLicenceToken(null)
     LicenceRefresh(
      LicenceMachine.locked(),
      LicenceErrors.message(body.httpCode, if (LicenceErrors.isRevoked(body)) "revoked" else body.error)
     )
    }

    // If a fresh status read yields a verifiable decision for this device,
    // settle on it; otherwise fall back to the local decision.
    body.httpCode == 409 && body.error == "already_licensed" -> {
     // Any failure of the status re-read yields null, which falls back to the local decision.
     val recoveredBody = try {
      statusAfterTrial()
     } catch (e: Exception) {
      null
     }
     val recovered = recoveredBody?.let { accept(it, activatedKey, clearKey) }
     if (recovered != null) LicenceRefresh(recovered, LicenceErrors.message(body.httpCode, body.error))
     else LicenceRefresh(decide(null, false), LicenceErrors.message(body.httpCode, body.error))
    }

    // An unusable reply leaves every stored flag and token as it was.
    !body.usable() -> LicenceRefresh(decide(null, false), LicenceErrors.message(body.httpCode, body.error))

    else -> accept(body, activatedKey, clearKey)
     ?.let { LicenceRefresh(it, null) }
     ?: LicenceRefresh(decide(null, false), "The licence token could not be verified.")
   }
  } catch (t: Exception) {
   // Any exception falls back to the local decision, with the exception message (possibly null) as
   // the text.
   LicenceRefresh(decide(null, false), t.message)
  }
 }

 /**
  * Verify a usable response's signed token against the compiled-in key and act
  * on what the server decided. Returns null when no signed decision can be
  * established (unverifiable token or a malformed response): the caller then
  * renders the local/offline decision instead of acting on it.
  */
 private fun accept(
  body: LicenceServerBody,
  activatedKey: String?,
  clearKey: Boolean
 ): LicenceDecision? {
  // Status may only be acted on from a usable response. This also guarantees
  // body.signedToken is non-null and non-blank below.
  if (!body.usable()) return null
  // The !! cannot throw because usable() requires a non-blank token.
  val claims = LicenceToken.verify(body.signedToken!!, LicencePublicKey.bytes())
  // A token signed for another device is rejected before any state is written.
  if (claims == null || claims.deviceId != deviceId()) return null
  // The check time is stored only after verification, so due() stays true after failed or
  // unverifiable replies.
  prefs.setLastLicenceCheckMs(System.currentTimeMillis())
  prefs.setTrialRegistered(true)
  return when {
   // Either the signed claims or the body can report blocked, and blocked wins over expired.
   claims.status == "blocked" || body.status == "blocked" -> {
    prefs.setDeviceBlocked(true)
    prefs.setPaywallRequired(false)
    prefs.setLicenceToken(null)
    LicenceMachine.blocked()
   }

   claims.status == "expired" || body.status == "expired" -> {
    prefs.setDeviceBlocked(false)
    prefs.setPaywallRequired(true)
    prefs.setLicenceToken(null)
    LicenceMachine.locked()
   }

   else -> {
    prefs.setDeviceBlocked(false)
    prefs.setPaywallRequired(false)
    prefs.setLicenceToken(body.signedToken)
    // When clearing the key, the key is removed even if the server returns one.
    if (clearKey) {
     prefs.setLicenceKey(null)
    } else if (!body.licenceKey.isNullOrBlank()) {
     // Prefer the key as the server returns it.
     prefs.setLicenceKey(body.licenceKey)
    } else if (activatedKey != null) {
     prefs.setLicenceKey(activatedKey)
    }
    decide(claims, true)
   }
  }
 }

 /** Re-read server status, first creating/recovering the device's app-wide trial. */
 private fun statusAfterTrial(): LicenceServerBody {
  var response = client.status(deviceId())
  // Blocked takes precedence over unknown device, so a blocked device never registers a trial
  // here.
  if (!LicenceErrors.isBlocked(response) && LicenceErrors.isUnknownDevice(response)) {
   // The server does not know this device: reset the local flag, register
   // the trial, then re-read the status.
   prefs.setTrialRegistered(false)
   response = client.trial(deviceId())
   if (!LicenceErrors.isBlocked(response) &&
    response.status != "expired" &&
    !LicenceErrors.isRevoked(response)
   ) {
    // A non-2xx trial reply leaves the flag false, yet the status is still re-read.
    if (response.httpCode in 200..299) prefs.setTrialRegistered(true)
    response = client.status(deviceId())
   }
  }
  // If the trial reply was blocked, expired or revoked, that reply is returned instead of a fresh
  // status.
  return response
 }

 /** Best-effort trial registration. */
 private fun ensureTrialRegistered() {
  // Once registered, no trial request is made again until statusAfterTrial resets the flag.
  if (prefs.getTrialRegistered()) return
  try {
   val response = client.trial(deviceId())
   when {
    LicenceErrors.isBlocked(response) -> {
     prefs.setDeviceBlocked(true)
     prefs.setLicenceToken(null)
    }

    // Any other non-2xx reply leaves the flag unset, so the next call tries again.
    response.httpCode in 200..299 -> prefs.setTrialRegistered(true)
   }
  } catch (e: Exception) {
   // Registration is retried on a later call.
  }
 }

 /** Device details handed to the licence client. */
 private fun deviceReport(): DeviceReport {
  // The name the person chose ("Living room TV"); identifies the device.
  val deviceName: String? = try {
   Settings.Global.getString(appContext.contentResolver, "device_name")
  } catch (e: Exception) {
   null
  }
  return DeviceReport(
   appVersion = "1.5.3",
   deviceModel = LicenceDevice.modelLabel(
    Build.MANUFACTURER,
    Build.MODEL,
    deviceName
   ),
   androidVersion = Build.VERSION.RELEASE.orEmpty()
  )
 }

 private fun decide(server: TokenClaims?, reachable: Boolean): LicenceDecision {
  val now = System.currentTimeMillis()
  // The stored token is re-verified on every decision; one that fails counts as absent.
  val storedClaims = prefs.getLicenceToken()?.let { LicenceToken.verify(it, LicencePublicKey.bytes()) }
  val decision = LicenceMachine.decide(
   now = now,
   deviceId = deviceId(),
   storedClaims = storedClaims,
   serverClaims = server,
   serverReachable = reachable,
   localTrialStartedAtMs = prefs.getLocalTrialStartedAtMs(),
   storedDeviceBlocked = prefs.getDeviceBlocked(),
   storedPaywallRequired = prefs.getPaywallRequired()
  )
  // Persist the start of the local trial the first time one is started.
  if (decision.startLocalTrialAtMs != null && prefs.getLocalTrialStartedAtMs() == null) {
   prefs.setLocalTrialStartedAtMs(decision.startLocalTrialAtMs)
  }
  return decision
 }

 /** The Android ID, or null when it cannot be read. */
 private fun androidId(): String? = try {
  Settings.Secure.getString(appContext.contentResolver, "android_id")
 } catch (e: Exception) {
  null
 }
}
