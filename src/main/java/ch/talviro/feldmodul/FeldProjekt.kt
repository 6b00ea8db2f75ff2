package ch.talviro.feldmodul

/**
 * Ein Eintrag des Projektauswählers: Kennung, Name und eine Unterzeile.
 *
 * Unterzeile: die Adresse, sonst der Auftraggeber; fehlt beides, gibt es keine.
 */
data class FeldProjekt(
    val id: Long,
    val name: String,
    val unterzeile: String?,
) {
    companion object {
        /** Eine Projektzeile aus einem lockeren Eintrag; null, wenn ohne Kennung. */
        fun von(roh: Map<String, Any?>): FeldProjekt? {
            // Without a numeric id the row cannot be selected, so the entry is dropped.
            val id = Spiegel.zahl(roh["id"]) ?: return null
            val bezeichnung = (roh["name"] as? String).orEmpty()
            val adresse = (roh["address"] as? String)?.trim()
            val auftraggeber = (roh["client"] as? String)?.trim()
            // Blank strings count as missing: an address of only spaces falls through to the
            // client, and if both are blank there is no subline.
            val unterzeile = listOfNotNull(adresse, auftraggeber).firstOrNull { it.isNotEmpty() }
            return FeldProjekt(
                id = id,
                name = bezeichnung.ifEmpty { "Projekt $id" },
                unterzeile = unterzeile,
            )
        }
    }
}
