/*
 * Sends queued field jobs (protocol creation, media upload, participant state) to the server over
 * HttpURLConnection, and refreshes the local mirror with projects, protocols and persons. There
 * are two ways to run jobs. anstossen runs on the single schlange thread, claims as many due jobs
 * as there are free slots, and hands each one to the uploader pool. abarbeiten runs jobs inline on
 * the caller's thread and marks that thread through imWeckruf, so follow-up passes are suppressed
 * and token renewal blocks. Each job first gets a token through tokenBlockend and then goes to the
 * handler for its art. That handler books success or a failure class in Warteschlange and reports
 * events through FeldMelder. The laufende counter and the laufendeUploads set are shared between
 * threads and guarded by sperre.
 */
package ch.talviro.feldmodul

import android.util.Log

import ch.talviro.feldmodul.kern.TeilnehmerStand

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sendet die Aufträge der Warteschlange an den Server und hält den Spiegel
 * aktuell.
 *
 * Auf [schlange] läuft keine Netzanfrage; sie verteilt nur die fälligen
 * Aufträge an [uploader].
 */
object SyncDienst {

    private const val TAG = "Feldmodul/SyncDienst"

    /** Wie viele Aufträge gleichzeitig gesendet werden. */
    private const val GLEICHZEITIG = 3

    /** Wie lange höchstens auf die Antwort der Sitzung zum Token gewartet wird. */
    private const val TOKEN_WARTEN_S = 90L

    /** Lesezeitgrenze beim Datei-Upload (fünf Minuten). */
    private const val UPLOAD_LESE_ZEITGRENZE_MS = 300_000

    /** Ab dieser Länge wird ein Antwortkörper nicht weiter gelesen. */
    private const val KOERPER_GRENZE = 256 * 1024

    /** Verbindungs- und Lesezeitgrenze für sendende Anfragen. */
    private const val ZEITGRENZE_MS = 60_000

    /** Zeitgrenze für lesende Anfragen (GET). */
    private const val LESE_ZEITGRENZE_MS = 20_000

    /** Puffergröße beim Kopieren einer Datei in die Verbindung. */
    private const val PUFFER = 64 * 1024

    private val warteschlange = Warteschlange.geteilt
    private val sitzung = Sitzung.geteilt
    private val datenbank = FeldDatenbank.geteilt
    /**
     * All mirror writes in this object go through this instance, while queue and session calls go
     * straight to the Warteschlange and Sitzung objects.
     */
    private val spiegel = Spiegel.geteilt

