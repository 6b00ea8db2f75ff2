/*
 * Keeps one participant list per protocol on the device and carries each change to the server.
 * Reads come from the mirror and are decoded by TeilnehmerStand. Every local change is a read,
 * modify and write: the new list goes into the mirror and the queue in one transaction, then sync
 * is started. Lists from the server are merged with the device list, using the last server list
 * the device saw as the common base.
 */
package ch.talviro.feldmodul

import ch.talviro.feldmodul.kern.TeilnehmerStand

/**
 * Die Liste der Teilnehmer, ein Stand je Protokoll: am Gerät gespiegelt
 * und über die Warteschlange zum Server getragen.
 */
class Teilnehmerbuch private constructor() {
    companion object {
        @JvmStatic
        val geteilt = Teilnehmerbuch()

        /** Die Kennung, unter der das Protokollblatt die Teilnehmerliste trägt. */
        @JvmStatic
        fun kennung(lokal: String?, serverId: Long?): String? {
            // A non-empty local id wins over the server id: lokal "a1" with serverId 7 gives
            // "teil-a1", and only serverId 7 gives "teil-s7". An empty lokal counts as missing,
            // and with neither value the result is null.
            if (!lokal.isNullOrEmpty()) return "teil-$lokal"
            if (serverId != null) return "teil-s$serverId"
            return null
        }
    }

    private val spiegel = Spiegel.geteilt
    private val warteschlange = Warteschlange.geteilt

    /** Die Teilnehmer am Gerät — unbekannt: die leere Liste. */
    fun lesen(lokal: String?, serverId: Long?): List<TeilnehmerStand.Person> {
        // With no mirror entry the result is the empty list, so changes to an unknown protocol
        // start from nothing.
        val gespiegelt = spiegel.teilnehmerLesen(lokal, serverId)
            ?: return emptyList()
        return TeilnehmerStand.ausJSON(gespiegelt.stand)
    }

    // ── Änderungen ──────────────────────────────────────────────────────────
    fun umschalten(
        lokal: String?,
        serverId: Long?,
        person: TeilnehmerStand.Person,
        status: TeilnehmerStand.Status,
    ): List<TeilnehmerStand.Person> {
        // Each change works on the current mirrored list, so it builds on every change made before
        // it on the device.
        val liste = lesen(lokal, serverId)
        return sichern(
            lokal,
            serverId,
            TeilnehmerStand.umschalten(liste, person, status),
        )
    }

    fun hinzufuegen(
        lokal: String?,
        serverId: Long?,
        person: TeilnehmerStand.Person,
    ): List<TeilnehmerStand.Person> =
        sichern(
            lokal,
            serverId,
            TeilnehmerStand.hinzufuegen(lesen(lokal, serverId), person),
        )

    fun entfernen(
        lokal: String?,
        serverId: Long?,
        name: String,
    ): List<TeilnehmerStand.Person> =
        sichern(
            lokal,
            serverId,
            TeilnehmerStand.entfernen(lesen(lokal, serverId), name),
        )

    /** Die Liste am Gerät schreiben und in die Warteschlange tragen. */
    private fun sichern(
        lokal: String?,
        serverId: Long?,
        liste: List<TeilnehmerStand.Person>,
    ): List<TeilnehmerStand.Person> {
        val json = TeilnehmerStand.alsJSON(liste)
        val standId = kennung(lokal, serverId)
        // The mirror write and the queue entry share one transaction, so neither is stored without
        // the other.
        FeldDatenbank.geteilt.inEinemZug { db ->
            Spiegel.teilnehmerSchreibenOhneZug(
                db, lokal, serverId, json, Spiegel.Herkunft.geraet,
            )
            // Without a kennung only the mirror is written; nothing is queued.
            if (standId != null) {
                Warteschlange.standSetzenOhneZug(
                    db, standId, json, lokal, serverId,
                )
            }
        }
        // Sync is started only after the transaction has finished, and only when something was
        // queued.
        if (standId != null) SyncDienst.geteilt.anstossen()
        return liste
    }

    // ── Vom Server ──────────────────────────────────────────────────────────
    /**
     * Der Teilnehmerstand, wie der Server ihn liefert (die Rohliste), mit
     * dem Gerätestand zusammengebracht.
     *
     * Ohne Gerätestand gilt der Server. Liegt ein Gerätestand vor, wird er
     * mit dem Server-Stand zusammengeführt; weicht das Ergebnis vom Server
     * ab, wird es erneut eingereiht.
     */
    @Throws(FeldDatenbank.Fehler::class)
    fun vomServer(
        lokal: String?,
        serverId: Long?,
        roh: List<Map<String, Any?>>,
    ): List<TeilnehmerStand.Person> {
        val vomServer = TeilnehmerStand.ausRohliste(roh)
        val vomServerJSON = TeilnehmerStand.alsJSON(vomServer)
        val gespiegelt = spiegel.teilnehmerLesen(lokal, serverId)

        // If there is no device list, or the mirror came from the server, the server wins. It is
        // stored both as the list and as the last server list it was compared against.
        if (gespiegelt == null || gespiegelt.herkunft != Spiegel.Herkunft.geraet) {
            spiegel.teilnehmerSchreiben(
                lokal, serverId, vomServerJSON,
                Spiegel.Herkunft.server, vomServerJSON,
            )
            return vomServer
        }

        val geraet = TeilnehmerStand.ausJSON(gespiegelt.stand)
        // The server list has not changed since the last merge, so the device list is kept and
        // nothing is written.
        if (gespiegelt.serverStand == vomServerJSON) return geraet

        // The last server list is the common base; it is null when none was recorded.
        val gemeinsam = gespiegelt.serverStand?.let { TeilnehmerStand.ausJSON(it) }
        val zusammen = TeilnehmerStand.zusammenfuehren(geraet, vomServer, gemeinsam)
        val zusammenJSON = TeilnehmerStand.alsJSON(zusammen)
        // The merge is queued again only if it differs from the server list; an equal result is
        // already on the server.
        val standId = if (zusammen != vomServer) {
            kennung(lokal, serverId)
        } else {
            null
        }
        // The merged list is stored as the device list, with the new server list as its base. A
        // later call with the same server list therefore returns early at the comparison above.
        FeldDatenbank.geteilt.inEinemZug { db ->
            Spiegel.teilnehmerSchreibenOhneZug(
                db, lokal, serverId, zusammenJSON,
                Spiegel.Herkunft.geraet, vomServerJSON,
            )
            if (standId != null) {
                Warteschlange.standSetzenOhneZug(
                    db, standId, zusammenJSON, lokal, serverId,
                )
            }
        }
        if (standId != null) SyncDienst.geteilt.anstossen()
        return zusammen
    }
}
