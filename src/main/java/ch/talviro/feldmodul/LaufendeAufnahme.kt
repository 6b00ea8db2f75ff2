/*
 * Tracks audio recordings that have been started but not yet queued, as rows in the
 * aufnahme_laufend table keyed by the file name without its extension. merken writes or replaces a
 * row, and vergessen deletes it. On a later run, bergen reads all open rows, oldest first. For
 * each one it checks whether the media file exists, how large it is, and whether its duration
 * metadata can be read. AufnahmeBergung.beschluss then decides to leave the row, discard the
 * recording, or queue it through NativeEinreihung. The outcomes are collected in a Bericht.
 */
package ch.talviro.feldmodul

import android.media.MediaMetadataRetriever
import android.util.Log
import ch.talviro.feldmodul.kern.AufnahmeBergung
import java.io.File
import java.io.IOException

/**
 * Zettel für Aufnahmen, die begonnen, aber noch nicht eingereiht sind. Beim nächsten Start
 * werden sie mit [bergen] entweder verworfen oder in die Warteschlange eingereiht.
 */
object LaufendeAufnahme {
    private const val TAG = "Feldmodul/aufnahme"

    /** Die Kennung eines Zettels: der Dateiname ohne Endung, oder der ganze Name, wenn dann nichts übrig bleibt. */
    @JvmStatic
    fun kennung(dateiname: String): String {
        // Takes the base name and strips only the last extension: "dir/aufnahme.m4a" gives
        // "aufnahme", and "x.tar.gz" gives "x.tar".
        val stamm = ohneEndung(File(dateiname).name)
        // A name such as ".m4a" strips to "", so the whole base name ".m4a" becomes the key
        // instead.
        return stamm.ifEmpty { File(dateiname).name }
    }

    /**
     * Schreibt den Zettel für eine Aufnahme und gibt dessen Kennung zurück.
     * INSERT OR REPLACE überschreibt einen bestehenden Zettel mit derselben Kennung.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(FeldDatenbank.Fehler::class, IOException::class)
    fun merken(
        datei: String,
        protokollLokal: String?,
        protokollServerId: Long?,
        titel: String?,
        datenbank: FeldDatenbank = FeldDatenbank.geteilt,
    ): String {
        FeldDatenbank.oeffnen()
        // The key comes from the base name, so "a.m4a" and "a.wav" both map to "a", and the later
        // merken replaces the earlier row.
        val kennung = kennung(datei)
        FeldDatenbank.ausfuehren(
            """
            INSERT OR REPLACE INTO aufnahme_laufend
                (kennung, datei, protokoll_lokal, protokoll_server_id, titel, begonnen_am)
            VALUES (?, ?, ?, ?, ?, ?)
            """.trimIndent(),
            listOf(
                FeldDatenbank.Wert.text(kennung),
                FeldDatenbank.Wert.text(File(datei).name),
                FeldDatenbank.Wert.von(protokollLokal),
                FeldDatenbank.Wert.von(protokollServerId),
                FeldDatenbank.Wert.von(titel),
                FeldDatenbank.Wert.zahl(System.currentTimeMillis()),
            ),
        )
        return kennung
    }

    /** Nimmt den Zettel aus der Liste der offenen; ein Fehler dabei wird nur geloggt. */
    @JvmStatic
    @JvmOverloads
    fun vergessen(kennung: String, datenbank: FeldDatenbank = FeldDatenbank.geteilt) {
        // Errors are only logged so that bergen keeps going; a row that could not be deleted
        // simply shows up again on the next bergen.
        try {
            FeldDatenbank.ausfuehren(
                "DELETE FROM aufnahme_laufend WHERE kennung = ?",
                listOf(FeldDatenbank.Wert.text(kennung)),
            )
        } catch (gefangen: Exception) {
            Log.w(TAG, "Zettel $kennung nicht loeschbar: ${gefangen.message ?: gefangen.javaClass.simpleName}")
        }
    }

