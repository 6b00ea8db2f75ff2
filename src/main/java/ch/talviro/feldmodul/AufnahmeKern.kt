/*
 * Records microphone audio into an m4a file with MediaRecorder, drives the AufnahmeZustand state
 * machine, and sends every resulting Stand to an observer on the main thread. starten does its
 * work on a single background thread and answers through an Empfang callback. pausieren,
 * fortsetzen, beenden, abbrechen and abgeholt run on the caller's thread. All mutable fields are
 * guarded by sperre. The audio-session watch and the recorder's error listener feed interruptions
 * and failures back through the same queue and lock. A recording runs from starten, with optional
 * pauses, to beenden and then abgeholt, or it ends with abbrechen; after an interruption it cannot
 * be resumed.
 */
package ch.talviro.feldmodul

import android.media.MediaRecorder
import android.os.Build
import android.os.storage.StorageManager
import android.util.Log
import ch.talviro.feldmodul.kern.AufnahmeRiegel
import ch.talviro.feldmodul.kern.AufnahmeZustand
import ch.talviro.feldmodul.kern.SpeicherSchwelle
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Der native Aufnahmekern des Feldmoduls.
 *
 * Nimmt mit dem MediaRecorder Ton auf, führt die Zustandsmaschine und meldet
 * jeden Stand an den [beobachter]. Es läuft höchstens eine Aufnahme
 * gleichzeitig; das Mikrofon vergibt [AufnahmeRiegel].
 */
object AufnahmeKern {

    /**
     * Returns the object itself, so Java callers get an instance-style accessor.
     */
    @JvmStatic
    val geteilt: AufnahmeKern
        get() = this

    /** Empfänger für Zustandsänderungen; wird auf dem Hauptstrang aufgerufen. */
    @JvmStatic
    @Volatile
    var beobachter: ((Stand) -> Unit)? = null

    /**
     * Ob in der bisherigen Ansicht noch eine Aufnahme läuft; dann startet hier
     * keine, denn das Mikrofon gibt es nur einmal.
     */
    @JvmStatic
    @Volatile
    var fremdeAufnahmeLaeuft: (() -> Boolean)? = null

