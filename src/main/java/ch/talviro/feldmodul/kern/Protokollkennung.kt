package ch.talviro.feldmodul.kern

/**
 * Wer ein Protokoll bezeichnet: sein Schlüssel auf diesem Feldgerät, sein
 * Schlüssel auf dem Server.
 *
 * Zwei Kennungen bezeichnen dasselbe Protokoll, sobald einer der beiden
 * Schlüssel bei beiden vorhanden und gleich ist.
 */
class Protokollkennung private constructor(
    val lokal: String?,
    val serverId: Long?,
) {
    /** Haben wir dasselbe gemeint. */
    fun bezeichnetDasselbe(wie: Protokollkennung): Boolean =
        (lokal != null && wie.lokal != null && lokal == wie.lokal) ||
            (serverId != null && wie.serverId != null && serverId == wie.serverId)

    /**
     * Dieselbe Kennung, nun mit ihrer Server-ID.
     */
    fun mitServerId(neue: Long): Protokollkennung = invoke(lokal, neue) ?: this

    /**
     * Equality needs both keys to match exactly, which is stricter than bezeichnetDasselbe. For
     * example, ("a", null) and ("a", 5) are not equal, but they do name the same protocol.
     */
    override fun equals(other: Any?) =
        other is Protokollkennung && lokal == other.lokal && serverId == other.serverId

    /**
     * The hash uses the same two fields as equals, so equal identifiers always hash alike.
     */
    override fun hashCode() = 31 * (lokal?.hashCode() ?: 0) + (serverId?.hashCode() ?: 0)

    override fun toString() = "Protokollkennung(lokal=$lokal, serverId=$serverId)"

    companion object {
        /**
         * `null`, wenn weder ein Lokalname noch eine Server-ID da ist; ein
         * leerer Lokalname zählt als keiner.
         */
        @JvmStatic
        @JvmOverloads
        operator fun invoke(lokal: String? = null, serverId: Long? = null): Protokollkennung? {
            // An empty local name is stored as null, so "" and null never produce different
            // identifiers.
            val lokalName = lokal?.ifEmpty { null }
            // An identifier with no key at all is never created; callers receive null instead.
            if (lokalName == null && serverId == null) return null
            return Protokollkennung(lokalName, serverId)
        }
    }
}