    /** Wie [vergessen], mit der Kennung aus dem Dateinamen. */
    @JvmStatic
    @JvmOverloads
    fun vergessenFuerDatei(datei: String, datenbank: FeldDatenbank = FeldDatenbank.geteilt) {
        vergessen(kennung(datei), datenbank)
    }

    /** Die Zettel, die noch auf ihre Bergung warten, die ältesten zuerst. */
    @JvmStatic
    @JvmOverloads
    @Throws(FeldDatenbank.Fehler::class, IOException::class)
    fun offene(datenbank: FeldDatenbank = FeldDatenbank.geteilt): List<Zettel> {
        FeldDatenbank.oeffnen()
        // Rows lacking kennung or datei are dropped by mapNotNull, and a missing begonnen_am is
        // read as 0.
        return FeldDatenbank.abfragen("SELECT * FROM aufnahme_laufend ORDER BY begonnen_am ASC", emptyList())
            .mapNotNull { zeile ->
                Zettel(
                    kennung = zeile["kennung"]?.alsText ?: return@mapNotNull null,
                    datei = zeile["datei"]?.alsText ?: return@mapNotNull null,
                    protokollLokal = zeile["protokoll_lokal"]?.alsText,
                    protokollServerId = zeile["protokoll_server_id"]?.alsZahl,
                    titel = zeile["titel"]?.alsText,
                    begonnenAm = zeile["begonnen_am"]?.alsZahl ?: 0,
                )
            }
    }

    /**
     * Geht alle offenen Zettel durch: die Aufnahme mit [laufendeKennung] bleibt liegen,
     * unbrauchbare werden verworfen, die übrigen in die Warteschlange eingereiht.
     */
    @JvmStatic
    @JvmOverloads
    fun bergen(
        laufendeKennung: String?,
        warteschlange: Warteschlange = Warteschlange.geteilt,
        sync: SyncDienst = SyncDienst.geteilt,
        datenbank: FeldDatenbank = FeldDatenbank.geteilt,
    ): Bericht {
        // If the rows cannot be read, this empty Bericht is returned and nothing is touched.
        val bericht = Bericht()
        val offene = try {
            offene(datenbank)
        } catch (gefangen: Exception) {
            Log.e(TAG, "Bergung: Zettel nicht lesbar (${gefangen.message ?: gefangen.javaClass.simpleName})")
            return bericht
        }

        for (zettel in offene) {
            // Only the base name is stored, so medienDatei turns it back into a File.
            val datei = FeldDatenbank.medienDatei(zettel.datei)
            val existiert = datei.isFile
            // Size and readability are only measured when the file exists; otherwise bytes is 0
            // and readability is null, so the decision can tell a missing file from an unreadable
            // one.
            val beschluss = AufnahmeBergung.beschluss(
                dateiVorhanden = existiert,
                bytes = if (existiert) datei.length() else 0,
                istAktuelleAufnahme = zettel.kennung == laufendeKennung,
                inhaltsverzeichnisLesbar = if (existiert) lesbar(datei) else null,
            )
            when (beschluss) {
                is AufnahmeBergung.Beschluss.laeuftNoch -> Unit // läuft noch; der Zettel bleibt liegen
                is AufnahmeBergung.Beschluss.verwerfen -> {
                    // The result of delete is not checked, so the row is removed even if the file
                    // stays.
                    if (existiert) datei.delete()
                    vergessen(zettel.kennung, datenbank)
                    bericht.verworfen += mapOf(
                        "kennung" to zettel.kennung,
                        "grund" to beschluss.grund.rohwert,
                        "protokollLokal" to zettel.protokollLokal.orEmpty(),
                    )
                    Log.i(TAG, "Bergung: ${zettel.kennung} verworfen (${beschluss.grund.rohwert})")
                }
                is AufnahmeBergung.Beschluss.einreihen -> {
                    try {
                        // The display name is derived from the start time of the row, and the file
                        // is queued as audio/mp4 under the row key.
                        val auftrag = NativeEinreihung.datei(
                            zettel.datei,
                            AufnahmeAbschluss.anzeigename(zettel.begonnenAm),
                            "audio/mp4",
                            zettel.kennung,
                            zettel.protokollLokal,
                            zettel.protokollServerId,
                            warteschlange = warteschlange,
                            sync = sync,
                        )
                        // Erst nach dem Einreihen wegräumen — sonst ginge die Aufnahme verloren.
                        vergessen(zettel.kennung, datenbank)
                        // The entry uses an empty dateiname when the job has none.
                        bericht.geborgen += mapOf(
                            "kennung" to zettel.kennung,
                            "auftragId" to auftrag.id,
                            "dateiname" to (auftrag.dateiname ?: ""),
                            "protokollLokal" to zettel.protokollLokal.orEmpty(),
                            "beschaedigt" to beschluss.moeglicherweiseBeschaedigt,
                        )
                        // This count drives the klartext value in alsWoerterbuch.
                        if (beschluss.moeglicherweiseBeschaedigt) bericht.beschaedigt += 1
                        Log.i(TAG, "Bergung: ${zettel.kennung} eingereiht (beschaedigt=${beschluss.moeglicherweiseBeschaedigt})")
                    } catch (gefangen: Exception) {
                        // The row is kept on failure, so the next bergen tries to queue it again.
                        Log.e(TAG, "Bergung: ${zettel.kennung} nicht einreihbar (${gefangen.message ?: gefangen.javaClass.simpleName})")
                    }
                }
            }
        }
        return bericht
    }

