/*
 * Sends trial, status, activate and deactivate requests as JSON POSTs through HttpFetch.postJson,
 * and turns each reply into a LicenceServerBody. Trial and status payloads carry the DeviceReport,
 * while activate and deactivate carry the licence key instead. The HTTP code is passed through
 * whatever it is, so callers judge success from the parsed fields.
 */
package app.zenrinia

class LicenceClient(
    private val baseUrl: String,
    private val userAgent: String,
    private val report: DeviceReport = DeviceReport("", "", ""),
) {
    fun trial(deviceId: String): LicenceServerBody =
        post("trial", LicencePayload.trial(deviceId, report))

    fun status(deviceId: String): LicenceServerBody =
        post("status", LicencePayload.status(deviceId, report))

    fun activate(deviceId: String, licenceKey: String): LicenceServerBody =
        post("activate", LicencePayload.activate(deviceId, licenceKey))

    fun deactivate(deviceId: String, licenceKey: String): LicenceServerBody =
        post("deactivate", LicencePayload.deactivate(deviceId, licenceKey))

    private fun post(path: String, body: String): LicenceServerBody {
        val result = HttpFetch.postJson(endpoint(baseUrl, path), body, userAgent)
        return parse(result.code, result.body)
    }

    companion object {
        /**
         * Joins with exactly one slash; for example "api/" and "/trial" give "api/trial".
         */
        fun endpoint(base: String, path: String): String =
            "${base.trimEnd('/')}/${path.trimStart('/')}"

        /**
         * A body that is not a JSON object gives all-null fields. Its message is then the raw
         * body, or "HTTP <code>" when the body is blank.
         */
        fun parse(code: Int, body: String): LicenceServerBody {
            val map = try {
                JsonMap(body.trim().trimStart(*charArrayOf()))
            } catch (e: Exception) {
                return LicenceServerBody(
                    code,
                    null,
                    null,
                    null,
                    null,
                    body.ifBlank { "HTTP $code" },
                )
            }

            // Blank fields become null. The error message falls back from error to
            // error_description.
            return LicenceServerBody(
                code,
                map.text("status").ifBlank { null },
                map.text("trial_ends_at").ifBlank { null },
                map.text("licence_key").ifBlank { null },
                map.text("signed_token").ifBlank { null },
                map.text("error").ifBlank { map.text("error_description") }.ifBlank { null },
            )
        }
    }
}