    /** Einzelner Faden, der fällige Aufträge ausliest und verteilt. */
    private val schlange = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ch.talviro.feldmodul.sync").apply { isDaemon = true }
    }

    /** Fäden für die Netzanfragen, auch für das Warten auf den Token. */
    private val uploader = Executors.newFixedThreadPool(GLEICHZEITIG) { r ->
        Thread(r, "ch.talviro.feldmodul.sync-upload").apply { isDaemon = true }
    }
    /**
     * Guards laufende and laufendeUploads. laufende counts jobs in progress on both paths, so
     * while abarbeiten is running a job, anstossen sees one free slot fewer.
     */
    private val sperre = Any()
    private var laufende = 0

    /**
     * Upload-Ids der gerade laufenden Datei-Uploads.
     *
     * [starten] stellt beim Start nur die als laufend markierten Aufträge
     * zurück, deren Upload nicht hier eingetragen ist.
     */
    private val laufendeUploads = mutableSetOf<String>()

    /**
     * Wahr, während [abarbeiten] auf diesem Faden läuft: dann schiebt
     * [nachschieben] nichts nach, und der Token wird blockierend erneuert.
     */
    private val imWeckruf = ThreadLocal<Boolean?>()

    /**
     * Returns the object itself, so Java code can reach it the same way as the other shared
     * instances.
     */
    @JvmStatic
    val geteilt: SyncDienst
        get() = this

    /**
     * Set only inside a task on schlange, so the network observer is registered once, however
     * often starten is called.
     */
    @Volatile
    private var netzBeobachtet = false

    /**
     * Öffnet die Datenbank, beobachtet das Netz, stellt liegengebliebene
     * Aufträge zurück und stößt den ersten Durchlauf an.
     */
    @JvmStatic
    fun starten() {
        // The start work runs as a task on schlange, so it is serialized with the dispatch passes
        // that anstossen queues there.
        schlange.execute {
            if (!datenbankOffen()) return@execute
            Netzlage.starten()
            // A network-up signal only triggers a pass; a network-down signal is ignored.
            if (!netzBeobachtet) {
                netzBeobachtet = true
                Netzlage.beobachten { netzda ->
                    if (netzda) anstossen()
                }
            }
            // Als laufend markierte Aufträge ohne aktiven Upload zurückstellen.
            try {
                // The set of active uploads is copied under the lock before the reset. A job whose
                // POST is still streaming on an uploader thread is therefore not made due again
                // while it is being sent.
                Warteschlange.laufendeZuruecksetzen(synchronized(sperre) { laufendeUploads.toSet() })
            } catch (ausnahme: Exception) {
                Log.w(TAG, "Laufende Auftraege nicht zurueckstellbar: ${ausnahme.javaClass.simpleName}")
            }
            // This queues a further task on the same single-thread executor, so the first dispatch
            // runs only after this start task has finished.
            anstossen()
        }
    }

    /** Schickt die nächsten fälligen Aufträge, soweit Plätze frei sind. */
    @JvmStatic
    fun anstossen() {
        schlange.execute {
            if (!datenbankOffen()) return@execute
            // Free slots are computed once per pass. Example: with laufende = 1, frei = 2, and at
            // most two jobs are claimed; with three running, nothing is claimed.
            val frei = synchronized(sperre) { GLEICHZEITIG - laufende }
            if (frei > 0) {
                val offen = faellige(frei)
                for (auftrag in offen) {
                    // The slot is counted on schlange before the pool task starts, so a following
                    // pass already sees it as taken even if the task has not begun.
                    synchronized(sperre) { laufende++ }
                    uploader.execute {
                        try {
                            starten(auftrag)
                        } catch (ausnahme: Throwable) {
                            // Auch ein Error muss den Platz wieder freigeben.
                            Log.w(TAG, "Auftrag ${auftrag.id} unerwartet gescheitert: ${ausnahme.javaClass.simpleName}")
                            // The job is booked as a technical failure, so the queue can retry it
                            // later instead of leaving it claimed.
                            technischGescheitert(auftrag, "Unerwarteter Fehler beim Senden.")
                        } finally {
                            synchronized(sperre) { laufende-- }
                        }
                    }
                }
            }
            // Liegt noch etwas offen, übernimmt die geplante Arbeit.
            val offen = try { Warteschlange.offeneAnzahl() } catch (ausnahme: Exception) { 0L }
            // The background job is scheduled whenever the queue still reports open jobs after
            // this pass, also when no slot was free.
            if (offen > 0) SyncArbeit.planen()
        }
    }

    // ------------------------------------------------------------------
    // Abarbeiten
    // ------------------------------------------------------------------

    /**
     * Arbeitet die Warteschlange auf dem aufrufenden Faden ab, jeden Auftrag
     * höchstens zweimal, und gibt die Bilanz zurück.
     */
    @JvmStatic
    fun abarbeiten(): Bilanz {
        // If the database cannot be opened, nothing is sent and the result reports zero open jobs.
        if (!datenbankOffen()) return Bilanz(0, 0L)
        // Counts the attempts per job id within this one call only; each call starts with an empty
        // map.
        val bereits = mutableMapOf<Long, Int>()
        var gesendet = 0
        // The flag is set for the whole loop and removed in the finally block, so the calling
        // thread does not keep the flag after this method returns.
        imWeckruf.set(true)
        try {
            while (true) {
                // Each round asks for one job at a time and skips, before claiming it, any job
                // already tried twice in this call, so a job that keeps failing and keeps coming
                // back due cannot keep the loop running forever.
                val offen = faellige(1) { (bereits[it.id] ?: 0) < 2 }
                // Only one candidate is fetched per round. If that candidate was already tried
                // twice, the list is empty and the loop ends, even if other due jobs stand behind
                // it.
                if (offen.isEmpty()) break
                for (auftrag in offen) {
                    // Example: job 7 fails and is counted 1; it comes back due and is counted 2;
                    // the next time it is filtered out before being claimed.
                    bereits[auftrag.id] = (bereits[auftrag.id] ?: 0) + 1
                    synchronized(sperre) { laufende++ }
                    try {
                        starten(auftrag)
                        // Failures are booked inside starten; only a job the server took counts.
                        val stand = try { Warteschlange.auftrag(auftrag.id) } catch (_: Exception) { null }
                        // The job is read again by id after starten has run. A read failure, or
                        // any state other than fertig, does not count as sent.
                        if (stand?.zustand == Warteschlange.Zustand.fertig) gesendet++
                    } catch (ausnahme: Throwable) {
                        Log.w(TAG, "Auftrag ${auftrag.id} unerwartet gescheitert: ${ausnahme.javaClass.simpleName}")
                        technischGescheitert(auftrag, "Unerwarteter Fehler beim Senden.")
                    } finally {
                        synchronized(sperre) { laufende-- }
                    }
                }
            }
        } finally {
            imWeckruf.remove()
        }
        val offen = try { Warteschlange.offeneAnzahl() } catch (_: Exception) { 0L }
        return Bilanz(gesendet, offen)
    }

    /**
     * Claims due jobs in three steps: gather orphaned jobs, read up to anzahl candidates, then
     * claim each one. The nehmen filter runs before claiming, so skipped jobs are never claimed.
     * The result can be shorter than anzahl.
     */
    private fun faellige(anzahl: Int, nehmen: (Warteschlange.Auftrag) -> Boolean = { true }): List<Warteschlange.Auftrag> {
        try {
            // Failing to gather orphaned jobs is only logged; reading the due jobs goes on.
            Warteschlange.verwaisteAnhalten()
        } catch (ausnahme: Exception) {
            Log.w(TAG, "Verwaiste nicht einsammelbar: ${ausnahme.javaClass.simpleName}")
        }
        val kandidaten = try {
            Warteschlange.naechste(anzahl)
        } catch (ausnahme: Exception) {
            Log.w(TAG, "Faellige nicht lesbar: ${ausnahme.javaClass.simpleName}")
            // A read failure yields no jobs, so anstossen dispatches nothing and the abarbeiten
            // loop ends.
            return emptyList()
        }
        // Nur behalten, was sich beanspruchen liess.
        return kandidaten.filter(nehmen).filter { auftrag ->
            try {
                // A claim that returns false or throws drops the job from the result, so it is
                // neither started nor counted as running.
                Warteschlange.beanspruchen(auftrag.id, null)
            } catch (ausnahme: Exception) {
                false
            }
        }
    }

    // ------------------------------------------------------------------
    // Ein Auftrag
    // ------------------------------------------------------------------

    private fun starten(auftrag: Warteschlange.Auftrag) {
        // Every job waits here for a token, up to TOKEN_WARTEN_S seconds, before any request is
        // made.
        val roh = tokenBlockend()
        val token = when (roh) {
            is Sitzung.Antwort.Erfolg -> roh.token
            is Sitzung.Antwort.Fehlschlag -> {
                // A refused renewal halts the job as a business failure that needs a new sign-in.
                // Every other token failure is booked as technical and can be retried.
                if (roh.fehler is Sitzung.Fehler.erneuerungAbgelehnt) {
                    fachlichAnhalten(
                        auftrag,
                        "Die Anmeldung ist abgelaufen. Bitte neu anmelden — " +
                            "die Aufnahme bleibt gespeichert.",
                    )
                } else {
                    technischGescheitert(auftrag, "Der Token liess sich nicht holen (${roh.fehler.message}).")
                }
                // Returns without nachschieben, so a token failure triggers no further pass from
                // here.
                return
            }
        }

        // Each art goes to exactly one handler, and each handler books its own outcome.
        when (auftrag.art) {
            Warteschlange.Art.protokollAnlage -> protokollAnlegen(auftrag, token)
            Warteschlange.Art.medienUpload -> dateiSenden(auftrag, token)
            Warteschlange.Art.teilnehmerStand -> teilnehmerSenden(auftrag, token)
        }
    }

    /**
     * Holt den Token und wartet auf diesem Faden höchstens [TOKEN_WARTEN_S]
     * Sekunden auf die Antwort.
     */
    private fun tokenBlockend(erzwingeErneuerung: Boolean = false): Sitzung.Antwort {
        // The result is passed from the callback thread to this thread through the reference and
        // the latch.
        val ergebnis = AtomicReference<Sitzung.Antwort?>(null)
        val fertig = CountDownLatch(1)
        // If the callback runs before the await below, the latch is already open and the await
        // returns at once.
        Sitzung.token(erzwingeErneuerung) { antwort ->
            ergebnis.set(antwort)
            fertig.countDown()
        }
        val rechtzeitig = try {
            fertig.await(TOKEN_WARTEN_S, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so the caller can still see the interrupt; the wait then
            // counts as a timeout.
            Thread.currentThread().interrupt()
            false
        }
        if (!rechtzeitig) return Sitzung.Antwort.Fehlschlag(Sitzung.Fehler.antwortUnbrauchbar)
        // The callback sets the value before counting down, so after a timely wait the value is
        // present; a null is treated like a timeout.
        return ergebnis.get() ?: Sitzung.Antwort.Fehlschlag(Sitzung.Fehler.antwortUnbrauchbar)
    }

    // ------------------------------------------------------------------
    // Anlegen
    // ------------------------------------------------------------------

    /**
     * Legt das Protokoll an und trägt die Server-Id in Warteschlange und
     * Spiegel nach.
     */
    private fun protokollAnlegen(auftrag: Warteschlange.Auftrag, token: String) {
        val projektId = auftrag.projektId
        // A job without a project can never succeed, so it is halted instead of retried.
        if (projektId == null) {
            fachlichAnhalten(auftrag, "Zu diesem Protokoll fehlt das Projekt.")
            return
        }
        val ziel = adresse("projects/$projektId/meetings")
        if (ziel == null) {
            technischGescheitert(auftrag, "Keine Serveradresse fuer die Protokoll-Anlage.")
            return
        }
        // Unlesbare Nutzlast ergibt einen leeren Körper.
        val body = auftrag.nutzlast
            ?.let { roh -> try { JSONObject(roh) } catch (_: Exception) { null } }
            ?: JSONObject()
        // The job's kennung is written in last, so it replaces any client_uuid that was in the
        // stored payload.
        body.put("client_uuid", auftrag.kennung)

        val antwort = anfragen(
            ziel, methode = "POST", token = token, zeitgrenze = ZEITGRENZE_MS,
            kopfzeilen = mapOf("Content-Type" to "application/json"),
            rumpf = body.toString().toByteArray(Charsets.UTF_8),
        )
        // No answer from the server: booked as technical, and the next pass is triggered.
        if (antwort.abbruch != null) {
            technischGescheitert(auftrag, "Die Anlage kam nicht durch (${antwort.abbruch}).")
            nachschieben()
            return
        }
        // Every non-2xx status goes to fehlschlagVerbuchen, which chooses between token renewal,
        // retry and halt.
        if (antwort.status !in 200..299) {
            fehlschlagVerbuchen(auftrag, antwort.status, antwort.text)
            return
        }

        val stamm = woerterbuch(antwort.text)
        // zahl accepts numbers and numeric strings, e.g. 42, 42.0 and "42" all give 42; a missing
        // or non-numeric id is a technical failure.
        val serverId = zahl(stamm?.get("id"))
        if (stamm == null || serverId == null) {
            technischGescheitert(auftrag, "Die Antwort auf die Anlage enthielt keine Protokoll-Id.")
            nachschieben()
            return
        }

        // The local protocol key, or else the job's own kennung, is the key for the queue entry
        // and for both mirror writes.
        val kennung = auftrag.protokollLokal ?: auftrag.kennung
        // Each of the three write steps has its own try, so a failure is only logged and the later
        // steps still run; the job is marked fertig even if the id could not be recorded.
        try { Warteschlange.serverIdEintragen(kennung, Warteschlange.Art.protokollAnlage, serverId) }
        catch (ausnahme: Exception) {
            Log.w(TAG, "Server-Id nicht in die Warteschlange eintragbar: ${ausnahme.javaClass.simpleName}")
        }
        try { spiegel.serverIdNachtragen(kennung, serverId, stamm); spiegel.teilnehmerServerIdNachtragen(kennung, serverId) }
        catch (ausnahme: Exception) {
            Log.w(TAG, "Server-Id $serverId liess sich nicht in den Spiegel nachtragen ($kennung): ${ausnahme.message ?: ausnahme.javaClass.simpleName}")
        }
        try { Warteschlange.alsFertigMarkieren(auftrag.id) }
        catch (ausnahme: Exception) {
            Log.w(TAG, "Auftrag ${auftrag.id} nicht als fertig markierbar: ${ausnahme.javaClass.simpleName}")
        }

        melden("auftragFertig", mapOf(
            "art" to auftrag.art.rohwert,
            "kennung" to auftrag.kennung,
            "protokollLokal" to kennung,
            "auftragId" to auftrag.id.toInt(),
            "serverId" to serverId.toInt(),
            "antwort" to stamm,
        ))
        nachschieben()
    }

    // ------------------------------------------------------------------
    // Teilnehmer
    // ------------------------------------------------------------------

    /**
     * Liest den Stand vom Server, führt ihn auf dem Gerät mit dem lokalen
     * zusammen und schreibt die Vereinigung per PUT zurück.
     */
    private fun teilnehmerSenden(auftrag: Warteschlange.Auftrag, token: String) {
        // Without the protocol's server id the job is booked as technical, so it can be retried
        // once the id exists.
        val serverId = auftrag.protokollServerId
        if (serverId == null) {
            technischGescheitert(auftrag, "Das Protokoll ist noch nicht beim Server.")
            return
        }
        val protokoll = try {
            eintrag("meetings/$serverId", token)
        } catch (ausnahme: Lesefehler) {
            // A status error carries the text already taken from the body, so a null body is
            // passed and the text is not parsed again.
            if (ausnahme is Lesefehler.status) {
                // The error text is already taken from the body; it is not parsed a second time.
                fehlschlagVerbuchen(auftrag, ausnahme.code, null, ausnahme.text)
                return
            }
            // Missing address, network failure or an unreadable body are all booked as technical,
            // followed by another pass.
            technischGescheitert(auftrag, "Der Stand im Buero war nicht lesbar (${ausnahme.message}).")
            nachschieben()
            return
        }
        // A missing or unreadable participants entry counts as an empty server list.
        val server = TeilnehmerStand.rohliste(protokoll["participants"])
            ?.let(TeilnehmerStand::ausRohliste)
            ?: emptyList()
        teilnehmerPutten(auftrag, token, serverId, server)
    }

    private fun teilnehmerPutten(auftrag: Warteschlange.Auftrag, token: String, serverId: Long, server: List<TeilnehmerStand.Person>) {
        val ziel = adresse("meetings/$serverId")
        if (ziel == null) {
            technischGescheitert(auftrag, "Keine Serveradresse fuer die Anwesenheit.")
            return
        }
        // A job without a payload is treated as an empty local list.
        val lokal = auftrag.nutzlast ?: "[]"
        // Der zuletzt gesendete Server-Stand als gemeinsame Basis der Zusammenführung.
        val merker = try {
            // A failed or empty read gives a null base, and the merge then runs without a common
            // base.
            spiegel.teilnehmerLesen(auftrag.protokollLokal, serverId)?.serverStand
        } catch (ausnahme: Exception) { null }
        // Three-way merge of the local list, the list just read from the server, and the state
        // that was last sent.
        val vereinigung = TeilnehmerStand.zusammenfuehren(
            TeilnehmerStand.ausJSON(lokal), server, merker?.let(TeilnehmerStand::ausJSON),
        )
        val rumpf = JSONObject().put("participants", JSONArray(TeilnehmerStand.alsJSON(vereinigung)))

        val antwort = anfragen(
            ziel, methode = "PUT", token = token, zeitgrenze = ZEITGRENZE_MS,
            kopfzeilen = mapOf("Content-Type" to "application/json"),
            rumpf = rumpf.toString().toByteArray(Charsets.UTF_8),
        )
        if (antwort.abbruch != null) {
            technischGescheitert(auftrag, "Die Anwesenheit kam nicht durch (${antwort.abbruch}).")
            nachschieben()
            return
        }
        if (antwort.status !in 200..299) {
            fehlschlagVerbuchen(auftrag, antwort.status, antwort.text)
            return
        }
        // Den gesendeten Stand als Basis für das nächste Mal merken.
        try { spiegel.teilnehmerServerStandSetzen(auftrag.protokollLokal, serverId, TeilnehmerStand.alsJSON(vereinigung)) }
        catch (ausnahme: Exception) { Log.w(TAG, "Der Server-Stand der Anwesenheit liess sich nicht merken ($serverId): ${ausnahme.message ?: ausnahme.javaClass.simpleName}") }
        // Fertig nur, wenn seither kein neuer Stand nachgerückt ist.
        val abgeschlossen = try { Warteschlange.standAbgeschlossen(auftrag.id, lokal) } catch (_: Exception) { false }
        // Ohne nachgerückten Stand gilt die Vereinigung auch am Gerät, damit die nächste
        // Änderung dort nicht löscht, was das Büro ergänzt hat.
        try { if (abgeschlossen) spiegel.teilnehmerSchreiben(auftrag.protokollLokal, serverId, TeilnehmerStand.alsJSON(vereinigung), Spiegel.Herkunft.server) }
        catch (ausnahme: Exception) { Log.w(TAG, "Die Anwesenheit liess sich am Geraet nicht nachtragen ($serverId): ${ausnahme.message ?: ausnahme.javaClass.simpleName}") }
        // The completion event is sent only for a completed job, and its count is the number of
        // merged persons.
        if (abgeschlossen) melden(
            "auftragFertig",
            mapOf(
                "art" to auftrag.art.rohwert,
                "kennung" to auftrag.kennung,
                "protokollLokal" to (auftrag.protokollLokal ?: ""),
                "auftragId" to auftrag.id.toInt(),
                "serverId" to serverId.toInt(),
                "anzahl" to vereinigung.size,
            ),
        )
        // Runs on both the completed and the not-completed path.
        nachschieben()
    }

    // ------------------------------------------------------------------
    // Spiegel
    // ------------------------------------------------------------------

    /** Lädt die Projekte und, mit [projektId], dessen Protokolle in den Spiegel. */
    @JvmStatic
    fun spiegelAktualisieren(projektId: Long?, abschluss: AbgleichEmpfang) {
        // The database is opened on schlange; on failure the callback gets the error on that
        // thread.
        schlange.execute {
            try {
                FeldDatenbank.oeffnen()
            } catch (ausnahme: Exception) {
                abschluss.empfangen(Abgleich.Fehlschlag(alsAusnahme(ausnahme)))
                return@execute
            }
            // Das Warten auf den Token gehört nicht auf diesen Faden.
            uploader.execute {
                val roh = tokenBlockend()
                if (roh is Sitzung.Antwort.Fehlschlag) {
                    // The callback runs on the pool thread, not on the caller's thread.
                    abschluss.empfangen(Abgleich.Fehlschlag(roh.fehler))
                    return@execute
                }
                val token = (roh as Sitzung.Antwort.Erfolg).token
                try {
                    // Projects are written before the protocols are read. If the protocol read
                    // fails, the projects stay written and the callback still gets Fehlschlag.
                    val projekte = liste("projects", token)
                    spiegel.projekteSchreiben(projekte)
                    if (projektId == null) {
                        abschluss.empfangen(Abgleich.Erfolg(mapOf("projekte" to projekte.size)))
                        return@execute
                    }
                    val protokolle = liste("projects/$projektId/meetings", token)
                    spiegel.protokolleSchreiben(projektId, protokolle)
                    abschluss.empfangen(Abgleich.Erfolg(mapOf("projekte" to projekte.size, "protokolle" to protokolle.size)))
                } catch (ausnahme: Exception) {
                    abschluss.empfangen(Abgleich.Fehlschlag(ausnahme))
                }
            }
        }
    }

    /**
     * Same pattern as spiegelAktualisieren: open the database on schlange, then wait for the token
     * and read the persons of one project on an uploader thread, with the callback running on that
     * thread.
     */
    @JvmStatic
    fun personenAktualisieren(projektId: Long, abschluss: AbgleichEmpfang) {
        schlange.execute {
            try {
                FeldDatenbank.oeffnen()
            } catch (ausnahme: Exception) {
                abschluss.empfangen(Abgleich.Fehlschlag(alsAusnahme(ausnahme)))
                return@execute
            }
            uploader.execute {
                val roh = tokenBlockend()
                if (roh is Sitzung.Antwort.Fehlschlag) {
                    abschluss.empfangen(Abgleich.Fehlschlag(roh.fehler))
                    return@execute
                }
                val token = (roh as Sitzung.Antwort.Erfolg).token
                try {
                    val personen = liste("projects/$projektId/persons", token)
                    spiegel.personenSchreiben(projektId, personen)
                    abschluss.empfangen(Abgleich.Erfolg(mapOf("personen" to personen.size)))
                } catch (ausnahme: Exception) {
                    abschluss.empfangen(Abgleich.Fehlschlag(ausnahme))
                }
            }
        }
    }

    /** Liest eine JSON-Liste von Objekten; alles andere ist [Lesefehler.unlesbar]. */
    private fun liste(pfad: String, token: String): List<Map<String, Any?>> {
        // Example: a body of [{"a":1},{"b":2}] gives two maps; an object body, or an array with a
        // non-object element such as [1], throws unlesbar.
        val feld = holen(pfad, token).text?.let { try { JSONArray(it) } catch (_: Exception) { null } }
            ?: throw Lesefehler.unlesbar(pfad)
        return buildList(feld.length()) {
            for (i in 0 until feld.length()) {
                val objekt = feld.optJSONObject(i) ?: throw Lesefehler.unlesbar(pfad)
                add(alsWoerterbuch(objekt))
            }
        }
    }

    /**
     * Like liste, but for one object; used to read a protocol before the participant merge.
     */
    private fun eintrag(pfad: String, token: String): Map<String, Any?> {
        val objekt = holen(pfad, token).text?.let { try { JSONObject(it) } catch (_: Exception) { null } }
            ?: throw Lesefehler.unlesbar(pfad)
        return alsWoerterbuch(objekt)
    }

    /** Antwort mit 2xx, sonst ein [Lesefehler]. */
    private fun holen(pfad: String, token: String): Netzantwort {
        // Without an API base from the session, the read fails before any request.
        val ziel = adresse(pfad) ?: throw Lesefehler.keineAdresse
        val antwort = anfragen(
            ziel, methode = "GET", token = token, zeitgrenze = LESE_ZEITGRENZE_MS,
            kopfzeilen = mapOf("Accept" to "application/json"),
        )
        if (antwort.abbruch != null) throw Lesefehler.netz(antwort.abbruch)
        // The error text is taken from the body's error or message field; without one, the message
        // names the status code.
        if (antwort.status !in 200..299) throw Lesefehler.status(antwort.status, fehlertext(antwort.text))
        return antwort
    }

    /** Warum ein Lesen beim Server scheiterte. */
    sealed class Lesefehler(override val message: String) : Exception(message) {
        object keineAdresse : Lesefehler("Keine Serveradresse — ist jemand angemeldet?")
        data class unlesbar(val pfad: String) : Lesefehler("Die Antwort auf $pfad war keine Liste.")
        /**
         * When the server sent an error text, that text becomes the message.
         */
        data class status(val code: Int, val text: String?) : Lesefehler(text ?: "Der Server antwortete $code.")
        data class netz(val grund: String) : Lesefehler(grund)
    }

    /**
     * Outcome of a mirror refresh: counts per kind on success, or the exception on failure.
     */
    sealed class Abgleich {
        data class Erfolg(val zahlen: Map<String, Any?>) : Abgleich()
        data class Fehlschlag(val fehler: Exception) : Abgleich()
    }

    /**
     * A functional interface, so Kotlin and Java callers can pass a lambda.
     */
    fun interface AbgleichEmpfang {
        fun empfangen(antwort: Abgleich)
    }

    // ------------------------------------------------------------------
    // Datei, streamend
    // ------------------------------------------------------------------

    private fun dateiSenden(auftrag: Warteschlange.Auftrag, token: String) {
        // The checks are ordered by outcome. Missing server id or address are technical and
        // retried; a missing file path or file is halted, because a retry cannot bring the file
        // back.
        val serverId = auftrag.protokollServerId
        if (serverId == null) {
            technischGescheitert(auftrag, "Zum Medium fehlt noch die Protokoll-Id.")
            return
        }
        val ziel = adresse("meetings/$serverId/upload-datei")
        if (ziel == null) {
            technischGescheitert(auftrag, "Keine Serveradresse fuer den Upload.")
            return
        }
        val relativ = auftrag.dateiPfad
        if (relativ == null) {
            fachlichAnhalten(auftrag, "Die Datei fehlt auf dem Geraet.")
            return
        }
        val datei = FeldDatenbank.medienDatei(relativ)
        if (!datei.exists()) {
            fachlichAnhalten(auftrag, "Die Datei ist auf dem Geraet nicht mehr vorhanden.")
            return
        }

        // Kopfzeilen: der Dateiname traegt Umlaute, also nicht roh.
        val kopfzeilen = HashMap<String, String>()
        // Without a stored mime type the file is sent as generic binary data.
        kopfzeilen["Content-Type"] = auftrag.mime ?: "application/octet-stream"
        // Example: a name of Bühne.jpg is sent as B%C3%BChne.jpg.
        kopfzeilen["X-Dateiname"] = kopfzeilenSicher(auftrag.dateiname ?: datei.name)
        kopfzeilen["X-Client-Uuid"] = auftrag.kennung
        kopfzeilen["X-Sortierung"] = auftrag.sortierung.toString()
        // The payload is sent as a caption only when it is non-empty, and it is encoded the same
        // way as the file name.
        auftrag.nutzlast?.takeIf { it.isNotEmpty() }?.let {
            kopfzeilen["X-Beschriftung"] = kopfzeilenSicher(it)
        }

        // Über die Upload-Id wird der Auftrag nach dem Senden neu gelesen.
        val uploadId = UUID.randomUUID().toString()
        // If the id cannot be stored, the lookup in uploadAuswerten may find no job, and the
        // answer is then not booked.
        try { Warteschlange.uploadIdEintragen(auftrag.id, uploadId) }
        catch (ausnahme: Exception) {
            Log.w(TAG, "Upload-Id nicht eintragbar: ${ausnahme.javaClass.simpleName}")
        }

        // While the id is in the set, the reset in starten leaves the job alone. The finally block
        // removes it even if the request throws.
        synchronized(sperre) { laufendeUploads.add(uploadId) }
        val antwort: Netzantwort
        try {
            antwort = anfragen(
                ziel, methode = "POST", token = token, zeitgrenze = ZEITGRENZE_MS,
                kopfzeilen = kopfzeilen, datei = datei,
                leseZeitgrenze = UPLOAD_LESE_ZEITGRENZE_MS,
            )
        } finally {
            synchronized(sperre) { laufendeUploads.remove(uploadId) }
        }
        uploadAuswerten(uploadId, antwort)
    }

    /** Wertet die Antwort auf einen Upload aus; der Auftrag wird über die Upload-Id neu gelesen. */
    private fun uploadAuswerten(uploadId: String, antwort: Netzantwort) {
        // The job is read again by upload id. If it is not found, nothing is booked and no further
        // pass is triggered.
        val auftrag = try { Warteschlange.auftrag(uploadId) } catch (_: Exception) { null } ?: return
        if (antwort.abbruch != null) {
            technischGescheitert(auftrag, "Der Upload brach ab (${antwort.abbruch}).")
            nachschieben()
            return
        }
        if (antwort.status !in 200..299) {
            fehlschlagVerbuchen(auftrag, antwort.status, antwort.text)
            return
        }

        // A 2xx answer whose body is empty or not a JSON object is retried, because it cannot be
        // told whether the server kept the file.
        val stamm = woerterbuch(antwort.text)
        if (stamm == null) {
            // 2xx ohne lesbaren Körper: als technischen Fehlschlag erneut versuchen.
            technischGescheitert(auftrag, "Die Antwort des Servers ging verloren (Verbindung weg?).")
            nachschieben()
            return
        }
        // Only non-empty strings in rejected count. Any such entry halts the job, and the file
        // stays on the device.
        val abgelehnt = textliste(stamm["rejected"])
        if (abgelehnt.isNotEmpty()) {
            fachlichAnhalten(auftrag, "Der Server konnte die Datei nicht lesen (${abgelehnt.joinToString(", ")}).")
            nachschieben()
            return
        }
        // The file is deleted even if marking the job fertig failed.
        try { Warteschlange.alsFertigMarkieren(auftrag.id) }
        catch (ausnahme: Exception) {
            Log.w(TAG, "Auftrag ${auftrag.id} nicht als fertig markierbar: ${ausnahme.javaClass.simpleName}")
        }
        aufraeumen(auftrag)
        melden(
            "auftragFertig",
            mapOf(
                "art" to auftrag.art.rohwert,
                "kennung" to auftrag.kennung,
                "auftragId" to auftrag.id.toInt(),
                "antwort" to stamm,
            ),
        )
        nachschieben()
    }

    /** Löscht nach erfolgreichem Upload die Datei und ihr Beiwerk. */
    private fun aufraeumen(auftrag: Warteschlange.Auftrag) {
        // The result of delete is ignored. The side files are removed even when deleting the main
        // file fails.
        val pfad = auftrag.dateiPfad ?: return
        try { FeldDatenbank.medienDatei(pfad).delete() }
        catch (ausnahme: Exception) {
            Log.w(TAG, "Datei nicht loeschbar: ${ausnahme.javaClass.simpleName}")
        }
        Fotomarkierung.beiwerkEntfernen(pfad)
    }

    // ------------------------------------------------------------------
    // Fehler verbuchen
    // ------------------------------------------------------------------

    /** Ordnet eine Fehlerantwort des Servers ein und verbucht sie. */
    private fun fehlschlagVerbuchen(auftrag: Warteschlange.Auftrag, status: Int, koerper: String?, text: String? = fehlertext(koerper)) {
        // The default text comes from the body; teilnehmerSenden passes the text explicitly and a
        // null body.
        val klasse = Warteschlange.deuten(status, text, auftrag.art)
        when (klasse) {
            is Warteschlange.Fehlerklasse.tokenAbgelaufen -> {
                try { Warteschlange.gescheitert(auftrag.id, klasse) } catch (ausnahme: Exception) {
                    Log.w(TAG, "Auftrag ${auftrag.id} nicht zurueckstellbar: ${ausnahme.javaClass.simpleName}")
                }
                tokenErneuernUndAnstossen()
                return
            }
            is Warteschlange.Fehlerklasse.technisch -> {
                technischGescheitert(
                    auftrag,
                    if (text != null) "Server $status: $text" else "Server antwortete $status.",
                )
                nachschieben()
                return
            }
            is Warteschlange.Fehlerklasse.fachlich -> fachlichAnhalten(auftrag, klasse.grund)
            else -> {
                try { Warteschlange.gescheitert(auftrag.id, klasse) } catch (ausnahme: Exception) {
                    Log.w(TAG, "Auftrag ${auftrag.id} nicht verbuchbar: ${ausnahme.javaClass.simpleName}")
                }
            }
        }
        nachschieben()
    }

    /**
     * Records the business failure and sends auftragAngehalten. It does not trigger a pass;
     * callers call nachschieben where one is needed.
     */
    private fun fachlichAnhalten(auftrag: Warteschlange.Auftrag, grund: String) {
        try {
            Warteschlange.gescheitert(auftrag.id, Warteschlange.Fehlerklasse.fachlich(grund))
        } catch (ausnahme: Exception) {
            Log.w(TAG, "Auftrag ${auftrag.id} nicht anhaltbar: ${ausnahme.javaClass.simpleName}")
        }
        val kennung = auftrag.protokollLokal ?: auftrag.kennung
        // Only protocol creations get the reason written into the mirror's protocol entry.
        if (auftrag.art == Warteschlange.Art.protokollAnlage) {
            try { spiegel.anlageGescheitert(kennung, grund) }
            catch (ausnahme: Exception) {
                Log.w(TAG, "Der Grund liess sich nicht an das Protokoll $kennung schreiben: ${ausnahme.message ?: ausnahme.javaClass.simpleName}")
            }
        }
        melden(
            "auftragAngehalten",
            mapOf(
                "art" to auftrag.art.rohwert,
                "kennung" to auftrag.kennung,
                "auftragId" to auftrag.id.toInt(),
                "protokollLokal" to kennung,
                "grund" to grund,
            ),
        )
    }

    /** Verbucht einen technischen Fehlschlag; gemeldet wird erst beim zehnten Versuch. */
    private fun technischGescheitert(auftrag: Warteschlange.Auftrag, anlass: String) {
        // gescheitert returns the attempt count; a failed booking gives 0.
        val versuche = try {
            Warteschlange.gescheitert(auftrag.id, Warteschlange.Fehlerklasse.technisch)
        } catch (ausnahme: Exception) {
            Log.w(TAG, "Auftrag ${auftrag.id} nicht verbuchbar: ${ausnahme.javaClass.simpleName}")
            0L
        }
        // Equality, not at-least, so the hang event is sent once, when the count reaches the
        // constant, and not on later attempts.
        if (versuche == Warteschlange.LEBENSZEICHEN_AB_VERSUCH) melden(
            "auftragHaengt",
            mapOf(
                "art" to auftrag.art.rohwert,
                "kennung" to auftrag.kennung,
                "auftragId" to auftrag.id.toInt(),
                "dateiname" to (auftrag.dateiname ?: ""),
                "versuche" to versuche.toInt(),
                "anlass" to anlass,
            ),
        )
    }

    /** Erneuert den Token und stößt danach wieder an; in [abarbeiten] nur blockierend erneuern. */
    private fun tokenErneuernUndAnstossen() {
        // In abarbeiten the renewal blocks, so the next round of the loop uses the renewed token;
        // its result is ignored.
        if (imWeckruf.get() == true) {
            tokenBlockend(true)
            return
        }
        // Outside abarbeiten, the callback triggers a pass whatever the renewal's outcome.
        Sitzung.token(true) { _ ->
            anstossen()
        }
    }

    /** Stößt den nächsten Durchlauf an, ausser während [abarbeiten]. */
    private fun nachschieben() {
        // In abarbeiten the loop itself picks the next job, so no pass is queued on schlange.
        if (imWeckruf.get() == true) return
        anstossen()
    }

    private fun melden(name: String, inhalt: Map<String, Any?>) =
        FeldMelder.melden(name, inhalt)

    /**
     * Example: {"error":"x","message":"y"} gives "x", and {"message":"y"} gives "y". A non-string
     * error falls back to message.
     */
    private fun fehlertext(koerper: String?): String? =
        woerterbuch(koerper)?.let { fehler -> (fehler["error"] as? String) ?: fehler["message"] as? String }

    /**
     * Fractional values are cut toward zero, e.g. 12.9 gives 12; strings must be whole numbers.
     */
    private fun zahl(wert: Any?): Long? = when (wert) {
        is Long -> wert
        is Int -> wert.toLong()
        is Double -> wert.toLong()
        is Number -> wert.toLong()
        is String -> wert.toLongOrNull()
        else -> null
    }

    /**
     * Throwables that are not Exceptions are wrapped with their message, or their class name if
     * there is no message.
     */
    private fun alsAusnahme(kaputt: Throwable): Exception =
        kaputt as? Exception ?: Exception(kaputt.message ?: kaputt.javaClass.simpleName)

    // ==================================================================
    // Netz
    // ==================================================================

    /**
     * Macht einen Text kopfzeilentauglich: er wird als UTF-8 kodiert, und jedes
     * Byte ausser A-Z, a-z, 0-9 und `-_.~` wird als `%XX` geschrieben.
     */
    private fun kopfzeilenSicher(text: String): String {
        val kodiert = StringBuilder(text.length + 8)
        for (byte in text.toByteArray(Charsets.UTF_8)) {
            // The mask gives 0..255, so each byte maps to one character and only the allowed ASCII
            // ranges pass through unchanged.
            val n = byte.toInt() and 0xFF
            val zeichen = n.toChar()
            if (zeichen in 'A'..'Z' || zeichen in 'a'..'z' || zeichen in '0'..'9' || zeichen in "-_.~") {
                kodiert.append(zeichen)
            } else kodiert.append('%').append(String.format("%02X", n))
        }
        val ergebnis = kodiert.toString()
        // An empty input gives an empty result, and "Datei" is sent instead.
        if (ergebnis.isEmpty()) return "Datei"
        return ergebnis
    }

    /** Baut die URL aus der API-Basis der Sitzung und dem Pfad. */
    private fun adresse(pfad: String): URL? {
        val basis = Sitzung.apiBasis ?: return null
        // Only one trailing slash is removed. Example: a base ending in /api/ with the path
        // projects gives …/api/projects.
        val ohneSchraeg = if (basis.endsWith("/")) basis.dropLast(1) else basis
        return try {
            URL("$ohneSchraeg/$pfad")
        } catch (_: Exception) {
            null
        }
    }

    /** `abbruch` ist gesetzt, wenn keine Antwort des Servers vorliegt. */
    private class Netzantwort(val status: Int, val text: String?, val abbruch: String?)

    private fun anfragen(
        ziel: URL,
        methode: String,
        token: String,
        zeitgrenze: Int,
        kopfzeilen: Map<String, String> = emptyMap(),
        rumpf: ByteArray? = null,
        datei: File? = null,
        leseZeitgrenze: Int = zeitgrenze,
    ): Netzantwort {
        /**
         * All exceptions are caught and returned as a Netzantwort, so callers check abbruch and
         * status instead of catching.
         */
        val verbindung = try {
            ziel.openConnection() as HttpURLConnection
        } catch (ausnahme: Exception) {
            return Netzantwort(0, null, "Die Serveradresse war nicht brauchbar (${ausnahme.javaClass.simpleName}).")
        }
        try {
            var leseFehler: IOException? = null
            verbindung.requestMethod = methode
            verbindung.connectTimeout = zeitgrenze
            verbindung.readTimeout = leseZeitgrenze
            verbindung.useCaches = false
            // Redirects are not followed, so a 3xx arrives as its status and is booked like any
            // other non-2xx answer.
            verbindung.instanceFollowRedirects = false
            verbindung.setRequestProperty("Authorization", "Bearer $token")
            // The caller's headers are set after Authorization, so a same-named caller header
            // would replace it.
            for ((name, wert) in kopfzeilen) verbindung.setRequestProperty(name, wert)

            if (datei != null) {
                val groesse = datei.length()
                verbindung.doOutput = true
                // The fixed length streams the file without buffering it whole in memory; the size
                // is taken before copying.
                verbindung.setFixedLengthStreamingMode(groesse)
                try {
                    datei.inputStream().use { eingang ->
                        verbindung.outputStream.use { ausgang ->
                            eingang.copyTo(ausgang, PUFFER)
                        }
                    }
                } catch (ausnahme: IOException) {
                    // Den Fehler merken und trotzdem nach dem Statuscode fragen.
                    leseFehler = ausnahme
                }
            } else {
                if (rumpf != null) {
                    verbindung.doOutput = true
                    verbindung.setFixedLengthStreamingMode(rumpf.size)
                    verbindung.outputStream.use { it.write(rumpf) }
                }
            }

            val status = try {
                verbindung.responseCode
            } catch (ausnahme: IOException) {
                // When no status can be read, the write error takes precedence over the read error
                // as the reason.
                val grund = leseFehler ?: ausnahme
                return Netzantwort(0, null, grund.message ?: grund.javaClass.simpleName)
            }
            // responseCode can return -1 when the answer is not valid HTTP; that is treated as no
            // answer.
            if (status <= 0) return Netzantwort(0, null, leseFehler?.message ?: "Der Server antwortete nicht.")
            return Netzantwort(status, koerperLesen(verbindung, status), null)
        } catch (ausnahme: Exception) {
            // Catches the rest, e.g. a failed write of a JSON body, which is not guarded on its
            // own.
            return Netzantwort(0, null, ausnahme.message ?: ausnahme.javaClass.simpleName)
        } finally {
            // The connection is closed on every path, including the early returns.
            verbindung.disconnect()
        }
    }

    /** Liest den Körper bis etwa [KOERPER_GRENZE] Zeichen; ein Lesefehler ergibt null. */
    private fun koerperLesen(verbindung: HttpURLConnection, status: Int): String? {
        val eingang = try {
            // Error statuses are read from errorStream, which can be null; then there is no body.
            if (status >= 400) verbindung.errorStream else verbindung.inputStream
        } catch (_: IOException) {
            null
        } ?: return null
        return try {
            eingang.use { stream ->
                val zpuffer = StringBuilder()
                val puffer = CharArray(4096)
                val leser = stream.reader(Charsets.UTF_8)
                while (true) {
                    val gelesen = leser.read(puffer)
                    if (gelesen <= 0) break
                    zpuffer.append(puffer, 0, gelesen)
                    // The limit is checked after each chunk, so the text can exceed the limit by
                    // up to 4095 characters. A JSON body cut off here fails to parse in
                    // woerterbuch.
                    if (zpuffer.length >= KOERPER_GRENZE) break
                }
                zpuffer.toString()
            }
        } catch (_: Exception) {
            null
        }
    }

    // ==================================================================
    // JSON
    // ==================================================================

    /** JSON-Objekt als Map, oder null bei leerem oder ungültigem Text. */
    private fun woerterbuch(text: String?): Map<String, Any?>? {
        // Empty or invalid text gives null. Callers treat null as an unreadable answer.
        if (text.isNullOrEmpty()) return null
        return try {
            alsWoerterbuch(JSONObject(text))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * LinkedHashMap keeps the keys in the order in which the object lists them.
     */
    private fun alsWoerterbuch(objekt: JSONObject): Map<String, Any?> =
        LinkedHashMap<String, Any?>(objekt.length()).also { woerterbuch ->
            for (schluessel in objekt.keys()) woerterbuch[schluessel] = alsBaustein(objekt.opt(schluessel))
        }

    private fun alsListe(feld: JSONArray): ArrayList<Any?> =
        ArrayList<Any?>(feld.length()).also { liste ->
            for (i in 0 until feld.length()) liste.add(alsBaustein(feld.opt(i)))
        }

    private fun alsBaustein(wert: Any?): Any {
        // JSON null and missing values become JSONObject.NULL, not Kotlin null, so zahl and the
        // as? casts treat them as absent.
        if (wert == null || wert === JSONObject.NULL) return JSONObject.NULL
        return when (wert) {
            is JSONObject -> alsWoerterbuch(wert)
            is JSONArray -> alsListe(wert)
            else -> wert
        }
    }

    /**
     * Example: ["a", "", 3] gives ["a"]; a value that is not a list gives an empty list.
     */
    private fun textliste(wert: Any?): List<String> =
        (wert as? List<*>)?.filterIsInstance<String>()?.filter { it.isNotEmpty() } ?: emptyList()

    /** Gesendete Aufträge und danach noch offene. */
    data class Bilanz(val gesendet: Int, val offen: Long)

    const val SESSION_KENNUNG = "ch.talviro.feldmodul.upload"

    /**
     * Called at the start of each pass; a failure is logged and that pass does nothing.
     */
    private fun datenbankOffen(): Boolean =
        try {
            FeldDatenbank.oeffnen()
            true
        } catch (ausnahme: Exception) {
            Log.w(TAG, "Lokale Datenbank liess sich nicht oeffnen: ${ausnahme.message ?: ausnahme.javaClass.simpleName}")
            false
        }
}