    /** Lesbar ist eine Aufnahme, deren Dauer sich auslesen lässt. */
    private fun lesbar(datei: File): Boolean = dauerMillis(datei) != null

    /**
     * Returns the duration string parsed as a number: " 5300 " gives 5300. It returns null when
     * setDataSource throws, when the key is missing, or when the value is not numeric.
     */
    private fun dauerMillis(datei: File): Long? {
        val inhalt = MediaMetadataRetriever()
        return try {
            inhalt.setDataSource(datei.absolutePath)
            inhalt.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.trim()?.toLongOrNull()
        } catch (gefangen: Exception) {
            Log.i(TAG, "Inhaltsverzeichnis nicht lesbar (${datei.name}): ${gefangen.message ?: gefangen.javaClass.simpleName}")
            null
        } finally {
            try {
                inhalt.release()
            } catch (gefangen: Exception) {
                Log.w(TAG, "Retriever nicht freigebbar: ${gefangen.javaClass.simpleName}")
            }
        }
    }

    private fun ohneEndung(name: String): String {
        // lastIndexOf finds the final dot; for ".m4a" it is at index 0, which yields an empty
        // stem.
        val punkt = name.lastIndexOf('.')
        return if (punkt >= 0) name.substring(0, punkt) else name
    }

    /**
     * A mutable accumulator that bergen fills while it walks the rows and returns at the end.
     */
    class Bericht {
        val geborgen: MutableList<Map<String, Any>> = mutableListOf()
        val verworfen: MutableList<Map<String, Any>> = mutableListOf()
        var beschaedigt: Int = 0

        /**
         * The beschaedigt count can be ignored here because it only grows together with geborgen.
         */
        val istLeer get() = geborgen.isEmpty() && verworfen.isEmpty()

        /**
         * toList copies the lists, so later additions to the report do not change a map that has
         * already been handed out.
         */
        val alsWoerterbuch: Map<String, Any> get() = mapOf(
            "geborgen" to geborgen.toList(),
            "verworfen" to verworfen.toList(),
            "beschaedigt" to beschaedigt,
            "klartext" to AufnahmeBergung.klartext(beschaedigt > 0),
        )
    }

    /**
     * kennung: Dateiname ohne Endung.
     * datei: Nur der Dateiname.
     * begonnenAm: Wann der Zettel geschrieben wurde, in Millisekunden.
     */
    data class Zettel(
        val kennung: String,
        val datei: String,
        val protokollLokal: String?,
        val protokollServerId: Long?,
        val titel: String?,
        val begonnenAm: Long,
    )
}
