/*
 * Keeps offline copies of projects, protocols, participant states and collaborators in
 * FeldDatenbank tables, storing each record as JSON text in a `daten` column next to a few key
 * columns. The write methods take server maps, upsert rows keyed by `server_id` and delete rows
 * the server no longer lists. They then stamp the sync time in `abgleich`, which the read methods
 * use as a fallback `stand`. A protocol created on the device starts as a `nur_lokal = 1` row
 * found only by its `lokal` key, and serverIdNachtragen later merges it into the row under the
 * server id. Participant rows in `teilnehmer` use the same lookup: the server id first, then the
 * local key.
 */
package ch.talviro.feldmodul

import android.util.Log
import ch.talviro.feldmodul.FeldDatenbank.Wert
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Offline-Spiegel der Projekte, Protokolle, Teilnehmerstände und Mitwirkenden
 * in der [FeldDatenbank].
 *
 * Ein Protokoll trägt im Datensatz sowohl `id` (Server) als auch
 * `client_uuid` (Gerät); die Spiegelzeile hält beide als `server_id` und
 * `lokal`, sodass keine eigene Zuordnungstabelle nötig ist.
 */
class Spiegel(
    datenbank: FeldDatenbank,
) {

    /**
     * Every instance method goes through this one database; the companion's `geteilt` instance
     * wraps `FeldDatenbank.geteilt`.
     */
    private val db = datenbank

    /**
     * Ersetzt den Projektspiegel.
     *
     * Was der Server nicht mehr meldet, verschwindet hier, samt den nicht
     * nur-lokalen Protokollen dieser Projekte.
     */
    @JvmOverloads
    fun projekteSchreiben(projekte: List<Map<String, Any?>>, vomServer: Boolean = true) {
        // Taken once, so every row upserted in this call and the `abgleich` entry carry the same
        // timestamp.
        val jetzt = jetzt()
        // The lambda parameter shadows the field, so every statement below runs against the
        // instance the block hands in.
        db.inEinemZug { db ->
            val behalten = projekte.mapNotNull { projekt ->
                val serverId = zahl(projekt["id"]) ?: return@mapNotNull null
                // Entries without a numeric `id` or with a value that cannot become JSON are
                // skipped. They are missing from `behalten`, so an existing row with that id is
                // deleted below. A string id such as "7" still counts, because `zahl` parses
                // strings.
                val daten = alsJson(projekt) ?: return@mapNotNull null
                // Upsert keyed on `server_id`. `name` is only taken when it is a String; otherwise
                // a null `Wert` is passed.
                db.ausfuehrenOhneSchlange(
                    """
                    INSERT INTO projekte (server_id, name, daten, aktualisiert_am)
                    VALUES (?, ?, ?, ?)
                    ON CONFLICT(server_id) DO UPDATE SET
                        name = excluded.name,
                        daten = excluded.daten,
                        aktualisiert_am = excluded.aktualisiert_am
                    """.trimIndent(),
                    listOf(Wert.zahl(serverId), Wert.von(projekt["name"] as? String),
                           Wert.text(daten), Wert.zahl(jetzt)),
                )
                // The collected ids become the keep-list for the two deletes below.
                serverId
            }
            // Plain Longs joined by commas: ids 3 and 7 give "3,7", inlined into the NOT IN
            // clauses.
            val liste = behalten.joinToString(",")
            // An empty keep-list deletes every project row, because `NOT IN ()` cannot be written.
            db.ausfuehrenOhneSchlange(
                "DELETE FROM projekte" + if (behalten.isEmpty()) "" else " WHERE server_id NOT IN ($liste)",
                emptyList(),
            )
            // Protocols of removed projects go too, but rows with `nur_lokal = 1` survive whatever
            // their project. With an empty list, every server-mirrored protocol is deleted. Rows
            // in `teilnehmer` are not touched here.
            db.ausfuehrenOhneSchlange(
                "DELETE FROM protokolle " +
                    if (behalten.isEmpty()) "WHERE nur_lokal = 0"
                    else "WHERE nur_lokal = 0 AND projekt_id NOT IN ($liste)",
                emptyList(),
            )
            // Only server-fed writes stamp the sync time. With `vomServer = false` the rows change
            // but `abgeglichen` in projekteLesen stays as it was.
            if (vomServer) abgleichMerken(db, PROJEKTE_SCHLUESSEL, jetzt)
        }
    }

    /**
     * Liest die gespiegelten Projekte. Der Stand ist die jüngste Änderung einer
     * Zeile, sonst der Zeitpunkt des letzten Abgleichs; `abgeglichen` sagt, ob
     * je einer stattfand.
     */
    fun projekteLesen(): Listenantwort {
        // Stays null when no row has a numeric `aktualisiert_am`; otherwise it is the maximum. For
        // example, rows at 100 and 250 give 250.
        var neuste: Long? = null
        // Sorted by server id, highest first. The timestamp is taken before the JSON is parsed, so
        // a row whose `daten` is unreadable is left out of the list but still counts toward
        // `neuste`.
        val entpackt = db.abfragen("SELECT daten, aktualisiert_am FROM projekte ORDER BY server_id DESC")
            .mapNotNull { zeile ->
                zeile["aktualisiert_am"]?.alsZahl?.let { neuste = maxOf(neuste ?: 0L, it) }
                ausJson(zeile["daten"]?.alsText ?: return@mapNotNull null)
            }
        // Null when no sync for the projects key was ever recorded.
        val abgleich = abgleichLesen(PROJEKTE_SCHLUESSEL)
        // `stand` falls back to the sync time only when no row carried a timestamp; `abgeglichen`
        // depends on the `abgleich` row alone.
        return Listenantwort(entpackt, neuste ?: abgleich, abgleich != null)
    }

    /**
     * Ob das Schreiben im Projekt erlaubt ist.
     *
     * Ist das Projekt unbekannt oder nicht lesbar, kommt `true` zurück.
     */
    fun darfSchreibenImProjekt(projektId: Long): Boolean = try {
        // Returns true unless the stored map holds exactly Boolean false under `can_write`. A
        // value of 0 or the string "false" gives true, because only `!= false` is checked.
        val zeile = db.abfragen(
            "SELECT daten FROM projekte WHERE server_id = ? LIMIT 1",
            listOf(Wert.zahl(projektId)),
        ).firstOrNull()?.get("daten")?.alsText?.let { ausJson(it) }
        // Nur ein ausdrückliches `false` sperrt.
        zeile == null || zeile["can_write"] != false
    } catch (e: Exception) {
        // Any failure while querying or parsing also counts as allowed.
        true
    }

    /**
     * Ersetzt den Protokollspiegel eines Projekts. Nur-lokale Protokolle werden
     * nicht berührt.
     */
    @JvmOverloads
    fun protokolleSchreiben(
        projektId: Long,
        protokolle: List<Map<String, Any?>>,
        vomServer: Boolean = true,
    ) {
        // One timestamp for all rows and the sync stamp of this call.
        val jetzt = jetzt()
        db.inEinemZug { db ->
            val behalten = protokolle.mapNotNull { protokoll ->
                val serverId = zahl(protokoll["id"]) ?: return@mapNotNull null
                // What is stored is the shortened map from aufListenfelderKuerzen: the list fields
                // plus `hat_summary` and `aus_offline_speicher`. The full server record is not
                // stored.
                val daten = alsJson(aufListenfelderKuerzen(protokoll)) ?: return@mapNotNull null

                // An empty `client_uuid` is treated as absent, so it neither finds nor overwrites
                // a row by local key.
                val lokal = (protokoll["client_uuid"] as? String)?.takeIf { it.isNotEmpty() }

                // Die Zeile kann unter der Server-ID oder unter der Kennung liegen.
                val alsServerId = db.abfragenOhneSchlange(
                    "SELECT id FROM protokolle WHERE server_id = ? LIMIT 1", listOf(Wert.zahl(serverId)),
                ).firstOrNull()?.get("id")?.alsZahl
                // Only looked up when the server sent a local key.
                val alsKennung = lokal?.let {
                    db.abfragenOhneSchlange(
                        "SELECT id FROM protokolle WHERE lokal = ? LIMIT 1", listOf(Wert.text(it)),
                    ).firstOrNull()?.get("id")?.alsZahl
                }

                // Sind es zwei verschiedene Zeilen, fällt die unter der Kennung weg.
                if (alsServerId != null && alsKennung != null && alsServerId != alsKennung) {
                    // This delete leaves any `teilnehmer` row that refers to the removed local key
                    // in place.
                    db.ausfuehrenOhneSchlange("DELETE FROM protokolle WHERE id = ?", listOf(Wert.zahl(alsKennung)))
                }
                // The row under the server id wins over the row under the local key.
                val vorhandene = alsServerId ?: alsKennung

                if (vorhandene != null) {
                    // Clears `nur_lokal`. `COALESCE` keeps the stored local key when the server
                    // sends none. `anlage_grund` is not reset here; only serverIdNachtragen clears
                    // it. `nummer` may become null when `meeting_number` is missing or not
                    // numeric.
                    db.ausfuehrenOhneSchlange(
                        """
                        UPDATE protokolle SET server_id = ?, projekt_id = ?, nummer = ?, typ = ?,
                            nur_lokal = 0, lokal = COALESCE(?, lokal), daten = ?, aktualisiert_am = ?
                        WHERE id = ?
                        """.trimIndent(),
                        listOf(Wert.zahl(serverId), Wert.zahl(projektId),
                               Wert.von(zahl(protokoll["meeting_number"])),
                               Wert.von(protokoll["protocol_type"] as? String),
                               Wert.von(lokal), Wert.text(daten), Wert.zahl(jetzt),
                               Wert.zahl(vorhandene)),
                    )
                } else {
                    // A protocol seen for the first time gets `erstellt_am` equal to
                    // `aktualisiert_am`.
                    db.ausfuehrenOhneSchlange(
                        """
                        INSERT INTO protokolle
                            (lokal, server_id, projekt_id, nummer, typ, nur_lokal, daten, erstellt_am, aktualisiert_am)
                        VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?)
                        """.trimIndent(),
                        listOf(Wert.von(lokal), Wert.zahl(serverId), Wert.zahl(projektId),
                               Wert.von(zahl(protokoll["meeting_number"])),
                               Wert.von(protokoll["protocol_type"] as? String),
                               Wert.text(daten), Wert.zahl(jetzt), Wert.zahl(jetzt)),
                    )
                }
                serverId
            }
            // Same comma list as for projects, e.g. "12,15".
            val liste = behalten.joinToString(",")
            // Scoped to this project and to server-mirrored rows. An empty keep-list removes all
            // of the project's server rows but keeps its local-only ones.
            db.ausfuehrenOhneSchlange(
                "DELETE FROM protokolle WHERE projekt_id = ? AND nur_lokal = 0" +
                    if (behalten.isEmpty()) "" else " AND server_id NOT IN ($liste)",
                listOf(Wert.zahl(projektId)),
            )
            // The key is per project: project 42 gives "protokolle:42".
            if (vomServer) abgleichMerken(db, protokolleSchluessel(projektId), jetzt)
        }
    }

    /**
     * Same `stand` and `abgeglichen` rules as projekteLesen, but computed over this project's rows
     * only.
     */
    fun protokolleLesen(projektId: Long): Listenantwort {
        var neuste: Long? = null
        // Each row's JSON is returned with the device-side flags added. Rows whose `daten` is
        // missing or unreadable are dropped.
        val entpackt = db.abfragen(
            // Nur-lokale (ohne Server-ID) zuerst, dann absteigend nach Server-ID.
            """
            SELECT daten, aktualisiert_am, nur_lokal, anlage_grund FROM protokolle
            WHERE projekt_id = ?
            ORDER BY COALESCE(server_id, 2147483647) DESC, id DESC
            """.trimIndent(),
            listOf(Wert.zahl(projektId)),
        ).mapNotNull { zeile ->
            val eintrag = ausJson(zeile["daten"]?.alsText ?: return@mapNotNull null) ?: return@mapNotNull null
            // Die Markierung gehört dem Gerät und steht nicht in den Daten vom Server.
            if (zeile["nur_lokal"]?.alsZahl == 1L) eintrag["nur_lokal"] = true
            // An empty reason counts as no failure. A non-empty one adds both `anlage_gescheitert`
            // and the reason text.
            zeile["anlage_grund"]?.alsText?.takeIf { it.isNotEmpty() }?.let {
                eintrag["anlage_gescheitert"] = true
                eintrag["anlage_grund"] = it
            }
            // Nur-lokale Zeilen zählen nicht zum Stand.
            if (zeile["nur_lokal"]?.alsZahl != 1L) {
                // For example, a project holding only local-only rows with a recorded sync at 500
                // reports `stand` 500.
                zeile["aktualisiert_am"]?.alsZahl?.let { neuste = maxOf(neuste ?: 0L, it) }
            }
            eintrag
        }
        // Looked up under the per-project key from protokolleSchluessel.
        val abgleich = abgleichLesen(protokolleSchluessel(projektId))
        return Listenantwort(entpackt, neuste ?: abgleich, abgleich != null)
    }

    /**
     * Schreibt ein neues Protokoll in den Spiegel, bevor der Server es hat.
     *
     * Die Nummer ist die höchste des Projekts für denselben Typ plus eins.
     *
     * Idempotent: was die Kennung schon hat, wird nicht noch einmal angelegt.
     */
    fun protokollLokalAnlegen(
        projektId: Long,
        kennung: String,
        felder: Map<String, Any?>,
    ): MutableMap<String, Any?> {
        // Checked first outside the block. An existing entry is returned as stored, and `felder`
        // is ignored.
        protokoll(kennung)?.let { return it }

        // A missing or non-String `protocol_type` becomes "baubesprechung", both for the number
        // lookup and in the stored entry.
        val jetzt = jetzt()
        val typ = felder["protocol_type"] as? String ?: "baubesprechung"
        return db.inEinemZug { db ->
            // Nochmals prüfen: zwischen der Lesung oben und dem Zug hier kann
            // dasselbe Protokoll schon angelegt worden sein.
            protokollLesen(db, kennung)?.let { return@inEinemZug it }

            // With no rows of this type, MAX gives null, which becomes 0, so the first number is
            // 1. If type A reached 3 and type B reached 5, a new A gets 4. Both server-mirrored
            // and local-only rows count.
            val hoechste = db.abfragenOhneSchlange(
                // Je Typ, nicht über alle Typen hinweg.
                "SELECT MAX(nummer) AS max FROM protokolle WHERE projekt_id = ? AND typ = ?",
                listOf(Wert.zahl(projektId), Wert.text(typ)),
            ).firstOrNull()?.get("max")?.alsZahl ?: 0L
            val nummer = hoechste + 1

            // Shortened first, then forced values are laid on top. `id` is dropped, so the server
            // id cannot come from the caller.
            val eintrag = aufListenfelderKuerzen(felder).apply {
                remove("id")
                put("client_uuid", kennung)
                put("project_id", projektId)
                put("meeting_number", nummer)
                put("protocol_type", typ)
                // A missing or non-String status becomes "draft".
                put("status", felder["status"] as? String ?: "draft")
                put("nur_lokal", true)
                // Overrides whatever aufListenfelderKuerzen derived from `felder`.
                put("hat_summary", false)
            }
            // Throws the FeldDatenbank error instead of returning null, e.g. when `felder`
            // contains a NaN double.
            val daten = alsJson(eintrag)
                ?: throw FeldDatenbank.Fehler.anweisungFehlgeschlagen("protokollLokalAnlegen", "Felder nicht als JSON darstellbar")

            // Inserted with `server_id` NULL and `nur_lokal = 1`, so the listing puts it among the
            // first rows.
            db.ausfuehrenOhneSchlange(
                """
                INSERT INTO protokolle
                    (lokal, server_id, projekt_id, nummer, typ, nur_lokal, daten, erstellt_am, aktualisiert_am)
                VALUES (?, NULL, ?, ?, ?, 1, ?, ?, ?)
                """.trimIndent(),
                listOf(Wert.text(kennung), Wert.zahl(projektId), Wert.zahl(nummer),
                       Wert.text(typ), Wert.text(daten), Wert.zahl(jetzt), Wert.zahl(jetzt)),
            )
            // The returned map is the one that was serialised into `daten`.
            eintrag
        }
    }

    /**
     * Trägt die Server-ID nach, sobald der Server geantwortet hat, und führt
     * dabei eine Zeile unter der Kennung mit einer unter der Server-ID zusammen.
     *
     * Aus der Antwort werden nur Listenfelder übernommen. Fehlt eine passende
     * Zeile oder sind die Daten unlesbar, wird nur gewarnt.
     */
    fun serverIdNachtragen(lokal: String, serverId: Long, antwort: Map<String, Any?>?) {
        // One timestamp for the update below.
        val jetzt = jetzt()
        // The lookups, the duplicate delete and the update all run inside one block. Every early
        // return leaves the rows unchanged.
        db.inEinemZug { db ->
            val alsKennung = db.abfragenOhneSchlange(
                "SELECT id, daten FROM protokolle WHERE lokal = ? LIMIT 1", listOf(Wert.text(lokal)),
            ).firstOrNull()
            val alsServerId = db.abfragenOhneSchlange(
                "SELECT id, daten FROM protokolle WHERE server_id = ? LIMIT 1", listOf(Wert.zahl(serverId)),
            ).firstOrNull()
            // Row ids of the two possible rows. They may be the same row, different rows, or
            // missing.
            val kennungId = alsKennung?.get("id")?.alsZahl
            val serverZeilenId = alsServerId?.get("id")?.alsZahl

            // Die Daten der Zeile unter der Server-ID haben Vorrang, sonst die unter der Kennung.
            val maßgebliche = alsServerId ?: alsKennung
            // If the chosen row has no `daten` text, the row under the local key is tried next.
            val daten = maßgebliche?.get("daten")?.alsText ?: alsKennung?.get("daten")?.alsText
            val eintrag = daten?.let { ausJson(it) }
            // Without readable data nothing is written, so the row keeps `nur_lokal = 1` and any
            // failure note.
            if (eintrag == null) {
                Log.w(TAG, "serverIdNachtragen: keine lesbaren Daten zu $lokal (server_id $serverId) \u2014 die Zeile bleibt lokal")
                return@inEinemZug
            }

            // Starts from the stored number; the server's answer may replace it below.
            var nummer = zahl(eintrag["meeting_number"])
            if (antwort != null) {
                // Only list fields are copied. Null values in the answer are skipped, so stored
                // values survive them. For example, answer {"status":"final","summary":"x"}
                // changes `status` and ignores `summary`.
                for (feld in LISTENFELDER) {
                    val wert = antwort[feld] ?: continue
                    eintrag[feld] = wert
                }
                // A numeric `meeting_number` in the answer replaces the one assigned on the
                // device.
                zahl(antwort["meeting_number"])?.let { nummer = it }
            }

            // Set after the answer was merged, so these three keys always reflect the arguments
            // and not the answer.
            eintrag["id"] = serverId
            eintrag["client_uuid"] = lokal
            eintrag["nur_lokal"] = false

            val text = alsJson(eintrag)
            // A failed serialisation, e.g. a NaN in the answer, also leaves the rows untouched.
            if (text == null) {
                Log.w(TAG, "serverIdNachtragen: Eintrag zu $lokal liess sich nicht serialisieren \u2014 die Zeile bleibt lokal")
                return@inEinemZug
            }

            // Zwei verschiedene Zeilen: die unter der Kennung fällt weg.
            if (kennungId != null && serverZeilenId != null && kennungId != serverZeilenId) {
                // Removed before the update, so that afterwards only the surviving row carries
                // this local key.
                db.ausfuehrenOhneSchlange("DELETE FROM protokolle WHERE id = ?", listOf(Wert.zahl(kennungId)))
            }

            // The server row is preferred as target. With neither row present, only a warning is
            // logged.
            val ziel = serverZeilenId ?: kennungId ?: run {
                Log.w(TAG, "serverIdNachtragen: keine Zeile zu $lokal im Spiegel (server_id $serverId)")
                return@inEinemZug
            }

            // Clears both `nur_lokal` and the failure note. `projekt_id` and `typ` keep their
            // stored values.
            db.ausfuehrenOhneSchlange(
                """
                UPDATE protokolle SET lokal = ?, server_id = ?, nummer = ?, nur_lokal = 0,
                    anlage_grund = NULL, daten = ?, aktualisiert_am = ?
                WHERE id = ?
                """.trimIndent(),
                listOf(Wert.text(lokal), Wert.zahl(serverId), Wert.von(nummer),
                       Wert.text(text), Wert.zahl(jetzt), Wert.zahl(ziel)),
            )
        }
    }

    /**
     * Vermerkt in der nur-lokalen Spiegelzeile, warum das Anlegen am Server
     * gescheitert ist. Der Eintrag selbst bleibt unverändert.
     */
    fun anlageGescheitert(lokal: String, grund: String) {
        // Has no effect once the row got its server id, because it requires `nur_lokal = 1`.
        db.ausfuehren(
            "UPDATE protokolle SET anlage_grund = ? WHERE lokal = ? AND nur_lokal = 1",
            listOf(Wert.text(grund), Wert.text(lokal)),
        )
    }

    /** Löscht den Vermerk über ein gescheitertes Anlegen wieder. */
    fun anlageLaeuftWieder(lokal: String) {
        // Unlike anlageGescheitert, this does not check `nur_lokal`, so it clears the note on any
        // row with this local key.
        db.ausfuehren(
            "UPDATE protokolle SET anlage_grund = NULL WHERE lokal = ?",
            listOf(Wert.text(lokal)),
        )
    }

    /**
     * Verwirft ein nur-lokales Protokoll - und mit ihm den Teilnehmerstand,
     * den es trägt.
     */
    fun protokollVerwerfen(lokal: String): Boolean {
        // Counts only local-only rows. A protocol already known to the server is never removed
        // here.
        val entfernt = db.ausfuehrenMitZaehler(
            "DELETE FROM protokolle WHERE lokal = ? AND nur_lokal = 1",
            listOf(Wert.text(lokal)),
        )
        // Participant state is discarded only when a protocol row actually went away, and even
        // then only rows without a server id.
        if (entfernt > 0) teilnehmerVerwerfen(lokal)
        return entfernt > 0
    }

    /** Einzelnes Protokoll, egal ob gespiegelt oder nicht abgeglichen. */
    fun protokoll(lokal: String): MutableMap<String, Any?>? {
        // Returns null when no row exists or `daten` is unreadable. Unlike protokollMitLage, it
        // adds no device flags.
        val zeile = db.abfragen(
            "SELECT daten FROM protokolle WHERE lokal = ? LIMIT 1", listOf(Wert.text(lokal)),
        ).firstOrNull() ?: return null
        return ausJson(zeile["daten"]?.alsText ?: return null)
    }

    /**
     * Einzelnes Protokoll samt den Markierungen des Geräts (`nur_lokal`,
     * gescheiterte Anlage).
     */
    fun protokollMitLage(lokal: String?, serverId: Long?): MutableMap<String, Any?>? {
        // Zuerst unter der Server-ID, erst wenn dort nichts liegt unter der Kennung.
        var zeilen = emptyList<Map<String, Wert>>()
        // The server id is tried first.
        if (serverId != null) zeilen = db.abfragen(
            "SELECT daten, nur_lokal, anlage_grund FROM protokolle WHERE server_id = ? LIMIT 1",
            listOf(Wert.zahl(serverId)),
        )
        // Null or empty local keys skip the fallback lookup.
        if (zeilen.isEmpty() && !lokal.isNullOrEmpty()) {
            zeilen = db.abfragen(
                "SELECT daten, nur_lokal, anlage_grund FROM protokolle WHERE lokal = ? LIMIT 1",
                listOf(Wert.text(lokal)),
            )
        }
        // No row under either key gives null.
        val zeile = zeilen.firstOrNull() ?: return null
        val eintrag = ausJson(zeile["daten"]?.alsText ?: return null) ?: return null
        // Dieselben Markierungen wie im Listenlesen.
        if (zeile["nur_lokal"]?.alsZahl == 1L) eintrag["nur_lokal"] = true
        // An empty reason is ignored, as in protokolleLesen.
        zeile["anlage_grund"]?.alsText?.takeIf { it.isNotEmpty() }?.let {
            eintrag["anlage_gescheitert"] = true
            eintrag["anlage_grund"] = it
        }
        return eintrag
    }

    /** Teilnehmerstand des Protokolls - `null`, wenn keiner gespeichert ist. */
    fun teilnehmerLesen(lokal: String?, serverId: Long?): Teilnehmerstand? {
        // Zuerst unter der Server-ID, sonst unter der Kennung.
        var zeilen = emptyList<Map<String, Wert>>()
        // Lookup order is the same as in protokollMitLage: server id first, then local key.
        if (serverId != null) zeilen = db.abfragen(
            "SELECT stand, herkunft, geaendert_am, server_stand FROM teilnehmer WHERE protokoll_server_id = ? LIMIT 1",
            listOf(Wert.zahl(serverId)),
        )
        // Only reached when the server-id lookup found nothing or was skipped.
        if (zeilen.isEmpty() && !lokal.isNullOrEmpty()) {
            zeilen = db.abfragen(
                "SELECT stand, herkunft, geaendert_am, server_stand FROM teilnehmer WHERE protokoll_lokal = ? LIMIT 1",
                listOf(Wert.text(lokal)),
            )
        }
        // A row without a `stand` text gives null, as if nothing were stored.
        val zeile = zeilen.firstOrNull() ?: return null
        // A missing or unknown `herkunft` is read as `server`, and a missing time as 0.
        return Teilnehmerstand(
            stand = zeile["stand"]?.alsText ?: return null,
            herkunft = Herkunft.von(zeile["herkunft"]?.alsText.orEmpty()) ?: Herkunft.server,
            geaendertAm = zeile["geaendert_am"]?.alsZahl ?: 0L,
            serverStand = zeile["server_stand"]?.alsText,
        )
    }

    /** Schreibt den Stand in die passende Zeile oder legt sie an. */
    @JvmOverloads
    fun teilnehmerSchreiben(
        lokal: String?,
        serverId: Long?,
        stand: String,
        herkunft: Herkunft,
        serverStand: String? = null,
        zeit: Long = jetzt(),
    ) = db.inEinemZug { db ->
        teilnehmerSchreibenOhneZug(db, lokal, serverId, stand, herkunft, serverStand, zeit)
    }

    /** Setzt nur den Serverstand, ohne den Stand selbst zu ändern. */
    fun teilnehmerServerStandSetzen(lokal: String?, serverId: Long?, serverStand: String) {
        // Both updates can run. The one by local key is limited to rows without a server id, so it
        // never changes a row already tied to another server id. When no row matches, nothing is
        // created.
        if (serverId != null) db.ausfuehren(
            "UPDATE teilnehmer SET server_stand = ? WHERE protokoll_server_id = ?",
            listOf(Wert.text(serverStand), Wert.zahl(serverId)),
        )
        // Only runs for a non-empty local key.
        if (!lokal.isNullOrEmpty()) db.ausfuehren(
            """
            UPDATE teilnehmer SET server_stand = ?
             WHERE protokoll_lokal = ? AND protokoll_server_id IS NULL
            """.trimIndent(),
            listOf(Wert.text(serverStand), Wert.text(lokal)),
        )
    }

    /**
     * Trägt die Server-ID in die Teilnehmerzeile unter der Kennung nach.
     *
     * Eine andere Zeile, die schon unter dieser Server-ID liegt, wird vorher
     * entfernt, sodass nur eine übrig bleibt.
     */
    fun teilnehmerServerIdNachtragen(lokal: String, serverId: Long) = db.inEinemZug { db ->
        val ziel = db.abfragenOhneSchlange(
            "SELECT id FROM teilnehmer WHERE protokoll_lokal = ? LIMIT 1", listOf(Wert.text(lokal)),
        ).firstOrNull()?.get("id")?.alsZahl ?: return@inEinemZug
        // When no row exists under the local key, the block returns before this. Otherwise every
        // other row holding this server id is deleted first, so one row remains.
        db.ausfuehrenOhneSchlange(
            "DELETE FROM teilnehmer WHERE protokoll_server_id = ? AND id != ?",
            listOf(Wert.zahl(serverId), Wert.zahl(ziel)),
        )
        // Keeps `protokoll_lokal` as it was, so the row is found under either key afterwards.
        db.ausfuehrenOhneSchlange(
            "UPDATE teilnehmer SET protokoll_server_id = ? WHERE id = ?",
            listOf(Wert.zahl(serverId), Wert.zahl(ziel)),
        )
    }

    /**
     * Wirft den Teilnehmerstand eines nur-lokalen Protokolls weg; Zeilen mit
     * Server-ID bleiben.
     */
    fun teilnehmerVerwerfen(lokal: String): Boolean = db.ausfuehrenMitZaehler(
        "DELETE FROM teilnehmer WHERE protokoll_lokal = ? AND protokoll_server_id IS NULL",
        listOf(Wert.text(lokal)),
    ) > 0

    /** Ersetzt die gespiegelten Mitwirkenden eines Projekts. */
    fun personenSchreiben(projektId: Long, personen: List<Map<String, Any?>>) {
        // The list is wrapped under "liste". If it cannot become JSON, the call returns silently
        // and the old row stays.
        val daten = alsJson(mapOf("liste" to personen)) ?: return
        // One row per project, replaced as a whole.
        db.ausfuehren(
            """
            INSERT INTO projekt_personen (projekt_id, daten, aktualisiert_am)
            VALUES (?, ?, ?)
            ON CONFLICT(projekt_id) DO UPDATE SET daten = excluded.daten,
                                                  aktualisiert_am = excluded.aktualisiert_am
            """.trimIndent(),
            listOf(Wert.zahl(projektId), Wert.text(daten), Wert.zahl(jetzt())),
        )
    }

    /**
     * Liest die gespiegelten Mitwirkenden - eine leere Liste mit `stand = null`,
     * wenn nichts Lesbares vorliegt.
     */
    fun personenLesen(projektId: Long): Personenantwort {
        // No row means an empty list with `stand` null.
        val zeile = db.abfragen(
            "SELECT daten, aktualisiert_am FROM projekt_personen WHERE projekt_id = ? LIMIT 1",
            listOf(Wert.zahl(projektId)),
        ).firstOrNull() ?: return Personenantwort(emptyList(), null)
        // Missing `daten` gives the same empty answer.
        val text = zeile["daten"]?.alsText ?: return Personenantwort(emptyList(), null)
        // Unreadable JSON or a missing or non-list `liste` also gives the empty answer.
        val liste = (ausJson(text)?.get("liste") as? List<*>) ?: return Personenantwort(emptyList(), null)
        // If any element is not a map, the whole answer is empty, not just that element. A list
        // [{...}, 5] gives an empty list with `stand` null.
        @Suppress("UNCHECKED_CAST")
        val entpackt = liste.map { it as? Map<String, Any?> ?: return Personenantwort(emptyList(), null) }
        // `stand` is the time of the last personenSchreiben for this project.
        return Personenantwort(entpackt, zeile["aktualisiert_am"]?.alsZahl)
    }

    /** Wie viele nur-lokale Protokolle noch nicht am Server ankamen. */
    fun nurLokaleAnzahl(): Long =
        db.abfragen("SELECT COUNT(*) AS anzahl FROM protokolle WHERE nur_lokal = 1")
            .firstOrNull()?.get("anzahl")?.alsZahl ?: 0L

    /**
     * Null means this key was never stamped by abgleichMerken.
     */
    private fun abgleichLesen(schluessel: String): Long? =
        db.abfragen(
            "SELECT zeit FROM abgleich WHERE schluessel = ? LIMIT 1", listOf(Wert.text(schluessel)),
        ).firstOrNull()?.get("zeit")?.alsZahl

    /** Herkunft eines abgelegten Teilnehmerstands. */
    enum class Herkunft(val rohwert: String) {
        /**
         * `rohwert` is the text stored in the `herkunft` column.
         */
        geraet("geraet"),
        server("server");

        companion object {
            /**
             * Returns null for text that matches no `rohwert`; teilnehmerLesen then falls back to
             * `server`.
             */
            @JvmStatic
            fun von(rohwert: String): Herkunft? = values().firstOrNull { it.rohwert == rohwert }
        }
    }

    /** Antwort einer Listenabfrage: Einträge, Stand, und ob je abgeglichen wurde. */
    data class Listenantwort(
        val eintraege: List<Map<String, Any?>>,
        val stand: Long?,
        val abgeglichen: Boolean,
    )

    /** Gespeicherter Teilnehmerstand eines Protokolls. */
    data class Teilnehmerstand(
        val stand: String,
        val herkunft: Herkunft,
        /** Wann der Stand zuletzt geschrieben wurde. */
        val geaendertAm: Long,
        /** Zuletzt vom Server bekannter Stand - oder `null`. */
        val serverStand: String?,
    )

    /** Antwort der Mitwirkenden-Abfrage - `null` im [stand], wenn nichts vorliegt. */
    data class Personenantwort(
        val eintraege: List<Map<String, Any?>>,
        val stand: Long?,
    )

    companion object {
        /**
         * Log tag for the warnings in serverIdNachtragen.
         */
        private const val TAG = "Feldmodul/Spiegel"

        /**
         * Key of the project list's sync stamp in `abgleich`.
         */
        const val PROJEKTE_SCHLUESSEL = "projekte"

        /**
         * One shared instance over the shared database.
         */
        @JvmStatic
        val geteilt = Spiegel(FeldDatenbank.geteilt)

        /** Felder, die ein Protokoll im Listenspiegel behält. */
        @JvmStatic
        val LISTENFELDER = listOf(
            "id", "project_id", "building_id", "unit_id", "meeting_number",
            "name", "date", "time", "location", "status", "protocol_type", "is_dictation", "duration", "created_at",
            "updated_at", "anlass", "titel", "client_uuid", "participants", "pdf_path", "protocol_type_gewaehlt",
        )

        /**
         * Keys are per project, so syncing one project's protocols does not mark others as synced.
         */
        @JvmStatic
        fun protokolleSchluessel(projektId: Long): String = "protokolle:$projektId"

        /** Wie [teilnehmerSchreiben], aber innerhalb eines schon laufenden Zugs. */
        @JvmStatic
        @JvmOverloads
        fun teilnehmerSchreibenOhneZug(
            db: FeldDatenbank,
            lokal: String?,
            serverId: Long?,
            stand: String,
            herkunft: Herkunft,
            serverStand: String? = null,
            zeit: Long = jetzt(),
        ) {
            // With neither key, nothing is written and no error is raised.
            if (lokal.isNullOrEmpty() && serverId == null) return

            // The server-id row is preferred, as in teilnehmerLesen.
            var vorhandene = serverId?.let {
                db.abfragenOhneSchlange(
                    "SELECT id FROM teilnehmer WHERE protokoll_server_id = ? LIMIT 1", listOf(Wert.zahl(it)),
                ).firstOrNull()?.get("id")?.alsZahl
            }
            // Falls back to the local key only when the server id found nothing.
            if (vorhandene == null && !lokal.isNullOrEmpty()) {
                vorhandene = db.abfragenOhneSchlange(
                    "SELECT id FROM teilnehmer WHERE protokoll_lokal = ? LIMIT 1", listOf(Wert.text(lokal)),
                ).firstOrNull()?.get("id")?.alsZahl
            }

            if (vorhandene != null) {
                // The `COALESCE` calls mean a null argument never clears a stored value. Calling
                // with a null `serverStand` keeps the old one; a new server id fills in a row
                // first written under the local key only.
                db.ausfuehrenOhneSchlange(
                    """
                    UPDATE teilnehmer
                       SET stand = ?, herkunft = ?, geaendert_am = ?,
                           server_stand = COALESCE(?, server_stand),
                           protokoll_lokal = COALESCE(?, protokoll_lokal),
                           protokoll_server_id = COALESCE(?, protokoll_server_id)
                     WHERE id = ?
                    """.trimIndent(),
                    listOf(Wert.text(stand), Wert.text(herkunft.rohwert), Wert.zahl(zeit),
                           Wert.von(serverStand), Wert.von(lokal), Wert.von(serverId),
                           Wert.zahl(vorhandene)),
                )
                // The insert below runs only when no row matched.
                return
            }
            // A new row may hold only one of the two keys; teilnehmerServerIdNachtragen or a later
            // call can add the other.
            db.ausfuehrenOhneSchlange(
                """
                INSERT INTO teilnehmer
                    (protokoll_lokal, protokoll_server_id, stand, herkunft,
                     server_stand, geaendert_am)
                VALUES (?, ?, ?, ?, ?, ?)
                """.trimIndent(),
                listOf(Wert.von(lokal), Wert.von(serverId), Wert.text(stand),
                       Wert.text(herkunft.rohwert), Wert.von(serverStand), Wert.zahl(zeit)),
            )
        }

        /**
         * One row per key; a later stamp overwrites the earlier time.
         */
        private fun abgleichMerken(db: FeldDatenbank, schluessel: String, zeit: Long) {
            db.ausfuehrenOhneSchlange(
                """
                INSERT INTO abgleich (schluessel, zeit) VALUES (?, ?)
                ON CONFLICT(schluessel) DO UPDATE SET zeit = excluded.zeit
                """.trimIndent(),
                listOf(Wert.text(schluessel), Wert.zahl(zeit)),
            )
        }

        /**
         * Same query as protokoll(), but on the database handed in, so protokollLokalAnlegen can
         * check again inside its block.
         */
        private fun protokollLesen(db: FeldDatenbank, lokal: String): MutableMap<String, Any?>? =
            db.abfragenOhneSchlange(
                "SELECT daten FROM protokolle WHERE lokal = ? LIMIT 1", listOf(Wert.text(lokal)),
            ).firstOrNull()?.get("daten")?.alsText?.let { ausJson(it) }

        /**
         * Behält nur die [LISTENFELDER], leitet `hat_summary` ab und markiert den
         * Eintrag als aus dem Offline-Speicher stammend.
         */
        @JvmStatic
        fun aufListenfelderKuerzen(protokoll: Map<String, Any?>): MutableMap<String, Any?> {
            // Keeps the order of LISTENFELDER for the copied keys.
            val gekuerzt = LinkedHashMap<String, Any?>()
            for (feld in LISTENFELDER) {
                val wert = protokoll[feld]
                // Null and JSON null values are dropped, not stored as null.
                if (wert != null && !istLeer(wert)) gekuerzt[feld] = wert
            }
            val hatSummary = protokoll["hat_summary"]
            // An explicit `hat_summary` wins over `summary` and goes through flagge.
            if (hatSummary != null && !istLeer(hatSummary)) {
                gekuerzt["hat_summary"] = flagge(hatSummary)
            } else {
                // Without `hat_summary`, a non-null summary that is not an empty string counts as
                // true.
                val summary = protokoll["summary"]
                // Ein leerer Text zählt nicht als Summary.
                gekuerzt["hat_summary"] = summary != null && !istLeer(summary) &&
                    (summary as? String)?.isEmpty() != true
            }
            // Always set, so every shortened entry is marked as coming from the offline store.
            gekuerzt["aus_offline_speicher"] = true
            return gekuerzt
        }

        /**
         * Booleans pass through. Other values go through zahl: 1 and "1" give true, while 0, 0.0
         * and unparseable text such as "ja" give false.
         */
        private fun flagge(wert: Any): Boolean {
            if (wert is Boolean) return wert
            val zahl = zahl(wert)
            return zahl != null && zahl != 0L
        }

        /**
         * Wall-clock milliseconds, used for `aktualisiert_am`, `erstellt_am`, `geaendert_am` and
         * the sync stamps.
         */
        @JvmStatic
        fun jetzt(): Long = System.currentTimeMillis()

        /**
         * Treats both Kotlin null and the org.json null marker as empty.
         */
        private fun istLeer(wert: Any?): Boolean = wert == null || wert === JSONObject.NULL

        /** JSON-Text ohne leere Werte; `null`, wenn ein Wert nicht darstellbar ist. */
        private fun alsJson(objekt: Map<String, Any?>): String? = try {
            // Empty values are left out at the top level only. Inside nested maps and lists they
            // become JSON null through nachJson. A JSONException anywhere in the tree makes the
            // whole result null.
            val json = JSONObject()
            for ((schluessel, wert) in objekt) {
                if (!istLeer(wert)) json.put(schluessel, nachJson(wert!!))
            }
            json.toString()
        } catch (e: JSONException) {
            null
        }

        /** Wie [alsJson], schreibt leere Werte aber als JSON-`null`. */
        internal fun alsJsonMitLeerwerten(objekt: Map<String, Any?>): String? = try {
            // The `!!` relies on istLeer having caught both kinds of null.
            val json = JSONObject()
            for ((schluessel, wert) in objekt) {
                json.put(schluessel, if (istLeer(wert)) JSONObject.NULL else nachJson(wert!!))
            }
            json.toString()
        } catch (e: JSONException) {
            null
        }

        /**
         * Converts recursively. Maps become JSONObject, iterables and arrays become JSONArray, and
         * supported scalars pass through. Any other type throws, and the callers turn that into a
         * null result.
         */
        private fun nachJson(wert: Any): Any = when (wert) {
            is JSONObject, is JSONArray, is String, is Boolean, is Int, is Long, is Short, is Byte -> wert
            is Double -> {
                // Fängt auch NaN ab.
                if (!(abs(wert) <= Double.MAX_VALUE)) {
                    // NaN fails the check because any comparison with NaN is false. Infinity fails
                    // because it exceeds MAX_VALUE.
                    throw JSONException("Kommazahl ohne JSON-Entsprechung: $wert")
                }
                wert
            }
            is Float -> {
                if (!(abs(wert) <= Float.MAX_VALUE)) {
                    throw JSONException("Kommazahl ohne JSON-Entsprechung: $wert")
                }
                // Floats are stored as doubles.
                wert.toDouble()
            }
            is Map<*, *> -> {
                // Map keys must be Strings; a key such as 1 aborts the whole conversion.
                val json = JSONObject()
                for ((schluessel, inhalt) in wert) {
                    val name = schluessel as? String
                        ?: throw JSONException("JSON-Schluessel ist kein Text: $schluessel")
                    json.put(name, if (istLeer(inhalt)) JSONObject.NULL else nachJson(inhalt!!))
                }
                json
            }
            is Iterable<*> -> {
                // List elements that are null become JSON null, so positions are kept.
                val json = JSONArray()
                for (inhalt in wert) {
                    json.put(if (istLeer(inhalt)) JSONObject.NULL else nachJson(inhalt!!))
                }
                json
            }
            is Array<*> -> {
                // Handled like iterables; primitive arrays such as IntArray are not Array and fall
                // to the error branch.
                val json = JSONArray()
                for (inhalt in wert) {
                    json.put(if (istLeer(inhalt)) JSONObject.NULL else nachJson(inhalt!!))
                }
                json
            }
            else -> throw JSONException("Wert ohne JSON-Entsprechung: ${wert.javaClass.name}")
        }

        /**
         * Text that is not a JSON object, e.g. "[1,2]" or "", gives null.
         */
        private fun ausJson(text: String): MutableMap<String, Any?>? {
            val objekt = try {
                JSONObject(text)
            } catch (e: JSONException) {
                return null
            }
            return alsKarte(objekt)
        }

        private fun alsKarte(objekt: JSONObject): MutableMap<String, Any?> {
            // Key order follows the iteration of `JSONObject.keys()`.
            val karte = LinkedHashMap<String, Any?>(objekt.length())
            val schluessel = objekt.keys()
            while (schluessel.hasNext()) {
                val name = schluessel.next()
                // JSON null stays as `JSONObject.NULL` in the map, not Kotlin null; istLeer treats
                // it as empty when the map is serialised again.
                karte[name] = ausJsonWert(objekt.opt(name) ?: JSONObject.NULL)
            }
            return karte
        }

        private fun ausJsonWert(wert: Any): Any = when (wert) {
            is JSONObject -> alsKarte(wert)
            is JSONArray -> {
                // Nested arrays become lists and nested objects become maps, recursively.
                val liste = ArrayList<Any>(wert.length())
                for (i in 0 until wert.length()) {
                    liste.add(ausJsonWert(wert.opt(i) ?: JSONObject.NULL))
                }
                liste
            }
            else -> wert
        }

        /** Liest eine ganze Zahl aus einem JSON- oder Kartenwert; sonst `null`. */
        @JvmStatic
        fun zahl(wert: Any?): Long? = when (wert) {
            is Long -> wert
            is Int -> wert.toLong()
            is Double -> wert.toLong()
            is String -> wert.toLongOrNull()
            is Boolean -> if (wert) 1L else 0L
            is Number -> wert.toLong()
            else -> null
        }
    }
}
