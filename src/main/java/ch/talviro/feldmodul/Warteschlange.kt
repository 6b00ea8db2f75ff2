/*
 * Keeps a persistent queue of server jobs in the auftraege table of the shared FeldDatenbank, plus
 * a zuordnung table that maps local protocol keys to server ids. Jobs enter as offen through
 * einreihen or standSetzen. A driver picks due ones with naechste and claims each with
 * beanspruchen, which sets laeuft. It ends each with alsFertigMarkieren or standAbgeschlossen, or,
 * once deuten has classified the server response, with gescheitert, which reschedules via
 * wartezeit, reopens at once, or holds the job as angehalten. Uploads and participant states only
 * become due once serverIdEintragen has given their protocol a server id, and a business failure
 * of that protocol's creation job holds them as well. All times are seconds from jetzt.
 */
package ch.talviro.feldmodul

import ch.talviro.feldmodul.FeldDatenbank.Wert
import java.io.File

// Warteschlange der Auftraege, die zum Server muessen: Zustaende,
// Versuche und Fehlerdeutung ueber der Feld-Datenbank.

object Warteschlange {
    const val LEBENSZEICHEN_AB_VERSUCH = 10L
    /**
     * Same text as the literal prefix gescheitert writes for held dependents of a failed protocol
     * creation, and as the start of the second reason nachAnmeldungFreigeben matches; those spots
     * use their own literals, so editing this constant alone leaves them unchanged.
     */
    const val WARTET_PRAEFIX = "Wartet auf das Protokoll: "

    // Die gemeinsame Instanz.
    @JvmStatic
    val geteilt: Warteschlange
        get() = this

    // Art des Auftrags, wie sie in der Spalte art steht.
    enum class Art(val rohwert: String) {
        protokollAnlage("protokoll-anlage"),
        medienUpload("medien-upload"),
        teilnehmerStand("teilnehmer-stand"),
        ;

        /**
         * Returns null for text that matches no rohwert exactly; ausZeile then drops the row, so a
         * job with an unknown art never appears in any list or single lookup.
         */
        companion object {
            @JvmStatic
            fun vonRohwert(rohwert: String): Art? =
                entries.firstOrNull { it.rohwert == rohwert }
        }
    }

    // Zustand eines Auftrags. Die Uebergaenge:
    //   offen -> laeuft -> fertig
    //   fachlicher Fehler -> angehalten
    //   angehalten -> offen (nochmalVersuchen)
    //   laeuft -> offen (technischer Fehler, Neustart)
    enum class Zustand(val rohwert: String) {
        offen("offen"),
        laeuft("laeuft"),
        fertig("fertig"),
        angehalten("angehalten"),
        ;

        /**
         * Unlike Art, an unknown or missing state does not drop the row, because ausZeile falls
         * back to offen.
         */
        companion object {
            @JvmStatic
            fun vonRohwert(rohwert: String): Zustand? =
                entries.firstOrNull { it.rohwert == rohwert }
        }
    }

    // Deutung einer Serverantwort.
    sealed class Fehlerklasse {
        // Der Server lehnt ab; Warten aendert nichts, der Auftrag wird
        // angehalten.
        data class fachlich(val grund: String) : Fehlerklasse()

        // Die Anmeldung ist abgelaufen (401).
        data object tokenAbgelaufen : Fehlerklasse()

        // Alles andere wird spaeter erneut versucht.
        data object technisch : Fehlerklasse()
    }

    // Ein Auftrag aus der Datenbank. nutzlast bleibt hier roher Text.
    data class Auftrag(
        val id: Long,
        val art: Art,
        val kennung: String,
        val projektId: Long?,
        val protokollLokal: String?,
        val protokollServerId: Long?,
        val dateiPfad: String?,
        val dateiname: String?,
        val mime: String?,
        val sortierung: Long,
        val nutzlast: String?,
        val uploadId: String?,
        val zustand: Zustand,
        val versuche: Long,
        val naechsterVersuch: Long,
        val grund: String?,
    )

