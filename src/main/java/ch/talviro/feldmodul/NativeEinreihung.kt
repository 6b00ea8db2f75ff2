/*
 * Puts media uploads and protocol creations into the upload queue directly from Kotlin or Java,
 * then announces the change through FeldMelder and kicks the sync service. Each public call keeps
 * the same order: enqueue, report warteschlangeGeaendert, for protocols also create the local
 * mirror entry, then trigger sync. The @JvmStatic overloads let Java callers leave out trailing
 * arguments, and each one fills the rest with the shared Warteschlange, Spiegel and SyncDienst.
 */
package ch.talviro.feldmodul

import java.io.File

/**
 * Reiht Medien und neue Protokolle nativ ein, ohne JS.
 */
object NativeEinreihung {

    /**
     * Reiht eine Mediendatei zum Hochladen ein und stösst den Sync an.
     */
    @JvmStatic fun datei(dateiname: String, anzeigename: String, mime: String,
        kennung: String? = null,
        protokollLokal: String?, protokollServerId: Long? = null,
        sortierung: Long = 0,
        beschriftung: String? = null,
        warteschlange: Warteschlange = Warteschlange.geteilt,
        sync: SyncDienst = SyncDienst.geteilt): Warteschlange.Auftrag {
        // Ohne Server-Id wird sie über das lokale Protokoll nachgeschlagen.
        val serverId = if (protokollServerId == null && protokollLokal != null)
            // The lookup runs only when no server id was given but a local protocol was; with both
            // null the job carries no protocol server id at all.
            Warteschlange.serverId(protokollLokal) else protokollServerId
        // Only the last path segment is stored, so "a/b/foto.jpg" is queued as "foto.jpg".
        // anzeigename becomes the job's dateiname and beschriftung its nutzlast, and a null
        // kennung is derived from dateiname via LaufendeAufnahme.
        val auftrag = warteschlange.einreihen(
            art = Warteschlange.Art.medienUpload,
            kennung = kennung ?: LaufendeAufnahme.kennung(dateiname),
            protokollLokal = protokollLokal, protokollServerId = serverId,
            dateiPfad = File(dateiname).name, dateiname = anzeigename, mime = mime,
            sortierung = sortierung, nutzlast = beschriftung)
        // Listeners hear of the new job before the sync is started.
        FeldMelder.melden("warteschlangeGeaendert")
        sync.anstossen()
        return auftrag
    }

    /**
     * Reiht die Anlage eines Protokolls ein, legt es im Spiegel lokal an und stösst den Sync an.
     */
    @Throws(FeldDatenbank.Fehler::class)
    @JvmStatic fun protokoll(kennung: String, projektId: Long,
        felder: Map<String, Any?>,
        warteschlange: Warteschlange = Warteschlange.geteilt,
        spiegel: Spiegel = Spiegel.geteilt, sync: SyncDienst = SyncDienst.geteilt): Ergebnis {
        // The kennung doubles as protokollLokal, the key that datei passes to
        // Warteschlange.serverId.
        val auftrag = warteschlange.einreihen(
            art = Warteschlange.Art.protokollAnlage, kennung = kennung,
            projektId = projektId, protokollLokal = kennung,
            nutzlast = Spiegel.alsJsonMitLeerwerten(felder))
        FeldMelder.melden("warteschlangeGeaendert")
        // The job is queued before the mirror entry is created; if protokollLokalAnlegen throws,
        // the queued job and the notification remain and no sync is started.
        val protokoll = spiegel.protokollLokalAnlegen(projektId, kennung, felder)
        sync.anstossen()
        return Ergebnis(protokoll, auftrag)
    }

    // Das angelegte Protokoll und der zugehörige Auftrag.
    data class Ergebnis(val protokoll: Map<String, Any?>, val auftrag: Warteschlange.Auftrag)

    // ----- Überladungen für Java-Aufrufer -----

    @JvmStatic fun datei(dateiname: String, anzeigename: String, mime: String,
        protokollLokal: String?): Warteschlange.Auftrag = datei(
        dateiname = dateiname, anzeigename = anzeigename, mime = mime, protokollLokal = protokollLokal,
        warteschlange = Warteschlange.geteilt, sync = SyncDienst.geteilt)

