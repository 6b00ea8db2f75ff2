/*
 * Holds the Compose state for the overview of queue items that are not yet finished. All reads and
 * user actions run in turn on one background thread, which builds rows through Uebersicht.posten
 * and adds protocol titles from the mirror. Results are published on the main thread. Retry and
 * discard change the queue, then read it again and announce the change. Failures are shown through
 * fehler.
 */
package ch.talviro.feldmodul

import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ch.talviro.feldmodul.kern.Protokollzeile
import ch.talviro.feldmodul.kern.Uebersicht

import java.util.concurrent.Executors

/**
 * Das Modell der Übersicht: eine Liste von allem, was noch in der
 * Warteschlange liegt.
 *
 * Die Ableitung je Zeile liegt in Uebersicht. Dieses Modell holt die
 * Zeilen mit Dateinamen, Protokollname und Grund.
 */
class UebersichtModell {
    /** Die Zeilen mit ihrer Ableitung — frisch aus der Warteschlange. */
    var posten by mutableStateOf<List<FeldPosten>>(emptyList())
        private set

    var ueberschrift by mutableStateOf("")
        private set

    var fusszeile by mutableStateOf("")
        private set

    var fehler by mutableStateOf<String?>(null)
        private set

    /**
     * A single daemon thread runs reads and actions strictly in the order they are submitted, and
     * it does not keep the process alive.
     */
    private val leseschlange = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "feldmodul-uebersicht").apply { isDaemon = true }
    }

    /** Die Liste im Hintergrund neu lesen. */
    fun lesen() {
        leseschlange.execute {
            val eintraege = ArrayList<FeldPosten>()
            try {
                // Orders for which Uebersicht.posten returns null get no row.
                for (auftrag in Warteschlange.geteilt.unerledigte()) {
                    val inhalt = Uebersicht.posten(
                        id = auftrag.id,
                        art = auftrag.art.rohwert,
                        zustand = auftrag.zustand.rohwert,
                        mime = auftrag.mime,
                        dateiname = auftrag.dateiname,
                        protokollname = protokollname(auftrag),
                        grund = auftrag.grund,
                        hatServerId = auftrag.protokollServerId != null,
                    ) ?: continue
                    eintraege += FeldPosten(
                        inhalt = inhalt,
                        // Bei Anlagen: das Protokollblatt, das beim Verwerfen mitgeht.
                        anlageLokal = if (auftrag.art == Warteschlange.Art.protokollAnlage) {
                            auftrag.protokollLokal
                        } else {
                            null
                        },
                    )
                }
            } catch (e: Exception) {
                // Any failure while reading or deriving rows discards the whole reading. No
                // partial list is shown.
                val satz = "Diese Liste ist gerade nicht lesbar."
                Log.e("Feldmodul/rahmen", "Übersicht nicht lesbar: ${e.message ?: e.javaClass.simpleName}")
                // Compose state is only written on the main thread, both here and after a
                // successful read.
                FeldUmgebung.aufHauptstrang {
                    // No rows of an older reading stay to be retried or discarded.
                    posten = emptyList()
                    ueberschrift = satz
                    fusszeile = ""
                }
                return@execute
            }

            // The list is copied so the published list is not the builder.
            val zeilen = eintraege.toList()
            val ueber = Uebersicht.ueberschrift(zeilen.map { it.inhalt })
            // The footer wording depends only on whether any rows remain.
            val fuss = if (zeilen.isEmpty()) {
                "Was hier steht, liegt nur auf diesem Gerät."
            } else {
                "Was hier steht, liegt nur auf diesem Gerät — auf keinem anderen und nicht beim Server."
            }
            FeldUmgebung.aufHauptstrang {
                posten = zeilen
                ueberschrift = ueber
                fusszeile = fuss
            }
        }
    }

    /** Der Titel des zugehörigen Protokollblatts, sonst null. */
    private fun protokollname(auftrag: Warteschlange.Auftrag): String? {
        // A failing lookup is logged and gives no title, so the row still appears without a
        // protocol name.
        val protokoll = try {
            Spiegel.geteilt.protokollMitLage(auftrag.protokollLokal, auftrag.protokollServerId)
        } catch (e: Exception) {
            Log.i("Feldmodul/rahmen", "Protokollname nicht lesbar: ${e.message}")
            return null
        } ?: return null

        // The title is built from the mirrored protocol fields. Fields that are missing or of the
        // wrong type become null, and nurLokal is true only for a stored Boolean true.
        val zeile = Protokollzeile.zeile(
            name = protokoll["name"] as? String,
            typ = protokoll["protocol_type"] as? String,
            nummer = Spiegel.zahl(protokoll["meeting_number"]),
            datum = protokoll["date"] as? String,
            ort = protokoll["location"] as? String,
            land = Sitzung.geteilt.land,
            nurLokal = protokoll["nur_lokal"] as? Boolean == true,
            anlageGrund = protokoll["anlage_grund"] as? String,
        )
        return zeile.titel
    }

    /** Den Posten erneut versuchen. */
    fun nochmal(posten: FeldPosten) {
        leseschlange.execute {
            // A failing retry is reported, but the list is still read again and the change is
            // still announced.
            try {
                Warteschlange.geteilt.nochmalVersuchen(posten.id)
                SyncDienst.geteilt.anstossen()
            } catch (e: Exception) {
                melden(e)
            }
            // Called from inside a task, lesen queues a new task on the same thread, so the new
            // reading starts after this one finishes.
            lesen()
            FeldMelder.melden("warteschlangeGeaendert")
        }
    }

    /**
     * Den Posten aufgeben: seine Mediendateien und ihr Beiwerk werden
     * gelöscht.
     */
    fun verwerfen(posten: FeldPosten) {
        leseschlange.execute {
            try {
                // Each given-up order with a file path loses its media file and the extra files
                // stored with it. A failed delete is ignored.
                for (auftrag in Warteschlange.geteilt.aufgeben(posten.id)) {
                    val datei = auftrag.dateiPfad ?: continue
                    runCatching { FeldDatenbank.medienDatei(datei).delete() }
                    Fotomarkierung.beiwerkEntfernen(datei)
                }
                // Das Protokollblatt einer Anlage geht mit.
                posten.anlageLokal?.let { Spiegel.geteilt.protokollVerwerfen(it) }
            } catch (e: Exception) {
                melden(e)
            }
            lesen()
            FeldMelder.melden("warteschlangeGeaendert")
        }
    }

    private fun melden(fehler: Exception) {
        // Falls back to the class name when the exception has no message.
        melden(fehler.message ?: fehler.javaClass.simpleName)
    }

    fun melden(satz: String) {
        // Posted to the main thread, so melden may be called from any thread.
        FeldUmgebung.aufHauptstrang { fehler = satz }
    }

    fun fehlerWeg() {
        // Unlike melden, this writes the state directly without posting to the main thread.
        fehler = null
    }
}