    /** Technik und Zustandsmaschine laufen auf einem eigenen Faden, nicht auf dem UI-Thread. */
    private val schlange: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ch.talviro.feldmodul.aufnahme").apply { isDaemon = true }
    }

    /**
     * The commands and queued tasks that touch the fields below take this lock, so changes from
     * the queue thread and from caller threads never interleave.
     */
    private val sperre = Any()

    // ── Zustand (nur unter [sperre] anfassen) ─────────────────────────────────
    private var zustand = AufnahmeZustand()
    /**
     * Non-null only while a MediaRecorder is live; rekorderSchliessen clears it before stopping.
     */
    private var recorder: MediaRecorder? = null
    /**
     * Outlives the recorder: it is kept after beenden, an interruption or a recorder error so the
     * file can still be delivered, and it is cleared only by abbrechen or zuruecksetzen.
     */
    private var aktuelleDatei: File? = null
    private var aktuelleProtokollLokal: String? = null
    private var aktuelleProtokollServerId: Long? = null
    private var aktuellerTitel: String? = null
    private var aktuelleKennung: String? = null
    /**
     * False when the recovery note could not be written; hinweisIntern then warns and
     * Stand.gesichert reports false.
     */
    private var zettelGeschrieben = false
    /**
     * Set by unterbrechungBegann; it makes fortsetzen throw nichtFortsetzbar and is copied into
     * Ergebnis.
     */
    private var unterbrochen = false
    /**
     * Guards wachenAufstellen so the audio watch is installed only once per recording.
     */
    private var wachenAngezogen = false
    /**
     * While true, a lost audio session does not count as an interruption.
     */
    private var kameraOffen = false

    // ── Öffentliche Domäntypen ────────────────────────────────────────────────

    data class Stand(
        val zustand: AufnahmeZustand.Zustand,
        val dauer: Double,
        val nimmtAuf: Boolean,
        val protokollLokal: String?,
        val protokollServerId: Long?,
        val titel: String?,
        val dateiname: String?,
        val hinweis: String,
        val gesichert: Boolean,
    ) {
        /**
         * Converts seconds to whole milliseconds by truncation, so dauer 12.3456 becomes 12345.
         * Null fields are left out rather than stored as null.
         */
        val alsWoerterbuch: Map<String, Any>
            get() = buildMap {
                put("zustand", zustand.rohwert)
                put("dauerMs", (dauer * 1000).toLong())
                put("nimmtAuf", nimmtAuf)
                put("hinweis", hinweis)
                put("gesichert", gesichert)
                protokollLokal?.let { put("protokollLokal", it) }
                protokollServerId?.let { put("protokollServerId", it) }
                titel?.let { put("titel", it) }
                dateiname?.let { put("dateiname", it) }
            }
    }

    /**
     * Returned by beenden; kennung identifies the recovery note for this file.
     */
    data class Ergebnis(
        val dateiname: String,
        val dauer: Double,
        val unterbrochen: Boolean,
        val kennung: String,
    )

    /**
     * Carries the outcome of starten, because starten finishes on the queue thread instead of
     * returning or throwing.
     */
    sealed class Antwort {
        data class Erfolg(val stand: Stand) : Antwort()
        data class Fehlschlag(val fehler: Exception) : Antwort()
    }

    fun interface Empfang {
        fun empfangen(antwort: Antwort)
    }

    sealed class Fehler(override val message: String) : Exception(message) {
        object mikrofonVerweigert : Fehler(AudioLage.Fehler.mikrofonVerweigert.message)
        object laeuftBereits : Fehler("Es laeuft bereits eine Aufnahme.")
        object keineAufnahme : Fehler("Es laeuft keine Aufnahme.")
        object nichtFortsetzbar : Fehler(
            "Nach einer Unterbrechung laesst sich die Aufnahme nicht fortsetzen. " +
                "Bitte schliessen Sie sie ab — das bisher Aufgenommene ist gesichert."
        )
        object dateiFehlt : Fehler("Die Aufnahmedatei ist nicht mehr auffindbar.")
        data class zuWenigSpeicher(val text: String) : Fehler(text)
        data class belegt(val text: String) : Fehler(text)
        data class uebergang(val text: String) : Fehler(text)
        /**
         * Puts the cause in the message, so grund "prepare failed" yields "Die Aufnahme liess sich
         * nicht starten (prepare failed)."
         */
        data class rekorderAbgelehnt(val grund: String) :
            Fehler("Die Aufnahme liess sich nicht starten ($grund).")
    }

    /** Wer eine Unterbrechung ausgelöst hat; wird mit der Meldung mitgeschickt. */
    private enum class Quelle(val rohwert: String) {
        /**
         * rohwert is sent as the "quelle" entry of the interruption payload.
         */
        audiositzung("audiositzung"),
        anruf("anruf"),
    }

    // ── Befehle ───────────────────────────────────────────────────────────────

    @JvmStatic
    fun stand(): Stand = synchronized(sperre) { standIntern() }

    /**
     * Returns null once the state is abgeschlossen, even though aktuelleKennung stays set until
     * abgeholt or abbrechen resets it.
     */
    @JvmStatic
    val laufendeKennung: String?
        get() = synchronized(sperre) { if (zustand.abgeschlossen) null else aktuelleKennung }

    /**
     * Prüft den Speicher, nimmt das Mikrofon, meldet die Aufnahme an und
     * beginnt. Jeder Schritt, der scheitert, nimmt die vorigen zurück — die
     * Reihenfolge ist der Vertrag.
     */
    @JvmStatic
    @JvmOverloads
    fun starten(
        protokollLokal: String?,
        protokollServerId: Long? = null,
        titel: String? = null,
        fertig: Empfang,
    ) {
        // The whole start runs on the queue thread, so fertig is called there and not on the main
        // thread. The permission check happens before the lock is taken.
        schlange.execute {
            // Ohne Mikrofonerlaubnis gar nicht erst beginnen.
            if (!AudioLage.erlaubnisDa) {
                fertig.empfangen(Antwort.Fehlschlag(Fehler.mikrofonVerweigert))
                return@execute
            }
            try {
                // Any exception from startenIntern, Fehler or not, reaches the caller as
                // Fehlschlag.
                val stand = synchronized(sperre) {
                    startenIntern(protokollLokal, protokollServerId, titel)
                }
                fertig.empfangen(Antwort.Erfolg(stand))
            } catch (fehler: Exception) {
                fertig.empfangen(Antwort.Fehlschlag(fehler))
            }
        }
    }

    @Throws(Fehler::class)
    private fun startenIntern(protokollLokal: String?, protokollServerId: Long?, titel: String?): Stand {
        // Refuses while a recorder exists or while the state is neither bereit nor abgeschlossen,
        // so a finished recording that has not been collected does not block a new start.
        if (recorder != null || (zustand.zustand != AufnahmeZustand.Zustand.bereit && !zustand.abgeschlossen)) {
            throw Fehler.laeuftBereits
        }

        // 1) Speicher — vor dem Mikrofon.
        val lage = speicherLage()
        if (!lage.startErlaubt) {
            throw Fehler.zuWenigSpeicher(SpeicherSchwelle.klartext(lage))
        }

        // 2) Mikrofon — nur wenn es frei ist.
        val inhaber = AufnahmeRiegel.Inhaber.nativ
        val vergabe = AufnahmeRiegel.geteilt.anfordern(inhaber)
        if (!vergabe.erhalten) {
            throw Fehler.belegt(AufnahmeRiegel.klartext(vergabe))
        }

        // Eine Aufnahme aus der bisherigen Ansicht hat Vorrang.
        if (fremdeAufnahmeLaeuft?.invoke() == true) {
            // The try/finally below is not active yet, so the microphone claim has to be given
            // back here before throwing.
            AufnahmeRiegel.geteilt.zurueckgeben(inhaber)
            throw Fehler.belegt(
                "Auf diesem Geraet laeuft noch eine Aufnahme aus der bisherigen Ansicht. " +
                    "Bitte schliessen Sie sie zuerst ab."
            )
        }

        // These flags drive the finally block: any throw after the microphone was claimed gives
        // the claim back, and removes the note if one was written.
        var gestartet = false
        var zettelSicher = false
        var kennung: String? = null

        try {
            // 3) Zettel für die Wiederherstellung vor dem Start.
            FeldDatenbank.ordnerAnlegen(FeldDatenbank.medienOrdner)
            // A random UUID in the file name keeps each recording from overwriting an earlier file
            // in the media folder.
            val datei = File(FeldDatenbank.medienOrdner, "aufnahme-${UUID.randomUUID()}.m4a")
            // The identifier is derived from the file name before the note is written, so the
            // finally block can forget the note by the same identifier.
            kennung = LaufendeAufnahme.kennung(datei.name)
            // A failed note does not stop the start; zettelSicher simply stays false, and the user
            // later sees the warning from hinweisIntern.
            try {
                LaufendeAufnahme.merken(datei.name, protokollLokal, protokollServerId, titel)
                zettelSicher = true
            } catch (e: Exception) {
                Log.w(TAG, "Zettel nicht schreibbar: ${e.javaClass.simpleName}")
            }

            // 4) Audiositzung und Vordergrunddienst, danach der Rekorder.
            AudioLage.aufnahmeBeginnen()
            AufnahmeDienst.anlaufen(System.currentTimeMillis(), titel)

            val neuerRecorder: MediaRecorder
            try {
                // If the recorder cannot be built, the audio session and the service are undone
                // here. The microphone claim and the note are undone by the finally block.
                neuerRecorder = recorderBauen(datei)
            } catch (e: Exception) {
                AudioLage.freigeben()
                AufnahmeDienst.beenden()
                // recorderBauen already throws rekorderAbgelehnt, so that error passes through
                // unchanged; any other exception is wrapped.
                throw if (e is Fehler) e else Fehler.rekorderAbgelehnt(e.message ?: e.javaClass.simpleName)
            }

            // The fields of a previous finished recording are overwritten only after the new
            // recorder is running.
            recorder = neuerRecorder
            aktuelleDatei = datei
            aktuelleProtokollLokal = protokollLokal
            aktuelleProtokollServerId = protokollServerId
            aktuellerTitel = titel
            aktuelleKennung = kennung
            zettelGeschrieben = zettelSicher
            unterbrochen = false
            zustand = AufnahmeZustand()

            schalten(AufnahmeZustand.Ereignis.starten)
            wachenAufstellen()
            gestartet = true

            // meldeStand informs the observer and also returns the Stand that starten hands to
            // fertig.
            return meldeStand()
        } finally {
            if (!gestartet) {
                AufnahmeRiegel.geteilt.zurueckgeben(inhaber)
                // Den Zettel einer nie begonnenen Aufnahme wieder entfernen.
                if (zettelSicher && kennung != null) LaufendeAufnahme.vergessen(kennung)
            }
        }
    }

    @JvmStatic
    @Throws(Fehler::class)
    fun pausieren() {
        // The state is switched before the recorder is paused, so a refused transition throws
        // Fehler.uebergang and leaves the recorder running.
        synchronized(sperre) {
            val r = recorder ?: throw Fehler.keineAufnahme
            schalten(AufnahmeZustand.Ereignis.pausieren)
            r.pause()
            meldeStand()
        }
    }

    @JvmStatic
    @Throws(Fehler::class)
    fun fortsetzen() {
        synchronized(sperre) {
            // Once an interruption has closed the recorder, the caller gets nichtFortsetzbar
            // instead of the generic keineAufnahme.
            val r = recorder ?: throw if (unterbrochen) Fehler.nichtFortsetzbar else Fehler.keineAufnahme
            schalten(AufnahmeZustand.Ereignis.fortsetzen)
            try {
                r.resume()
            } catch (e: Exception) {
                schaltenStill(
                    AufnahmeZustand.Ereignis.fehler("Die Aufnahme liess sich nicht fortsetzen.")
                )
                meldeStand()
                throw Fehler.rekorderAbgelehnt(e.message ?: e.javaClass.simpleName)
            }
            meldeStand()
        }
    }

    /** Stoppt und behält die Datei. */
    @JvmStatic
    @Throws(Fehler::class)
    fun beenden(): Ergebnis = synchronized(sperre) {
        // Checks for the file, not the recorder, so a recording can still be finished after an
        // interruption or a recorder error has already closed the recorder.
        val datei = aktuelleDatei ?: throw Fehler.keineAufnahme
        if (!zustand.abgeschlossen) {
            schalten(AufnahmeZustand.Ereignis.beenden)
        }
        // aufraeumen calls rekorderSchliessen again; that second call does nothing because
        // recorder is already null.
        rekorderSchliessen()
        aufraeumen(dateiLoeschen = false)

        // This check runs after cleanup, so resources are released even when dateiFehlt is thrown.
        if (!datei.exists()) throw Fehler.dateiFehlt
        val ergebnis = Ergebnis(
            dateiname = datei.name,
            dauer = zustand.dauer,
            unterbrochen = unterbrochen,
            kennung = aktuelleKennung ?: LaufendeAufnahme.kennung(datei.name),
        )
        meldeStand()
        ergebnis
    }

    /** Stoppt, löscht Datei und Zettel und meldet den zurückgesetzten Stand. */
    @JvmStatic
    fun abbrechen() = synchronized(sperre) {
        // Uses the silent switch, so cancelling never throws on a refused transition. The note is
        // forgotten before aufraeumen deletes the file.
        schaltenStill(AufnahmeZustand.Ereignis.abbrechen)
        rekorderSchliessen()
        aktuelleKennung?.let { LaufendeAufnahme.vergessen(it) }
        aufraeumen(dateiLoeschen = true)
        zuruecksetzen()
    }

    /**
     * Räumt den abgeschlossenen Zustand weg. Die Datei wird hier nicht
     * gelöscht.
     */
    @JvmStatic
    fun abgeholt() = synchronized(sperre) {
        // Only a finished recording is reset; a running one is left alone.
        if (zustand.abgeschlossen) zuruecksetzen()
    }

    @JvmStatic
    fun kamera(offen: Boolean) {
        // Queued so the camera flag is changed in order with the interruption tasks on the same
        // thread.
        schlange.execute {
            synchronized(sperre) {
                kameraOffen = offen
            }
        }
    }

    // ── Wachen ────────────────────────────────────────────────────────────────

    private fun wachenAufstellen() {
        if (wachenAngezogen) return
        // The watch runs on whatever thread AudioLage uses, so both handlers only queue their
        // work. Ducking is ignored.
        AudioLage.wache = { aenderung ->
            when (aenderung) {
                AudioLage.Aenderung.verloren -> unterbrechungBegann(Quelle.audiositzung)
                AudioLage.Aenderung.zurueck -> unterbrechungVorbei()
                AudioLage.Aenderung.geduckt -> Unit
            }
        }
        wachenAngezogen = true
    }

    private fun wachenAbbauen() {
        AudioLage.wache = null
        wachenAngezogen = false
    }

    /**
     * Closes the recorder and releases the audio session and the service. It keeps the file, the
     * microphone claim and the watch, so the end of the interruption can still arrive. The claim
     * is returned later by aufraeumen.
     */
    private fun unterbrechungBegann(quelle: Quelle) {
        schlange.execute {
            synchronized(sperre) {
                if (!zustand.nimmtAuf || unterbrochen) return@execute
                // Ein Verlust der Audiositzung bei offener Kamera unterbricht nicht.
                if (quelle == Quelle.audiositzung && kameraOffen) return@execute
                unterbrochen = true
                schaltenStill(AufnahmeZustand.Ereignis.unterbrochen)
                rekorderSchliessen()
                AudioLage.freigeben()
                AufnahmeDienst.beenden()
                // Copies the Stand map and adds the source, so the payload contains every Stand
                // entry plus "quelle".
                val nutzlast = LinkedHashMap<String, Any>(meldeStand().alsWoerterbuch)
                nutzlast["quelle"] = quelle.rohwert
                FeldMelder.melden("aufnahmeUnterbrochen", nutzlast)
            }
        }
    }

    private fun unterbrechungVorbei() {
        schlange.execute {
            synchronized(sperre) {
                // Runs only after an interruption; the false argument marks the recording as not
                // resumable.
                if (!unterbrochen) return@execute
                // Nach einer Unterbrechung ist die Aufnahme nicht fortsetzbar.
                schaltenStill(AufnahmeZustand.Ereignis.unterbrechungVorbei(false))
                meldeStand()
            }
        }
    }

    private fun onRekorderFehler(was: Int) {
        // Only MEDIA_ERROR_SERVER_DIED gets the reset message; every other error code gets the
        // generic one.
        val meldung = if (was == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
            "Das Audio-System des Geraets wurde zurueckgesetzt. Die Aufnahme bis dahin ist gesichert."
        } else {
            "Die Aufnahme wurde vom System unsauber beendet."
        }
        schlange.execute {
            synchronized(sperre) {
                // Errors that arrive after the recording was finished or cleared are ignored.
                if (zustand.abgeschlossen || aktuelleDatei == null) return@execute
                Log.w(TAG, "Rekorderfehler $was")
                schaltenStill(AufnahmeZustand.Ereignis.fehler(meldung))
                rekorderSchliessen()
                AudioLage.freigeben()
                AufnahmeDienst.beenden()
                // Unlike an interruption, an error also removes the audio watch. The microphone
                // claim stays taken until beenden or abbrechen.
                wachenAbbauen()
                FeldMelder.melden("aufnahmeFehler", meldeStand().alsWoerterbuch)
            }
        }
    }

    /**
     * Schließt den Rekorder sofort und gibt die Audiositzung frei, ohne den
     * Zustand umzuschalten.
     */
    @JvmStatic
    fun notbremse() {
        // Runs on the caller's thread and leaves the state, the file, the service and the
        // microphone claim untouched.
        synchronized(sperre) {
            if (recorder == null || zustand.abgeschlossen) return
            rekorderSchliessen()
            AudioLage.freigeben()
        }
    }

    private fun rekorderSchliessen() {
        val r = recorder ?: return
        // The field is cleared before stop, so repeated calls do nothing and a throwing stop still
        // leaves it cleared. reset may fail, but release always runs.
        recorder = null
        try {
            r.stop()
        } catch (e: Exception) {
            // stop() wirft, wenn so gut wie nichts aufgezeichnet wurde.
            Log.w(TAG, "Rekorder nicht sauber beendet: ${e.javaClass.simpleName}")
        } finally {
            runCatching { r.reset() }
            r.release()
        }
    }

    /** AAC, 44,1 kHz, Mono, 96 kbit/s. */
    @Throws(Fehler::class)
    private fun recorderBauen(ziel: File): MediaRecorder {
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the recorder is built with a context; older versions use the deprecated
            // no-argument constructor.
            MediaRecorder(FeldUmgebung.context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        try {
            // MediaRecorder requires this order: source, then output format, then the encoder
            // settings and output file, then prepare and start.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44100)
            r.setAudioChannels(1)
            r.setAudioEncodingBitRate(96000)
            r.setOutputFile(ziel.absolutePath)
            // Errors during recording reach onRekorderFehler, which queues its work under the
            // lock.
            r.setOnErrorListener { _, what, _ -> onRekorderFehler(what) }
            r.prepare()
            r.start()
        } catch (e: Exception) {
            // A half-configured recorder is released here, so the caller never gets a recorder it
            // would have to free.
            runCatching { r.reset() }
            r.release()
            throw Fehler.rekorderAbgelehnt(e.message ?: e.javaClass.simpleName)
        }
        return r
    }

    // ── Hilfen ────────────────────────────────────────────────────────────────

    @Throws(Fehler::class)
    private fun schalten(ereignis: AufnahmeZustand.Ereignis) {
        try {
            // A refused transition becomes Fehler.uebergang, so callers only ever see Fehler
            // types.
            zustand.annehmen(ereignis)
        } catch (e: AufnahmeZustand.UebergangVerboten) {
            throw Fehler.uebergang(e.beschreibung)
        }
    }

    private fun schaltenStill(ereignis: AufnahmeZustand.Ereignis) {
        try {
            // Used on teardown and error paths, where a refused transition is only logged.
            zustand.annehmen(ereignis)
        } catch (e: AufnahmeZustand.UebergangVerboten) {
            // Ein Abbau ist kein Ort fürs Werfen.
            Log.i(TAG, e.beschreibung)
        }
    }

    /**
     * The file is deleted only when asked. beenden keeps aktuelleDatei, so the reported Stand
     * still carries the file name.
     */
    private fun aufraeumen(dateiLoeschen: Boolean) {
        rekorderSchliessen()
        AudioLage.freigeben()
        AufnahmeDienst.beenden()
        AufnahmeRiegel.geteilt.zurueckgeben(AufnahmeRiegel.Inhaber.nativ)
        wachenAbbauen()
        if (dateiLoeschen) {
            aktuelleDatei?.delete()
            aktuelleDatei = null
        }
    }

    private fun zuruecksetzen() {
        // A fresh AufnahmeZustand returns the machine to its initial state; the new Stand is
        // reported to the observer at the end.
        zustand = AufnahmeZustand()
        aktuelleDatei = null
        aktuelleProtokollLokal = null
        aktuelleProtokollServerId = null
        aktuellerTitel = null
        aktuelleKennung = null
        zettelGeschrieben = false
        unterbrochen = false
        meldeStand()
    }

    private fun standIntern(): Stand = Stand(
        zustand = zustand.zustand,
        dauer = zustand.dauer,
        nimmtAuf = zustand.nimmtAuf,
        protokollLokal = aktuelleProtokollLokal,
        protokollServerId = aktuelleProtokollServerId,
        titel = aktuellerTitel,
        dateiname = aktuelleDatei?.name,
        hinweis = hinweisIntern(),
        gesichert = zettelGeschrieben,
    )

    /**
     * The first matching case wins. For example, an interrupted recording without a note still
     * shows the note warning until it is finished.
     */
    private fun hinweisIntern(): String = when {
        // Zuerst der Hinweis auf die fehlende lokale Sicherung.
        !zustand.abgeschlossen && aktuelleDatei != null && !zettelGeschrieben ->
            "Achtung: diese Aufnahme laesst sich nach einem Absturz nicht wiederherstellen " +
                "(die lokale Sicherung liess sich nicht anlegen). Bitte schliessen Sie sie " +
                "frueher ab als sonst."
        unterbrochen ->
            "Ein Anruf hat die Aufnahme unterbrochen. Das bisher Aufgenommene ist gesichert — " +
                "bitte schliessen Sie die Aufnahme ab."
        zustand.zustand == AufnahmeZustand.Zustand.fehler ->
            zustand.fehlergrund ?: "Die Aufnahme wurde vom System beendet."
        else -> ""
    }

    /** Meldet den aktuellen Stand auf dem Hauptstrang an den Beobachter. */
    private fun meldeStand(): Stand {
        // The Stand is built on the current thread under the lock and then posted. The observer is
        // read once, so a later change does not affect this report.
        val s = standIntern()
        beobachter?.let { empfaenger -> FeldUmgebung.aufHauptstrang { empfaenger(s) } }
        return s
    }

    @JvmStatic
    fun speicherLage(): SpeicherSchwelle.Lage {
        // SpeicherSchwelle decides from the free byte count whether a start is allowed.
        return SpeicherSchwelle.pruefen(freieBytes())
    }

    @JvmStatic
    fun freieBytes(): Long {
        // If the folder is unavailable, 0 free bytes are reported.
        val ordner: File = try {
            FeldUmgebung.ordner
        } catch (e: Exception) {
            return 0L
        }

        // From API 26, getAllocatableBytes also counts space the system could free by clearing
        // caches. Older versions, or a failed query, fall back to usableSpace.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val sm = FeldUmgebung.context.getSystemService(StorageManager::class.java)
                if (sm != null) {
                    val uuid = sm.getUuidForPath(ordner)
                    return sm.getAllocatableBytes(uuid)
                }
            } catch (e: Exception) {
                Log.i(TAG, "Speicherfrage abgelehnt: ${e.javaClass.simpleName}")
            }
        }
        return ordner.usableSpace
    }

    /**
     * Log tag shared by every log call in this object.
     */
    private const val TAG = "Feldmodul/Aufnahme"
}
