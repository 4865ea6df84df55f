/*
 * Builds the device label sent to the licence server from the maker, the model and an optional
 * name the person chose.
 */
package app.zenrinia

/** How the device is named to the licence server. */
object LicenceDevice {

    /**
     * The name the person chose, then maker and model in brackets: "Living room TV (Sony
     * BRAVIA 4K)". Blank parts are left out, and a maker the model already starts with is not
     * repeated.
     */
    fun modelLabel(manufacturer: String, model: String, deviceName: String?): String {
        val maker = manufacturer.trim()
        val type = model.trim()
        // The maker is matched ignoring case. Example: "Google" and "Pixel 7" give "Google Pixel
        // 7", while "Sony" and "SONY BRAVIA" give "SONY BRAVIA".
        val hardware = if (type.startsWith(maker, ignoreCase = true)) type else "$maker $type".trim()
        val name = deviceName?.trim().orEmpty()
        return when {
            name.isEmpty() -> hardware
            hardware.isEmpty() -> name
            else -> "$name ($hardware)"
        }
    }
}