    // Legt einen Auftrag an (Art + Kennung sind eindeutig). Steht er
    // schon in der Schlange, gilt er als angelegt.
    @JvmStatic
    @JvmOverloads
    fun einreihen(
        art: Art,
        kennung: String,
        projektId: Long? = null,
        protokollLokal: String? = null,
        protokollServerId: Long? = null,
        dateiPfad: String? = null,
        dateiname: String? = null,
        mime: String? = null,
        sortierung: Long = 0,
        nutzlast: String? = null,
    ): Auftrag {
        /**
         * Taken once so erstellt_am and geaendert_am get the same value.
         */
        val jetzt = jetzt()
        /**
         * An existing job with the same art and kennung is returned as stored and none of the
         * other arguments are written to it, so a new dateiPfad or nutzlast passed for an existing
         * kennung is ignored.
         */
        auftrag(art, kennung)?.let { return it }
        /**
         * The insert can still fail if another caller inserted the same pair after the lookup
         * above; the catch re-reads and only rethrows when no row exists, so a real database error
         * still surfaces.
         */
        try {
            db.ausfuehren(
                """INSERT INTO auftraege
                    (art, kennung, projekt_id, protokoll_lokal, protokoll_server_id,
                     datei_pfad, dateiname, mime, sortierung, nutzlast,
                     zustand, versuche, naechster_versuch, erstellt_am, geaendert_am)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'offen', 0, 0, ?, ?)""",
                listOf(
                    Wert.text(art.rohwert), Wert.text(kennung),
                    Wert.von(projektId), Wert.von(protokollLokal),
                    Wert.von(protokollServerId), Wert.von(dateiPfad),
                    Wert.von(dateiname), Wert.von(mime), Wert.zahl(sortierung),
                    Wert.von(nutzlast), Wert.zahl(jetzt), Wert.zahl(jetzt),
                ),
            )
        } catch (fehler: Exception) {
            // Steht der Eintrag inzwischen, gilt er als angelegt.
            return auftrag(art, kennung) ?: throw fehler
        }
        // Kam die Server-Id des Protokolls zwischen dem Nachschlagen des Aufrufers und dem Anlegen,
        // fand serverIdEintragen die Zeile noch nicht: hier wird sie nachgetragen.
        if (protokollLokal != null && protokollServerId == null) {
            // serverIdEintragen only fills rows whose protokoll_server_id is still null, so rows
            // that already carry one keep it.
            serverId(protokollLokal)?.let { serverIdEintragen(protokollLokal, Art.protokollAnlage, it) }
        }
        /**
         * Re-read rather than built from the arguments so the result carries the generated id and
         * any server id just filled in.
         */
        return auftrag(art, kennung)
            ?: throw FeldDatenbank.Fehler.anweisungFehlgeschlagen(
                "INSERT auftraege", "Auftrag nach dem Anlegen nicht auffindbar")
    }

