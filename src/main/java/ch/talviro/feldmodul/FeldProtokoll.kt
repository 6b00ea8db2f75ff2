package ch.talviro.feldmodul

import ch.talviro.feldmodul.kern.Protokollkennung
import ch.talviro.feldmodul.kern.Protokollzeile

/**
 * Eine Protokollzeile in der Listenansicht: die [Protokollzeile]-Gestaltung plus die
 * Identität für Öffnen und für den Abgleich.
 *
 * Die Identität ist in dieser Reihenfolge: echte Server-`id`, sonst `client_uuid`, sonst gar nicht
 * (dann gibt es keine Zeile).
 */
data class FeldProtokoll (
    val id: String,
    val kennung: Protokollkennung?,
    val zeile: Protokollzeile.Zeile,
) {
    companion object {
        /** Eine Zeile aus einem locker gehaltenen Eintrag; nur die Kennung ist Pflicht. */
        fun von(roh: Map<String, Any?>, land: String?): FeldProtokoll? {
            val serverId = Spiegel.zahl(roh["id"])
            val uuid = (roh["client_uuid"] as? String)
                ?.takeIf { it.isNotEmpty() }
            // The server id wins over the uuid; an empty uuid counts as absent, and with neither
            // the entry yields no row.
            val id = serverId?.toString() ?: uuid ?: return null
            val zeile = Protokollzeile.zeile(
                name = roh["name"] as? String,
                typ = roh["protocol_type"] as? String,
                nummer = Spiegel.zahl(roh["meeting_number"]),
                datum = roh["date"] as? String,
                ort = roh["location"] as? String,
                land = land,
                nurLokal = (roh["nur_lokal"] as? Boolean) == true,
                anlageGrund = roh["anlage_grund"] as? String,
                hatSummary = (roh["hat_summary"] as? Boolean) ?: true,
            )
            // The kennung keeps both parts even when the server id already serves as the row id,
            // so matching still works by uuid.
            return FeldProtokoll(id, Protokollkennung(uuid, serverId), zeile)
        }
    }
}