    /**
     * Java cannot use Kotlin default arguments, so each overload adds one more parameter and fills
     * the rest with the shared instances; here a null kennung still falls back to the derived one.
     */
    @JvmStatic fun datei(dateiname: String, anzeigename: String, mime: String,
        kennung: String?, protokollLokal: String?): Warteschlange.Auftrag = datei(
        dateiname = dateiname, anzeigename = anzeigename, mime = mime,
        kennung = kennung, protokollLokal = protokollLokal,
        warteschlange = Warteschlange.geteilt, sync = SyncDienst.geteilt)

    /**
     * Sortierung 0 and a null beschriftung repeat the defaults of the full method.
     */
    @JvmStatic fun datei(dateiname: String, anzeigename: String, mime: String,
        kennung: String?, protokollLokal: String?, protokollServerId: Long?): Warteschlange.Auftrag = datei(
        dateiname = dateiname, anzeigename = anzeigename, mime = mime,
        kennung = kennung, protokollLokal = protokollLokal, protokollServerId = protokollServerId,
        sortierung = 0, beschriftung = null,
        warteschlange = Warteschlange.geteilt, sync = SyncDienst.geteilt)

    @JvmStatic fun datei(dateiname: String, anzeigename: String, mime: String,
        kennung: String?, protokollLokal: String?, protokollServerId: Long?,
        sortierung: Long): Warteschlange.Auftrag = datei(
        dateiname = dateiname, anzeigename = anzeigename, mime = mime,
        kennung = kennung, protokollLokal = protokollLokal, protokollServerId = protokollServerId,
        sortierung = sortierung, beschriftung = null,
        warteschlange = Warteschlange.geteilt, sync = SyncDienst.geteilt)

    @JvmStatic fun datei(dateiname: String, anzeigename: String, mime: String,
        kennung: String?, protokollLokal: String?, protokollServerId: Long?,
        sortierung: Long, beschriftung: String?): Warteschlange.Auftrag = datei(
        dateiname = dateiname, anzeigename = anzeigename, mime = mime,
        kennung = kennung, protokollLokal = protokollLokal, protokollServerId = protokollServerId,
        sortierung = sortierung, beschriftung = beschriftung,
        warteschlange = Warteschlange.geteilt, sync = SyncDienst.geteilt)

    /**
     * Lets Java pass its own queue while sync stays the shared service.
     */
    @JvmStatic fun datei(dateiname: String, anzeigename: String, mime: String,
        kennung: String?, protokollLokal: String?, protokollServerId: Long?,
        sortierung: Long, beschriftung: String?,
        warteschlange: Warteschlange): Warteschlange.Auftrag = datei(
        dateiname = dateiname, anzeigename = anzeigename, mime = mime,
        kennung = kennung, protokollLokal = protokollLokal, protokollServerId = protokollServerId,
        sortierung = sortierung, beschriftung = beschriftung,
        warteschlange = warteschlange, sync = SyncDienst.geteilt)

    /**
     * Java entry points for protocol creation, which follow the datei overloads and use the shared
     * queue, mirror and sync service.
     */
    @Throws(FeldDatenbank.Fehler::class)
    @JvmStatic fun protokoll(kennung: String, projektId: Long,
        felder: Map<String, Any?>): Ergebnis = protokoll(
        kennung = kennung, projektId = projektId, felder = felder,
        warteschlange = Warteschlange.geteilt, spiegel = Spiegel.geteilt, sync = SyncDienst.geteilt)

    @Throws(FeldDatenbank.Fehler::class)
    @JvmStatic fun protokoll(kennung: String, projektId: Long,
        felder: Map<String, Any?>, warteschlange: Warteschlange): Ergebnis = protokoll(
        kennung = kennung, projektId = projektId, felder = felder,
        warteschlange = warteschlange, spiegel = Spiegel.geteilt, sync = SyncDienst.geteilt)

    /**
     * Sync cannot be chosen from Java here; it is always SyncDienst.geteilt.
     */
    @Throws(FeldDatenbank.Fehler::class)
    @JvmStatic fun protokoll(kennung: String, projektId: Long,
        felder: Map<String, Any?>, warteschlange: Warteschlange,
        spiegel: Spiegel): Ergebnis = protokoll(
        kennung = kennung, projektId = projektId, felder = felder,
        warteschlange = warteschlange, spiegel = spiegel, sync = SyncDienst.geteilt)
}