    // Schreibt den Teilnehmer-Stand als Auftrag. Ein neuer Stand ersetzt
    // den alten, die Versuche beginnen frisch.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun standSetzen(
        kennung: String,
        stand: String,
        protokollLokal: String?,
        protokollServerId: Long?,
    ): Auftrag = db.inEinemZug {
        // The upsert and its read-back run in one transaction; callers already inside
        // db.inEinemZug use standSetzenOhneZug with their own db.
        standSetzenOhneZug(it, kennung, stand, protokollLokal, protokollServerId)
    }

    // Wie standSetzen, aber innerhalb eines schon laufenden Zugs.
    @JvmStatic
    fun standSetzenOhneZug(
        db: FeldDatenbank,
        kennung: String,
        stand: String,
        protokollLokal: String?,
        protokollServerId: Long?,
    ): Auftrag {
        val jetzt = jetzt()
        // Upsert on the unique (art, kennung) pair: a new stand overwrites nutzlast and resets
        // versuche, naechster_versuch and grund, so it is due at once. Protocol fields keep stored
        // values via COALESCE and only fill gaps. A laeuft job stays laeuft so its running send is
        // not disturbed; standAbgeschlossen later notices the changed nutzlast. A held or fertig
        // job goes back to offen.
        db.ausfuehrenOhneSchlange(
            """INSERT INTO auftraege
                (art, kennung, protokoll_lokal, protokoll_server_id, nutzlast,
                 sortierung, zustand, versuche, naechster_versuch, erstellt_am, geaendert_am)
            VALUES (?, ?, ?, ?, ?, 0, 'offen', 0, 0, ?, ?)
            ON CONFLICT(art, kennung) DO UPDATE SET
                nutzlast = excluded.nutzlast,
                versuche = 0,
                naechster_versuch = 0,
                grund = NULL,
                protokoll_lokal = COALESCE(auftraege.protokoll_lokal, excluded.protokoll_lokal),
                protokoll_server_id = COALESCE(auftraege.protokoll_server_id, excluded.protokoll_server_id),
                zustand = CASE auftraege.zustand WHEN 'laeuft' THEN 'laeuft' ELSE 'offen' END,
                geaendert_am = excluded.geaendert_am""",
            listOf(
                Wert.text(Art.teilnehmerStand.rohwert), Wert.text(kennung),
                Wert.von(protokollLokal), Wert.von(protokollServerId),
                Wert.text(stand), Wert.zahl(jetzt), Wert.zahl(jetzt),
            ),
        )
        // Read back through the passed db so the row is seen within the same transaction; if
        // ausZeile rejects the row, the error below is thrown.
        return db.abfragenOhneSchlange(
            "SELECT * FROM auftraege WHERE art = ? AND kennung = ? LIMIT 1",
            listOf(Wert.text(Art.teilnehmerStand.rohwert), Wert.text(kennung)),
        ).firstOrNull()?.let { ausZeile(it) }
            ?: throw FeldDatenbank.Fehler.anweisungFehlgeschlagen(
                "INSERT auftraege (teilnehmer-stand)",
                "Auftrag nach dem Schreiben nicht auffindbar")
    }

    // Der Server hat den gesendeten Stand bestaetigt: fertig nur, wenn
    // der Stand inzwischen nicht erneuert wurde.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun standAbgeschlossen(id: Long, gesendet: String): Boolean {
        val jetzt = jetzt()
        // The nutzlast match checks that nothing changed since sending: if "A" was sent and
        // standSetzen meanwhile wrote "B", no row matches and geaendert is 0.
        val geaendert = db.ausfuehrenMitZaehler(
            """UPDATE auftraege SET zustand = 'fertig', grund = NULL, upload_id = NULL, geaendert_am = ?
             WHERE id = ? AND nutzlast = ?""",
            listOf(Wert.zahl(jetzt), Wert.zahl(id), Wert.text(gesendet)),
        )
        // Any count other than 1 lands here, including an id that no longer exists; then the reset
        // below changes nothing and false is still returned.
        return if (geaendert == 1) true
        else {
            // Veraltet: zurueck auf offen, damit der neue Stand gesendet wird.
            db.ausfuehren(
                """UPDATE auftraege SET zustand = 'offen', versuche = 0, naechster_versuch = 0,
                                     grund = NULL, upload_id = NULL, geaendert_am = ?
                 WHERE id = ?""",
                listOf(Wert.zahl(jetzt), Wert.zahl(id)),
            )
            // false tells the caller the sent stand is outdated; the job is due again immediately
            // with versuche 0.
            false
        }
    }

    // Ein einzelner Auftrag nach Art + Kennung, nach Id oder nach Upload-Id.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun auftrag(art: Art, kennung: String): Auftrag? =
        db.abfragen(
            "SELECT * FROM auftraege WHERE art = ? AND kennung = ? LIMIT 1",
            listOf(Wert.text(art.rohwert), Wert.text(kennung)),
        ).firstOrNull()?.let { ausZeile(it) }

    /**
     * The lookups by id and by upload id work the same way: the first matching row or null, and
     * null also when ausZeile rejects the row.
     */
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun auftrag(id: Long): Auftrag? =
        db.abfragen(
            "SELECT * FROM auftraege WHERE id = ? LIMIT 1",
            listOf(Wert.zahl(id)),
        ).firstOrNull()?.let { ausZeile(it) }

    /**
     * upload_id is written by beanspruchen and uploadIdEintragen, and several updates here, such
     * as alsFertigMarkieren, gescheitert and laufendeZuruecksetzen, set it back to NULL.
     */
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun auftrag(uploadId: String): Auftrag? =
        db.abfragen(
            "SELECT * FROM auftraege WHERE upload_id = ? LIMIT 1",
            listOf(Wert.text(uploadId)),
        ).firstOrNull()?.let { ausZeile(it) }

    // ── die Schlange ─────────────────────────────────────────────

    // Was jetzt faellig ist: offen, Frist erreicht und, ausser bei
    // Protokoll-Anlagen, mit Server-Id des Protokolls. Protokoll-Anlagen
    // zuerst, dann Teilnehmer-Stand, dann der Rest.
    @JvmStatic
    @JvmOverloads
    @Throws(FeldDatenbank.Fehler::class)
    fun naechste(anzahl: Int = 1, jetzt: Long = jetzt()): List<Auftrag> =
        db.abfragen(
            """SELECT * FROM auftraege
             WHERE zustand = 'offen'
               AND naechster_versuch <= ?
               AND (art = 'protokoll-anlage' OR protokoll_server_id IS NOT NULL)
             ORDER BY CASE art
                        WHEN 'protokoll-anlage' THEN 0
                        WHEN 'teilnehmer-stand' THEN 1
                        ELSE 2
                      END, id
             LIMIT ?""",
            listOf(Wert.zahl(jetzt), Wert.zahl(anzahl.toLong())),
        ).mapNotNull { ausZeile(it) }

    // Medien-Uploads ohne jedes Protokoll werden angehalten statt endlos
    // versucht; die Aufnahme bleibt gespeichert.
    @JvmStatic
    @JvmOverloads
    @Throws(FeldDatenbank.Fehler::class)
    fun verwaisteAnhalten(jetzt: Long = jetzt()): Int =
        db.ausfuehrenMitZaehler(
            """UPDATE auftraege SET zustand = 'angehalten', upload_id = NULL, grund = ?, geaendert_am = ?
             WHERE zustand = 'offen' AND art = 'medien-upload'
               AND protokoll_server_id IS NULL AND protokoll_lokal IS NULL""",
            listOf(
                Wert.text("Die Aufnahme gehoert zu keinem Protokoll mehr. " +
                    "Sie bleibt gespeichert."),
                Wert.zahl(jetzt),
            ),
        )

    // Zaehlt offene und laufende Auftraege.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun offeneAnzahl(): Long =
        db.abfragen(
            "SELECT COUNT(*) AS anzahl FROM auftraege WHERE zustand IN ('offen','laeuft')",
        ).firstOrNull()?.get("anzahl")?.alsZahl ?: 0

    // Medien-Uploads, deren Protokoll noch keine Server-Id hat.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun wartendAufAnlage(): Long =
        db.abfragen(
            """SELECT COUNT(*) AS anzahl FROM auftraege
             WHERE zustand IN ('offen','laeuft') AND art = 'medien-upload'
               AND protokoll_server_id IS NULL AND protokoll_lokal IS NOT NULL""",
        ).firstOrNull()?.get("anzahl")?.alsZahl ?: 0

    // Offene Medien-Uploads eines Protokolls, nach lokaler Kennung oder
    // Server-Id.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun offeneAnzahlFuerProtokoll(lokal: String?, serverId: Long?): Long {
        // Builds an OR filter from whichever keys are given: lokal "p1" with serverId 7 yields
        // "protokoll_lokal = ? OR protokoll_server_id = ?" with both values, so a job matches by
        // either key, before or after its server id was filled in. An empty lokal counts as
        // absent.
        val where = mutableListOf<String>()
        val argumente = mutableListOf<Wert>()
        if (!lokal.isNullOrEmpty()) {
            where += "protokoll_lokal = ?"; argumente += Wert.text(lokal)
        }
        if (serverId != null) {
            where += "protokoll_server_id = ?"; argumente += Wert.zahl(serverId)
        }
        // With neither key the parentheses below would be empty, so 0 is returned without a query.
        if (where.isEmpty()) return 0
        // Only offen and laeuft count; held and finished uploads are left out.
        return db.abfragen(
            """
            SELECT COUNT(*) AS anzahl FROM auftraege
             WHERE zustand IN ('offen','laeuft') AND art = 'medien-upload'
               AND (${where.joinToString(" OR ")})
            """.trimIndent(),
            argumente,
        ).firstOrNull()?.get("anzahl")?.alsZahl ?: 0
    }

    // Alle Medien-Uploads eines Protokolls.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun dateienZuProtokoll(lokal: String?, serverId: Long?): List<Auftrag> {
        // Same OR filter as offeneAnzahlFuerProtokoll, but with no state condition, so finished
        // and held uploads are included.
        val where = mutableListOf<String>()
        val argumente = mutableListOf<Wert>()
        if (!lokal.isNullOrEmpty()) {
            where += "protokoll_lokal = ?"; argumente += Wert.text(lokal)
        }
        if (serverId != null) {
            where += "protokoll_server_id = ?"; argumente += Wert.zahl(serverId)
        }
        // No key gives an empty list instead of a query.
        if (where.isEmpty()) return emptyList()
        return db.abfragen(
            """
            SELECT * FROM auftraege
             WHERE art = 'medien-upload' AND (${where.joinToString(" OR ")})
             ORDER BY id
            """.trimIndent(),
            argumente,
        ).mapNotNull { ausZeile(it) }
    }

    // Die Dateipfade, die noch irgendwo in der Schlange stehen.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun alleDateinamen(): Set<String> =
        db.abfragen("SELECT datei_pfad FROM auftraege WHERE datei_pfad IS NOT NULL AND datei_pfad <> ''")
            .mapNotNull { it["datei_pfad"]?.alsText }
            .toSet()

    // Alle angehaltenen Auftraege.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun angehaltene(): List<Auftrag> =
        db.abfragen("SELECT * FROM auftraege WHERE zustand = 'angehalten' ORDER BY id")
            .mapNotNull { ausZeile(it) }

    // Alles Unerledigte, angehaltene zuerst.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun unerledigte(): List<Auftrag> =
        db.abfragen(
            """SELECT * FROM auftraege
             WHERE zustand IN ('offen', 'laeuft', 'angehalten')
             ORDER BY (zustand = 'angehalten') DESC, id""",
        ).mapNotNull { ausZeile(it) }

    // ── Treiber-Bausteine ────────────────────────────────────────

    // Uebernimmt einen offenen Auftrag; false, wenn er nicht (mehr)
    // offen ist.
    @JvmStatic
    @JvmOverloads
    @Throws(FeldDatenbank.Fehler::class)
    fun beanspruchen(id: Long, uploadId: String? = null): Boolean = db.ausfuehrenMitZaehler(
        """UPDATE auftraege SET zustand = 'laeuft', upload_id = ?, geaendert_am = ?
         WHERE id = ? AND zustand = 'offen'""",
        listOf(Wert.von(uploadId), Wert.zahl(jetzt()), Wert.zahl(id)),
    ) == 1

    // Traegt die Upload-Id ein und markiert den Auftrag als laufend.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun uploadIdEintragen(id: Long, uploadId: String?) {
        // Unlike beanspruchen, a conditional update that only counts as success (exactly one
        // changed row) while the row is still offen, this sets laeuft whatever the current state
        // is and reports nothing, so it also moves a held or finished job to laeuft.
        db.ausfuehren(
            "UPDATE auftraege SET zustand = 'laeuft', upload_id = ?, geaendert_am = ? WHERE id = ?",
            listOf(Wert.von(uploadId), Wert.zahl(jetzt()), Wert.zahl(id)),
        )
    }

    // Der Auftrag ist erledigt.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun alsFertigMarkieren(id: Long) {
        // A fertig job drops out of naechste, the counts and unerledigte, which all filter on
        // offen, laeuft or angehalten; alleDateinamen and dateienZuProtokoll still include it
        // because they do not filter by state.
        db.ausfuehren(
            "UPDATE auftraege SET zustand = 'fertig', grund = NULL, upload_id = NULL, geaendert_am = ? " +
                "WHERE id = ?",
            listOf(Wert.zahl(jetzt()), Wert.zahl(id)),
        )
    }

    // Fehlerbehandlung nach Fehlerklasse.
    // Rueckgabe: die neue Versuchszahl (0 bei fachlich/token).
    @JvmStatic
    @JvmOverloads
    @Throws(FeldDatenbank.Fehler::class)
    fun gescheitert(id: Long, klasse: Fehlerklasse, jetzt: Long = jetzt()): Long =
        when (klasse) {
            // Sofort wieder offen; die Upload-Id wird verworfen.
            is Fehlerklasse.tokenAbgelaufen -> {
                // Due at once: naechster_versuch becomes jetzt and versuche is not touched, so an
                // expired login does not lengthen the backoff; hence the 0 returned.
                db.ausfuehren(
                    """UPDATE auftraege SET zustand = 'offen', upload_id = NULL, naechster_versuch = ?,
                                         grund = NULL, geaendert_am = ?
                     WHERE id = ?""",
                    listOf(Wert.zahl(jetzt), Wert.zahl(jetzt), Wert.zahl(id)),
                )
                0
            }
            is Fehlerklasse.technisch -> {
                // The count is read first and raised by one, and a missing row counts as 0, so the
                // first technical failure gives 1. Example: versuche 2 becomes 3 and the next try
                // is at jetzt + wartezeit(3) = jetzt + 45 seconds.
                val versuche = (auftrag(id)?.versuche ?: 0) + 1
                db.ausfuehren(
                    """UPDATE auftraege SET zustand = 'offen', upload_id = NULL, versuche = ?,
                                         naechster_versuch = ?, grund = NULL, geaendert_am = ?
                     WHERE id = ?""",
                    listOf(
                        Wert.zahl(versuche),
                        Wert.zahl(jetzt + wartezeit(versuche)),
                        Wert.zahl(jetzt), Wert.zahl(id),
                    ),
                )
                versuche
            }
            // Anhalten; bei einer Protokoll-Anlage auch die offenen und
            // laufenden Auftraege desselben Protokolls ohne Server-Id.
            is Fehlerklasse.fachlich -> {
                val grund = klasse.grund
                // Dependents are only looked up when the failing job is a protocol creation; for
                // other arts protokollLokal stays null and only the one job is held. The lookup
                // runs before the transaction.
                val protokollLokal = auftrag(id)
                    ?.takeIf { it.art == Art.protokollAnlage }?.protokollLokal
                // Alles in einem Zug.
                db.inEinemZug { db ->
                    db.ausfuehrenOhneSchlange(
                        """UPDATE auftraege SET zustand = 'angehalten', upload_id = NULL, grund = ?, geaendert_am = ?
                         WHERE id = ?""",
                        listOf(Wert.text(grund), Wert.zahl(jetzt), Wert.zahl(id)),
                    )
                    // The cascade matches rows of the same local protocol that still lack a server
                    // id and are offen or laeuft. The failing job is already angehalten from the
                    // update above, so the state filter keeps its own grund from being overwritten
                    // with the prefixed text.
                    if (protokollLokal != null) {
                        // nachAnmeldungFreigeben matches exactly this prefixed form of the
                        // expired-login sentence, so the prefix and the sentence must stay
                        // identical in both places for those rows to be released.
                        db.ausfuehrenOhneSchlange(
                            """UPDATE auftraege SET zustand = 'angehalten', upload_id = NULL, grund = ?, geaendert_am = ?
                             WHERE protokoll_lokal = ? AND protokoll_server_id IS NULL
                               AND zustand IN ('offen','laeuft')""",
                            listOf(
                                Wert.text("Wartet auf das Protokoll: $grund"),
                                Wert.zahl(jetzt), Wert.text(protokollLokal),
                            ),
                        )
                    }
                }
                // 0 because a held job is not counted as a retry; versuche stays as it was.
                0
            }
        }

    // Nach neuer Anmeldung: was wegen abgelaufener Anmeldung angehalten
    // wurde, wird wieder offen.
    @JvmStatic
    @JvmOverloads
    @Throws(FeldDatenbank.Fehler::class)
    fun nachAnmeldungFreigeben(jetzt: Long = jetzt()): Int =
        db.ausfuehrenMitZaehler(
            """UPDATE auftraege SET zustand = 'offen', versuche = 0, naechster_versuch = 0,
                                 grund = NULL, geaendert_am = ?
             WHERE zustand = 'angehalten' AND grund IN (?, ?)""",
            listOf(
                Wert.zahl(jetzt),
                Wert.text("Die Anmeldung ist abgelaufen. Bitte neu anmelden \u2014 die Aufnahme bleibt gespeichert."),
                Wert.text("Wartet auf das Protokoll: Die Anmeldung ist abgelaufen. Bitte neu anmelden \u2014 die Aufnahme bleibt gespeichert."),
            ),
        )

    // Der Nutzer sagt "nochmal": der Auftrag wird wieder offen, bei einer
    // Protokoll-Anlage auch die angehaltenen Auftraege desselben
    // Protokolls ohne Server-Id.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun nochmalVersuchen(id: Long) {
        // The first update below has no state condition, so it reopens the job whatever state it
        // is in and makes it due immediately with versuche 0.
        val jetzt = jetzt()
        // As in gescheitert, the protocol key is only taken from a protokollAnlage job; for any
        // other art just the one job is reopened.
        val protokollLokal = auftrag(id)?.takeIf { it.art == Art.protokollAnlage }?.protokollLokal
        // In einem Zug mit den abhaengigen Auftraegen.
        db.inEinemZug { db ->
            db.ausfuehrenOhneSchlange(
                """UPDATE auftraege SET zustand = 'offen', versuche = 0, naechster_versuch = 0,
                                     grund = NULL, geaendert_am = ?
                 WHERE id = ?""",
                listOf(Wert.zahl(jetzt), Wert.zahl(id)),
            )
            if (protokollLokal != null) {
                // Only held dependents without a server id are reopened, and id != ? skips the job
                // reopened above. All of them become due at once, and naechste still orders the
                // protocol creation before them.
                db.ausfuehrenOhneSchlange(
                    """UPDATE auftraege SET zustand = 'offen', versuche = 0, naechster_versuch = 0,
                                     grund = NULL, geaendert_am = ?
                 WHERE protokoll_lokal = ? AND protokoll_server_id IS NULL
                   AND zustand = 'angehalten' AND id != ?""",
                    listOf(Wert.zahl(jetzt), Wert.text(protokollLokal), Wert.zahl(id)),
                )
            }
        }
    }

    // Verwirft den Auftrag, bei einer Protokoll-Anlage samt allem, was am
    // selben Protokoll ohne Server-Id haengt. Zurueckgegeben wird alles
    // Geloeschte.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun aufgeben(id: Long): List<Auftrag> {
        // An unknown id returns an empty list and deletes nothing.
        val eintrag = auftrag(id) ?: return emptyList()
        val geloescht = mutableListOf(eintrag)
        val angelegtesProtokoll = eintrag.protokollLokal
        // Dependents are collected only for a protocol creation with a local key. The query has no
        // state filter, so finished and held rows of that protocol without a server id are deleted
        // too, while rows that already have a server id stay.
        if (eintrag.art == Art.protokollAnlage && angelegtesProtokoll != null) {
            geloescht += db.abfragen(
                """SELECT * FROM auftraege
                 WHERE protokoll_lokal = ? AND protokoll_server_id IS NULL AND id != ?""",
                listOf(Wert.text(angelegtesProtokoll), Wert.zahl(id)),
            ).mapNotNull { ausZeile(it) }
        }
        // The rows are read before this transaction and deleted one by one inside it, each by its
        // own id; the returned list holds them as they were read.
        db.inEinemZug { db ->
            for (betroffen in geloescht) {
                db.ausfuehrenOhneSchlange("DELETE FROM auftraege WHERE id = ?", listOf(Wert.zahl(betroffen.id)))
            }
        }
        return geloescht
    }

    // Ersetzt die Datei eines Auftrags durch den Dateinamen von auf, nur
    // solange er offen oder angehalten ist.
    // Rueckgabe: hat der Tausch gegriffen?
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun dateiTauschen(id: Long, auf: String): Boolean {
        // Only the final name component of auf is stored: "/daten/a.m4a" becomes "a.m4a", so
        // datei_pfad holds a name, not a full path.
        val name = File(auf).name
        db.ausfuehren(
            """UPDATE auftraege SET datei_pfad = ?, geaendert_am = ?
             WHERE id = ? AND zustand IN ('offen', 'angehalten')""",
            listOf(Wert.text(name), Wert.zahl(jetzt()), Wert.zahl(id)),
        )
        // Judged by re-reading: true when datei_pfad now equals the name, which also holds when
        // the row already had that name and its state kept the update from running; false for an
        // unknown id.
        return auftrag(id)?.dateiPfad == name
    }

    // Setzt laufende Auftraege auf offen zurueck, ausser deren Upload-Id
    // steht in ausser.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun laufendeZuruecksetzen(ausser: Set<String>) {
        // Read first, then each row is updated separately, outside any transaction.
        val zeilen = db.abfragen("SELECT id, upload_id FROM auftraege WHERE zustand = 'laeuft'")
        val jetzt = jetzt()
        for (zeile in zeilen) {
            // A row without a readable id is skipped.
            val zeilenId = zeile["id"]?.alsZahl ?: continue
            val uploadId = zeile["upload_id"]?.alsText
            // A row with no upload id is always reset; one whose upload id is in ausser stays
            // laeuft. Example: ausser = {"u1"} keeps the job with upload_id "u1" and resets all
            // others.
            if (uploadId != null && uploadId in ausser) continue
            // naechster_versuch = jetzt makes the job due at once; versuche and grund stay
            // unchanged.
            db.ausfuehren(
                """UPDATE auftraege SET zustand = 'offen', upload_id = NULL, naechster_versuch = ?, geaendert_am = ?
                 WHERE id = ?""",
                listOf(Wert.zahl(jetzt), Wert.zahl(jetzt), Wert.zahl(zeilenId)),
            )
        }
    }

    // Nach einer Protokoll-Anlage: die Server-Id kommt in die Zuordnung
    // und in die Auftraege des Protokolls.
    @JvmStatic
    @Throws(FeldDatenbank.Fehler::class)
    fun serverIdEintragen(lokal: String, art: Art, serverId: Long) {
        // The mapping upsert replaces server_id when lokal already exists but keeps the first art
        // and erstellt_am.
        val jetzt = jetzt()
        // Beides in einem Zug.
        db.inEinemZug { db ->
            db.ausfuehrenOhneSchlange(
                """INSERT INTO zuordnung (lokal, art, server_id, erstellt_am)
                VALUES (?, ?, ?, ?)
                ON CONFLICT(lokal) DO UPDATE SET server_id = excluded.server_id""",
                listOf(Wert.text(lokal), Wert.text(art.rohwert), Wert.zahl(serverId), Wert.zahl(jetzt)),
            )
            // Only rows without a server id are filled, so rows that already carry one keep it;
            // this is what lets naechste pick up the waiting uploads and participant states of
            // this protocol.
            db.ausfuehrenOhneSchlange(
                """UPDATE auftraege SET protokoll_server_id = ?, geaendert_am = ?
                 WHERE protokoll_lokal = ? AND protokoll_server_id IS NULL""",
                listOf(Wert.zahl(serverId), Wert.zahl(jetzt), Wert.text(lokal)),
            )
        }
    }

    // Server-Id zu einer lokalen Kennung, falls bekannt.
    @JvmStatic
    fun serverId(lokal: String): Long? =
        db.abfragen(
            "SELECT server_id FROM zuordnung WHERE lokal = ? LIMIT 1",
            listOf(Wert.text(lokal)),
        ).firstOrNull()?.get("server_id")?.alsZahl

    // ── Deuten ──────────────────────────────────────────────────
    // Deutet einen HTTP-Status. Die Art bestimmt den Satz, was auf dem
    // Geraet bleibt.
    @JvmStatic
    @JvmOverloads
    fun deuten(
        status: Int,
        antwortText: String? = null,
        art: Art = Art.medienUpload,
    ): Fehlerklasse {
        // The suffix is only added to the 402, 403 and 404 reasons; 413, 415 and server texts go
        // without it.
        val bleibt = if (art == Art.teilnehmerStand) "Die Haken bleiben auf dem Geraet."
                     else "Die Aufnahme bleibt gespeichert."
        // Branches are tried in order, so the specific codes and 408/429 must stay above the
        // general 400..499 case. Example: 429 gives technisch, while 422 with body "bad" gives
        // fachlich("bad").
        return when {
            // A 2xx status passed here is classified technisch and so leads to a retry with
            // backoff.
            status in 200..299 -> Fehlerklasse.technisch
            // 401: Anmeldung abgelaufen.
            status == 401 -> Fehlerklasse.tokenAbgelaufen
            status == 402 -> Fehlerklasse.fachlich("Das Kontingent ist aufgebraucht. " + bleibt)
            status == 403 -> Fehlerklasse.fachlich("Fuer dieses Projekt hast du nur Leserecht. " + bleibt)
            status == 404 -> Fehlerklasse.fachlich("Projekt oder Protokoll gibt es nicht mehr. " + bleibt)
            status == 413 -> Fehlerklasse.fachlich("Die Datei ist zu gross fuer den Server.")
            status == 415 -> Fehlerklasse.fachlich("Dieses Dateiformat nimmt der Server nicht an.")
            // 408 und 429: spaeter erneut versuchen.
            status == 408 || status == 429 -> Fehlerklasse.technisch
            // Uebrige 4xx: mit dem Satz des Servers, gekuerzt.
            status in 400..499 -> {
                // A null or empty body gives the generic sentence; otherwise the server text is
                // cut to its first 300 characters, so a 1000-character body keeps 300.
                val grund = if (antwortText.isNullOrEmpty())
                    "Der Server hat die Daten abgelehnt." else antwortText
                Fehlerklasse.fachlich(grund.take(300))
            }
            // 5xx und alles andere: technisch.
            else -> Fehlerklasse.technisch
        }
    }

    // Ein geworfener Fehler (kein HTTP-Code) gilt als technisch.
    @JvmStatic
    fun deuten(fehler: Throwable): Fehlerklasse = Fehlerklasse.technisch

    // Wartezeit nach dem n-ten Fehlversuch, in Sekunden.
    @JvmStatic
    fun wartezeit(versuche: Long): Long {
        // Waits in seconds, indexed by the attempt count.
        val leiter = listOf(5L, 15L, 45L, 120L, 300L, 600L)
        // The count is clamped to 1..6: versuche 0 or 1 give 5 seconds, 3 gives 45, and 6 or more
        // stay at 600.
        val stufe = (maxOf(1L, versuche))
            .coerceAtMost(leiter.size.toLong())
        return leiter[(stufe - 1).toInt()]
    }

    // Intern rechnen wir in Sekunden.
    @JvmStatic
    fun jetzt(): Long = System.currentTimeMillis() / 1000

    /**
     * Returns null if id, art or kennung is missing or art is unknown; callers use mapNotNull or
     * firstOrNull()?.let, so such rows vanish from lists and make single lookups return null.
     */
    private fun ausZeile(zeile: Map<String, Wert>): Auftrag? {
        val id = zeile["id"]?.alsZahl ?: return null
        val art = Art.vonRohwert(zeile["art"]?.alsText ?: return null) ?: return null
        val kennung = zeile["kennung"]?.alsText ?: return null
        // A missing or unrecognised state is read as offen rather than dropping the row.
        val zustand = Zustand.vonRohwert(zeile["zustand"]?.alsText ?: Zustand.offen.rohwert)
            ?: Zustand.offen
        // Missing numeric columns default to 0, and missing text columns stay null.
        return Auftrag(
            id = id,
            art = art,
            kennung = kennung,
            projektId = zeile["projekt_id"]?.alsZahl,
            protokollLokal = zeile["protokoll_lokal"]?.alsText,
            protokollServerId = zeile["protokoll_server_id"]?.alsZahl,
            dateiPfad = zeile["datei_pfad"]?.alsText,
            dateiname = zeile["dateiname"]?.alsText,
            mime = zeile["mime"]?.alsText,
            sortierung = zeile["sortierung"]?.alsZahl ?: 0,
            nutzlast = zeile["nutzlast"]?.alsText,
            uploadId = zeile["upload_id"]?.alsText,
            zustand = zustand,
            versuche = zeile["versuche"]?.alsZahl ?: 0,
            naechsterVersuch = zeile["naechster_versuch"]?.alsZahl ?: 0,
            grund = zeile["grund"]?.alsText,
        )
    }

    /**
     * Read from FeldDatenbank.geteilt on every access instead of being stored in this object.
     */
    private val db get() = FeldDatenbank.geteilt
}
