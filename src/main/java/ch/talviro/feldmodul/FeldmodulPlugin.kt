/*
 * Bridges the web part's plugin calls to the app's native queue, session, mirror, sync and
 * recording singletons, and returns each result as a JSON object. Most methods follow the same
 * path: read and check arguments, open FeldDatenbank, act, often trigger SyncDienst, then answer
 * through antworten. antworten converts the map with Spiegel.alsJsonMitLeerwerten and rejects the
 * call if that conversion fails. Media arriving as a URI or as Base64 is placed in the media
 * folder under a name built from the kennung before its upload is queued. load wires native
 * messages to listener events and installs a foreign-recording probe; handleOnDestroy removes
 * both.
 */
package ch.talviro.feldmodul

import android.net.Uri
import android.util.Base64
import android.util.Log
import ch.talviro.feldmodul.kern.AufnahmeRiegel
import ch.talviro.feldmodul.kern.Meldeverteiler
import ch.talviro.feldmodul.kern.Sitzungswechsel
import ch.talviro.feldmodul.kern.StartEntscheid
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.IOException
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Die Capacitor-Bruecke des Feldmoduls.
 *
 * Sie uebersetzt JavaScript-Aufrufe in Aufrufe der nativen Kerne
 * ([Sitzung], [Warteschlange], [Spiegel], [SyncDienst]) und reicht das
 * Ergebnis als JSON-Antwort zurueck.
 */
@CapacitorPlugin(name = "Feldmodul")
class FeldmodulPlugin : Plugin() {

    /**
     * Shared instances kept for the mirror calls and for handing to NativeEinreihung.protokoll;
     * the other queue, session and sync calls here go through the type names directly.
     */
    private val warteschlange = Warteschlange.geteilt
    private val sitzung = Sitzung.geteilt
    private val sync = SyncDienst.geteilt
    private val spiegel = Spiegel.geteilt

    override fun load() {
        // Stores the plugin context in FeldUmgebung before the subscription and probe below are
        // set up.
        FeldUmgebung.merken(context)
        // Meldungen der nativen Kerne gehen als Listener-Ereignis an den Web-Teil.
        FeldMelder.abonnieren(Meldeverteiler.Abonnent.bruecke) { name, inhalt ->
            notifyListeners(name, alsMeldung(name, inhalt))
        }
        // The probe lambda captures this plugin instance, so handleOnDestroy sets it back to null
        // to stop AufnahmeKern from calling into a destroyed bridge.
        AufnahmeKern.geteilt.fremdeAufnahmeLaeuft = { fremdpluginNimmtAuf() }
    }

    /**
     * Reverses both registrations made in load, using the same bruecke subscriber key.
     */
    override fun handleOnDestroy() {
        FeldMelder.abbestellen(Meldeverteiler.Abonnent.bruecke)
        AufnahmeKern.geteilt.fremdeAufnahmeLaeuft = null
    }

    /**
     * Nimmt das Plugin "CapacitorAudioRecorder" gerade auf? Gefragt wird per
     * Reflexion ueber dessen Methode "talviroNimmtAuf".
     */
    private fun fremdpluginNimmtAuf(): Boolean {
        // Without a bridge or a registered plugin of that name, there is nothing to ask, so no
        // foreign recording is assumed.
        val instanz = bridge?.getPlugin("CapacitorAudioRecorder")?.instance ?: return false
        return try {
            // A result that is not a Boolean, for example null, also counts as false.
            instanz.javaClass.getMethod("talviroNimmtAuf").invoke(instanz) as? Boolean ?: false
        } catch (e: Exception) {
            // Methode fehlt oder schlaegt fehl: gilt als keine laufende Aufnahme.
            false
        }
    }

    // ==== Erwachen ======================================================================

    @PluginMethod
    fun echo(call: PluginCall) {
        // A missing wert is echoed as an empty string; the reply also carries MODUL_VERSION, so
        // the web part can check which native build it is talking to.
        antworten(call, mapOf(
            "wert" to (call.getString("wert", "") ?: ""),
            "version" to MODUL_VERSION,
            "quelle" to "nativ-android"
        ))
    }

    // ==== Sitzung ======================================================================================

    @PluginMethod
    fun sitzungSetzen(call: PluginCall) {
        // ok reports only whether the session was stored; the steps below run even when it is
        // false.
        val access = call.getString("accessToken")
        val ok = Sitzung.uebernehmen(
            access,
            call.getString("refreshToken"),
            call.getString("apiBasis"),
            call.getString("land")
        )
        // The user id is read from the access token; without a token, null is passed, and the
        // returned decision is echoed to the caller by its enum name.
        val beschluss = Abmeldeweg.nachWiederanmeldung(access?.let { Sitzung.nutzerId(it) })
        // The switch back to the field frame happens only when the decision says to keep working
        // and the frame switch is on.
        if (beschluss == Sitzungswechsel.Beschluss.weiterarbeiten && FeldRahmenSchalter.an) {
            BueroUebergang.zurueckInsFeld()
        }
        // Sync is triggered on every session update, so queued jobs can proceed with the new
        // tokens.
        SyncDienst.anstossen()
        antworten(call, mapOf(
            "ok" to ok,
            "sitzungswechsel" to beschluss.name,
            "fehler" to if (ok) "" else "Ablage-Schreiben fehlgeschlagen"
        ))
    }

    /**
     * The reply is sent from the Sitzung callback; on failure token is empty and abgemeldet tells
     * the web part whether the session is gone.
     */
    @PluginMethod
    fun tokenHolen(call: PluginCall) {
        val erneuern = call.getBoolean("erneuern", false) ?: false
        Sitzung.token(erneuern) { ergebnis ->
            when (ergebnis) {
                is Sitzung.Antwort.Erfolg ->
                    antworten(call, mapOf("token" to ergebnis.token))
                is Sitzung.Antwort.Fehlschlag ->
                    antworten(call, mapOf(
                        "token" to "",
                        "fehler" to ergebnis.fehler.message,
                        "abgemeldet" to ergebnis.fehler.sitzungWeg
                    ))
            }
        }
    }

    /**
     * Abmelden ueber den [Abmeldeweg]. Laeuft noch eine Aufnahme, kommt statt
     * der Abmeldung eine Rueckfrage mit Zustand und Klartext zurueck.
     */
    @PluginMethod
    fun abmelden(call: PluginCall) {
        // aufnahmeVerwerfen defaults to false, so a running recording produces a rueckfrage with
        // its state and text instead of a logout.
        val ergebnis = Abmeldeweg.gehen(call.getBoolean("aufnahmeVerwerfen", false) ?: false)
        when (ergebnis) {
            is Abmeldeweg.Ergebnis.rueckfrage -> antworten(call, mapOf(
                "ok" to false,
                "nativ" to true,
                "aufnahmeLaeuft" to true,
                "zustand" to ergebnis.zustand.rohwert,
                "klartext" to ergebnis.klartext
            ))
            is Abmeldeweg.Ergebnis.abgemeldet ->
                antworten(call, mapOf("ok" to true, "nativ" to true))
        }
    }

    // ==== Einreihen: Schreibwege =======================================================

    /** Reiht eine Protokoll-Anlage mit ihren Feldern in die Warteschlange ein. */
    @PluginMethod
    fun protokollEinreihen(call: PluginCall) {
        // Checks run in order, kennung before projektId, so a call missing both is rejected with
        // only the first message.
        val kennung = call.getString("kennung")
        if (kennung.isNullOrEmpty()) {
            call.reject("kennung fehlt"); return
        }
        val projektId = zahl(call, "projektId")
        if (projektId == null) {
            call.reject("projektId fehlt"); return
        }
        // The whole felder object is queued as its JSON text; if it is absent, the payload is
        // null.
        val felderObjekt = call.getObject("felder")
        try {
            FeldDatenbank.geteilt.oeffnen()
            // protokollLokal falls back to the kennung, so a protocol queued without a separate
            // local key is found later under its kennung.
            val eintrag = Warteschlange.einreihen(
                Warteschlange.Art.protokollAnlage,
                kennung,
                projektId,
                protokollLokal = call.getString("protokollLokal") ?: kennung,
                nutzlast = felderObjekt?.toString()
            )
            SyncDienst.anstossen()
            antworten(call, mapOf(
                "auftragId" to eintrag.id,
                "zustand" to eintrag.zustand.rohwert
            ))
        } catch (e: Exception) {
            call.reject("Einreihen fehlgeschlagen: ${grund(e)}")
        }
    }

    /**
     * Legt eine Mediendatei im Medienordner ab und reiht ihren Upload ein.
     * Quelle ist entweder eine Datei-URI oder ein Daten-Block in Base64.
     */
    @PluginMethod
    fun medienEinreihen(call: PluginCall) {
        val kennung = call.getString("kennung")
        if (kennung.isNullOrEmpty()) {
            call.reject("kennung fehlt"); return
        }
        // dateiname only supplies the file extension for the target path, so the default Aufnahme
        // gives a stored name without an extension.
        val dateiname = call.getString("dateiname") ?: "Aufnahme"
        val mime = call.getString("mime") ?: "application/octet-stream"
        try {
            FeldDatenbank.geteilt.oeffnen()
            val dateiUri = call.getString("dateiUri")
            val daten = call.getString("daten")
            // A non-empty dateiUri wins over daten; with neither, the call is rejected and the
            // function returns from inside the try.
            val datei = when {
                !dateiUri.isNullOrEmpty() -> uebernehmen(dateiUri, kennung, dateiname)
                !daten.isNullOrEmpty() -> schreiben(daten, kennung, dateiname)
                else -> { call.reject("Weder dateiUri noch daten uebergeben"); return }
            }
            val protokollLokal = call.getString("protokollLokal")
            // An explicit protokollServerId is used first; otherwise the server id already
            // recorded for protokollLokal is looked up, and null remains when neither exists.
            val protokollServerId =
                zahl(call, "protokollServerId")
                    ?: protokollLokal?.let { Warteschlange.serverId(it) }
            // Arguments are positional: the file name actually stored, then the caller's original
            // name, then the mime type, and sortierung defaulting to 0.
            val eintrag = Warteschlange.einreihen(
                Warteschlange.Art.medienUpload,
                kennung,
                null,
                protokollLokal,
                protokollServerId,
                datei.name,
                dateiname,
                mime,
                zahl(call, "sortierung") ?: 0L,
                call.getString("beschriftung")
            )
            SyncDienst.anstossen()
            // dateiPfad returns the new location, because a file passed by URI has been moved away
            // from its source path.
            antworten(call, mapOf(
                "auftragId" to eintrag.id,
                "zustand" to eintrag.zustand.rohwert,
                "dateiPfad" to datei.path
            ))
        } catch (e: Exception) {
            call.reject("Einreihen fehlgeschlagen: ${grund(e)}")
        }
    }

    /** Traegt die Server-ID eines lokal angelegten Protokolls in die Warteschlange ein. */
    @PluginMethod
    fun serverIdMelden(call: PluginCall) {
        // Both values are required; the server id is recorded against the protokollAnlage job of
        // that local key.
        val kennung = call.getString("protokollLokal")
        val serverId = zahl(call, "serverId")
        if (kennung.isNullOrEmpty() || serverId == null) {
            call.reject("protokollLokal und serverId noetig"); return
        }
        try {
            FeldDatenbank.geteilt.oeffnen()
            Warteschlange.serverIdEintragen(
                kennung, Warteschlange.Art.protokollAnlage, serverId
            )
            SyncDienst.anstossen()
            antworten(call, mapOf("ok" to true))
        } catch (e: Exception) {
            call.reject("Zuordnung fehlgeschlagen: ${grund(e)}")
        }
    }

    // ==== Einreihen: Uebersicht ==================================================

    /**
     * Stand der Warteschlange: offene Auftraege, auf ihre Anlage wartende
     * Medien-Uploads und angehaltene Auftraege.
     */
    @PluginMethod
    fun stand(call: PluginCall) {
        try {
            FeldDatenbank.geteilt.oeffnen()
            // For each halted job, protokollLokal falls back to the kennung and missing name or
            // reason become empty strings, so the web part never receives null there.
            val angehalten = Warteschlange.angehaltene().map { auftrag ->
                mapOf(
                    "auftragId" to auftrag.id,
                    "art" to auftrag.art.rohwert,
                    "kennung" to auftrag.kennung,
                    "dateiname" to (auftrag.dateiname ?: ""),
                    "protokollLokal" to (auftrag.protokollLokal ?: auftrag.kennung),
                    "grund" to (auftrag.grund ?: "")
                )
            }
            val ergebnis = mutableMapOf<String, Any?>(
                "offen" to Warteschlange.offeneAnzahl(),
                "wartendAufAnlage" to Warteschlange.wartendAufAnlage(),
                "angehalten" to angehalten,
                "angemeldet" to Sitzung.istAngemeldet,
                "version" to MODUL_VERSION
            )
            // Nur wenn nach einem einzelnen Protokoll gefragt wird.
            val protokollLokal = call.getString("protokollLokal")
            // offenFuerProtokoll is added only when either key is given; the missing one is passed
            // as null.
            val protokollServerId = zahl(call, "protokollServerId")
            if (protokollLokal != null || protokollServerId != null) {
                ergebnis["offenFuerProtokoll"] =
                    Warteschlange.offeneAnzahlFuerProtokoll(
                        protokollLokal, protokollServerId
                    )
            }
            antworten(call, ergebnis)
        } catch (e: Exception) {
            call.reject("Stand nicht lesbar: ${grund(e)}")
        }
    }

    /**
     * Triggers a sync run without waiting for it; the reply only confirms the trigger.
     */
    @PluginMethod
    fun anstossen(call: PluginCall) {
        SyncDienst.anstossen()
        antworten(call, mapOf("ok" to true))
    }

    /** Setzt einen angehaltenen Auftrag zurueck, damit er erneut versucht wird. */
    @PluginMethod
    fun nochmalVersuchen(call: PluginCall) {
        // auftragId goes through zahl, so it must be numeric.
        val auftragId = zahl(call, "auftragId")
        if (auftragId == null) {
            call.reject("auftragId fehlt"); return
        }
        try {
            FeldDatenbank.geteilt.oeffnen()
            val auftrag = Warteschlange.auftrag(auftragId)
            // For a protocol creation job, the stored mirror reason is cleared first; a failure
            // there is only logged and the retry still proceeds. An unknown id skips this step.
            if (auftrag != null && auftrag.art == Warteschlange.Art.protokollAnlage) {
                try {
                    spiegel.anlageLaeuftWieder(auftrag.protokollLokal ?: auftrag.kennung)
                } catch (e: Exception) {
                    Log.i(TAG, "Anlage-Grund nicht loeschbar: ${e.javaClass.simpleName}")
                }
            }
            // The retry and sync trigger also run when the id matched no job; any exception from
            // them rejects the call.
            Warteschlange.nochmalVersuchen(auftragId)
            SyncDienst.anstossen()
            antworten(call, mapOf("ok" to true))
        } catch (e: Exception) {
            call.reject("Nicht moeglich: ${grund(e)}")
        }
    }

    /**
     * Verwirft ein lokales Protokoll: gibt seine Anlage samt abhaengiger
     * Auftraege auf, loescht deren Dateien und entfernt es aus dem Spiegel.
     */
    @PluginMethod
    fun protokollVerwerfen(call: PluginCall) {
        val lokal = call.getString("lokal")
        if (lokal.isNullOrEmpty()) {
            call.reject("lokal fehlt"); return
        }
        try {
            FeldDatenbank.geteilt.oeffnen()
            var dateien = 0
            // Only when a creation job exists for this local key are it and its dependent jobs
            // given up; each one returned with a file path has that media file and its side data
            // deleted.
            Warteschlange.auftrag(
                Warteschlange.Art.protokollAnlage, lokal
            )?.let { anlage ->
                for (dateiAuftrag in Warteschlange.aufgeben(anlage.id)) {
                    val pfad = dateiAuftrag.dateiPfad ?: continue
                    FeldDatenbank.medienDatei(pfad).delete()
                    Fotomarkierung.beiwerkEntfernen(pfad)
                    // dateien counts jobs that had a path, whether or not delete succeeded.
                    dateien++
                }
            }
            // The mirror entry is discarded even when no creation job was found.
            val verworfen = spiegel.protokollVerwerfen(lokal)
            antworten(call, mapOf(
                "ok" to true, "verworfen" to verworfen, "dateien" to dateien
            ))
        } catch (e: Exception) {
            call.reject("Verwerfen fehlgeschlagen: ${grund(e)}")
        }
    }

    // ==== Spiegel ======================================================================================

    /** Liest Projekte und, falls projektId angegeben, deren Protokolle aus dem Spiegel. */
    @PluginMethod
    fun spiegelLesen(call: PluginCall) {
        // stand is added only when present, while abgeglichen is always sent.
        try {
            FeldDatenbank.geteilt.oeffnen()
            val projekte = spiegel.projekteLesen()
            val ergebnis = mutableMapOf<String, Any?>(
                "projekte" to projekte.eintraege
            )
            projekte.stand?.let { ergebnis["stand"] = it }
            ergebnis["abgeglichen"] = projekte.abgeglichen
            // Protocols are read only when a numeric projektId is given, and they use their own
            // stand and abgeglichen keys.
            zahl(call, "projektId")?.let { projektId ->
                val protokolle = spiegel.protokolleLesen(projektId)
                ergebnis["protokolle"] = protokolle.eintraege
                protokolle.stand?.let { ergebnis["protokolleStand"] = it }
                ergebnis["protokolleAbgeglichen"] = protokolle.abgeglichen
            }
            antworten(call, ergebnis)
        } catch (e: Exception) {
            call.reject("Spiegel nicht lesbar: ${grund(e)}")
        }
    }

    /**
     * Zweierlei:
     *  • mit projekte oder protokolle im Aufruf: die uebergebenen Daten in den
     *    Spiegel schreiben;
     *  • ohne Daten: einen Abgleich mit dem Server anstossen und dessen
     *    Ergebnis zurueckmelden.
     */
    @PluginMethod
    fun spiegelAktualisieren(call: PluginCall) {
        val projektId = zahl(call, "projektId")
        // karten returns null only for an absent array; an empty array yields an empty list and so
        // selects the write path.
        val projekte = karten(call.getArray("projekte"))
        val protokolle = karten(call.getArray("protokolle"))

        if (projekte == null && protokolle == null) {
            // Without data, the reply comes from the async reconciliation: on success ok plus its
            // counts, on failure ok false with the reason text.
            SyncDienst.spiegelAktualisieren(projektId) { ergebnis ->
                when (ergebnis) {
                    is SyncDienst.Abgleich.Erfolg ->
                        antworten(call, buildMap {
                            put("ok", true)
                            putAll(ergebnis.zahlen)
                        })

                    is SyncDienst.Abgleich.Fehlschlag ->
                        antworten(call, mapOf("ok" to false, "grund" to grund(ergebnis.fehler)))
                }
            }
            return
        }

        val vomServer = call.getBoolean("vomServer", false) ?: false
        try {
            FeldDatenbank.geteilt.oeffnen()
            projekte?.let { spiegel.projekteSchreiben(it, vomServer) }
            // Protocols need a projektId; without one they are skipped silently and the call still
            // answers ok.
            if (protokolle != null && projektId != null) {
                spiegel.protokolleSchreiben(projektId, protokolle, vomServer)
            }
            antworten(call, mapOf("ok" to true, "quelle" to "web"))
        } catch (e: Exception) {
            call.reject("Spiegel nicht schreibbar: ${grund(e)}")
        }
    }

    /** Legt ein Protokoll lokal an und reiht seine Anlage ein. */
    @PluginMethod
    fun protokollLokalAnlegen(call: PluginCall) {
        val kennung = call.getString("kennung")
        if (kennung.isNullOrEmpty()) {
            call.reject("kennung fehlt"); return
        }
        val projektId = zahl(call, "projektId")
        if (projektId == null) {
            call.reject("projektId fehlt"); return
        }
        // felder is converted recursively into nested maps; a missing object becomes an empty map.
        val felder = call.getObject("felder")?.let { alsKarte(it) } ?: emptyMap()
        try {
            FeldDatenbank.geteilt.oeffnen()
            // NativeEinreihung receives the shared instances and returns both the protocol map and
            // the queued creation job.
            val ergebnis = NativeEinreihung.protokoll(
                kennung, projektId, felder, warteschlange, spiegel, sync
            )
            antworten(call, mapOf(
                "protokoll" to ergebnis.protokoll,
                "auftragId" to ergebnis.auftrag.id,
                "zustand" to ergebnis.auftrag.zustand.rohwert
            ))
        } catch (e: Exception) {
            call.reject("Lokale Anlage fehlgeschlagen: ${grund(e)}")
        }
    }

    // ==== Aufnahme ===============================================================

    @PluginMethod
    fun aufnahmeSchalter(call: PluginCall) {
        // Reports the recording switch only; nothing is changed here.
        antworten(call, mapOf(
            "an" to AufnahmeSchalter.an,
            "nativ" to true
        ))
    }

    /**
     * Liest und setzt den Rahmenschalter. Die Aenderung gilt erst ab dem
     * naechsten Start; "startet" sagt, womit gestartet wird, "hinweis" gibt
     * gegebenenfalls den Grund fuer den Web-Start an.
     */
    @PluginMethod
    fun feldRahmenSchalter(call: PluginCall) {
        // A missing an makes this a pure read; a given value is stored before the reply is built.
        val an = call.getBoolean("an")
        if (an != null) {
            FeldRahmenSchalter.an = an
        }
        val ergebnis = mutableMapOf<String, Any?>(
            "an" to FeldRahmenSchalter.an,
            "giltAbNeustart" to true,
            "nativ" to true
        )
        // The start decision is read from FeldRahmenWurzel and not recomputed here, so startet can
        // differ from the switch value just set until the next start.
        when (val beschluss = FeldRahmenWurzel.beschluss) {
            StartEntscheid.Beschluss.feldRahmen ->
                ergebnis["startet"] = "rahmen"
            is StartEntscheid.Beschluss.web -> {
                ergebnis["startet"] = "web"
                // hinweis is added only when StartEntscheid has a text for the web start reason.
                StartEntscheid.klartext(beschluss.grund)
                    ?.let { ergebnis["hinweis"] = it }
            }
        }
        antworten(call, ergebnis)
    }

    /** Stand der Aufnahme samt Schalter, Fenster, Riegel und einer etwaigen Bergung. */
    @PluginMethod
    fun aufnahmeStand(call: PluginCall) {
        // Comparing with true turns a null from getBoolean into false.
        val bergungQuittieren = call.getBoolean("bergungQuittieren", false) == true
        // The kern state map is copied into a mutable map so the switch, window, lock and recovery
        // fields can be added.
        val ergebnis = AufnahmeKern.geteilt.stand().alsWoerterbuch.toMutableMap()
        ergebnis["schalter"] = AufnahmeSchalter.an
        ergebnis["fensterOffen"] = AufnahmeFenster.geteilt.istOffen
        // "" = frei, sonst der Inhaber des Riegels
        ergebnis["riegel"] = AufnahmeRiegel.geteilt.derzeitigerInhaber?.rohwert ?: ""
        // The recovery is put into the reply before it is acknowledged, so a caller that
        // acknowledges still sees it in this answer.
        FeldStart.letzteBergung?.let { bergung ->
            ergebnis["bergung"] = bergung.alsWoerterbuch
            if (bergungQuittieren) {
                FeldStart.bergungQuittieren()
            }
        }
        antworten(call, ergebnis)
    }

    /**
     * The lock is requested for the web holder; on refusal, inhaber names the current holder and
     * klartext explains it.
     */
    @PluginMethod
    fun aufnahmeRiegelNehmen(call: PluginCall) {
        val vergabe = AufnahmeRiegel.geteilt.anfordern(AufnahmeRiegel.Inhaber.web)
        antworten(call, mapOf(
            "erhalten" to vergabe.erhalten,
            "inhaber" to (vergabe.inhaber?.rohwert ?: ""),
            "klartext" to AufnahmeRiegel.klartext(vergabe)
        ))
    }

    /**
     * ok is the result of returning the lock as the web holder.
     */
    @PluginMethod
    fun aufnahmeRiegelZurueck(call: PluginCall) {
        antworten(call, mapOf(
            "ok" to AufnahmeRiegel.geteilt.zurueckgeben(AufnahmeRiegel.Inhaber.web)
        ))
    }

    /**
     * laeuftNoch comes from the caller if given, otherwise from the reflection probe, and decides
     * whether the lock is released for a web restart.
     */
    @PluginMethod
    fun webNeustart(call: PluginCall) {
        // Ohne Angabe des Web-Teils wird das fremde Aufnahme-Plugin selbst gefragt.
        val laeuftNoch = call.getBoolean("laeuftNoch") ?: fremdpluginNimmtAuf()
        val freigegeben = AufnahmeRiegel.geteilt.webNeustart(laeuftNoch)
        antworten(call, mapOf(
            "freigegeben" to freigegeben,
            "laeuftNoch" to laeuftNoch,
            "riegel" to (AufnahmeRiegel.geteilt.derzeitigerInhaber?.rohwert ?: "")
        ))
    }

    /**
     * Oeffnet das native Aufnahmefenster ueber der aktuellen Activity, sofern
     * der Aufnahmeschalter an ist. Jeder eingereihte Auftrag wird als Meldung
     * "aufnahmeEingereiht" an den Web-Teil gereicht.
     */
    @PluginMethod
    fun aufnahmeOeffnen(call: PluginCall) {
        // With the switch off, the call resolves with a reason instead of rejecting.
        if (!AufnahmeSchalter.an) {
            antworten(call, mapOf("offen" to false, "grund" to "schalter-aus"))
            return
        }
        val titel = call.getString("titel") ?: "Aufnahme"
        val protokollLokal = call.getString("protokollLokal")
        val protokollServerId = zahl(call, "protokollServerId")
        val absicht = call.getBoolean("absicht", false) ?: false
        // The window is opened on the main thread; the call is answered from there, so the reply
        // comes after the UI work.
        FeldUmgebung.aufHauptstrang {
            val aktivitaet = activity
            if (aktivitaet == null) {
                call.reject("Kein Bildschirm gefunden, ueber dem die Aufnahme erscheinen koennte")
                return@aufHauptstrang
            }
            // oeffnen returns false when a window was already open, reported as warSchonOffen.
            // Each queued job is sent through FeldMelder, which load forwards as a listener event.
            val frischBegonnen = AufnahmeFenster.geteilt.oeffnen(
                aktivitaet, titel, protokollLokal, protokollServerId, absicht
            ) { auftrag ->
                FeldMelder.melden("aufnahmeEingereiht", mapOf(
                    "auftragId" to auftrag.id,
                    "kennung" to auftrag.kennung,
                    "protokollLokal" to (auftrag.protokollLokal ?: ""),
                    "dateiname" to (auftrag.dateiname ?: "")
                ))
            }
            antworten(call, mapOf(
                "offen" to true, "warSchonOffen" to !frischBegonnen, "nativ" to true
            ))
        }
    }

    // ==== Buero-Uebergang ====================================================

    @PluginMethod
    fun bueroZiel(call: PluginCall) {
        val ziel = BueroUebergang.zielLesen()
        if (ziel == null) {
            antworten(call, mapOf("vorhanden" to false))
        } else {
            // The target map is copied in its own order and vorhanden is added last; a vorhanden
            // key already in the target would be overwritten.
            antworten(call, LinkedHashMap<String, Any?>(ziel).apply {
                put("vorhanden", true)
            })
        }
    }

    /**
     * Forgets the stored office target and confirms with ok.
     */
    @PluginMethod
    fun bueroZielErledigt(call: PluginCall) {
        BueroUebergang.zielVergessen()
        antworten(call, mapOf("ok" to true))
    }

    @PluginMethod
    fun zurueckInsFeld(call: PluginCall) {
        // With the frame switch off, nothing is switched and the reason is returned.
        if (!FeldRahmenSchalter.an) {
            antworten(call, mapOf("gewechselt" to false, "grund" to "schalter-aus"))
            return
        }
        // The call is resolved before the switch, so the web part receives its answer before
        // control moves to the field frame.
        antworten(call, mapOf("gewechselt" to true))
        BueroUebergang.zurueckInsFeld()
    }

    // ==== Dateien ===========================================

    /** Verschiebt die Datei hinter [dateiUri] an ihren Zielpfad im Medienordner. */
    private fun uebernehmen(dateiUri: String, kennung: String, dateiname: String): File {
        // Same source and target means the file is already in place and is returned untouched.
        val quelle = alsDatei(dateiUri)
        val ziel = zielPfad(kennung, dateiname)
        if (quelle.path == ziel.path) return ziel
        // Liegt das Ziel schon da, wird nur die Quelle entfernt.
        if (!ziel.exists()) {
            if (!quelle.exists()) throw IOException("Datei nicht gefunden: ${quelle.name}")
            // renameTo can fail, for example across file systems, so copy and delete is the
            // fallback.
            if (!quelle.renameTo(ziel)) {
                quelle.copyTo(ziel, overwrite = true)
                quelle.delete()
            }
        } else if (quelle.exists()) {
            quelle.delete()
        }
        return ziel
    }

    /** Schreibt Base64-Daten ueber eine ".teil"-Datei an den Zielpfad. */
    private fun schreiben(base64: String, kennung: String, dateiname: String): File {
        // Invalid Base64 raises IllegalArgumentException, which is turned into an IOException so
        // the caller rejects with a readable reason.
        val daten = try {
            Base64.decode(roherBase64(base64), Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            throw IOException("Daten nicht lesbar")
        }
        val ziel = zielPfad(kennung, dateiname)
        // The bytes go to a .teil file first; the target name appears only after a complete write
        // and a successful rename, and a failed rename removes the partial file.
        val teil = File(ziel.path + ".teil")
        teil.writeBytes(daten)
        if (!teil.renameTo(ziel)) {
            teil.delete()
            throw IOException("Datei nicht ablegbar: ${ziel.name}")
        }
        return ziel
    }

    /**
     * Zielpfad im Medienordner: die Kennung mit "/" und ":" durch "-" ersetzt,
     * dazu die Dateiendung von [dateiname].
     */
    private fun zielPfad(kennung: String, dateiname: String): File {
        // The mkdirs result is not checked; a missing folder shows up later as a failed write or
        // move.
        val ordner = FeldDatenbank.medienOrdner
        if (!ordner.exists()) {
            ordner.mkdirs()
        }
        val erweiterung = File(dateiname).extension
        // Example: kennung a/b:c with dateiname foto.jpg gives a-b-c.jpg, and with Aufnahme gives
        // a-b-c.
        var zielname = kennung.replace("/", "-").replace(":", "-")
        if (erweiterung.isNotEmpty()) {
            zielname += "." + erweiterung
        }
        return File(ordner, zielname)
    }

    // ==== Antworten ===========================================

    private fun alsAntwort(karte: Map<String, Any?>): JSObject {
        // A null conversion result is raised as JSONException so both callers can handle it in the
        // same way.
        val json = Spiegel.alsJsonMitLeerwerten(karte)
            ?: throw JSONException("Antwort nicht in JSON wandelbar")
        return JSObject(json)
    }

    /**
     * Every plugin answer goes through here; if conversion fails the call is rejected instead of
     * resolved.
     */
    private fun antworten(call: PluginCall, karte: Map<String, Any?>) {
        val antwort = try {
            alsAntwort(karte)
        } catch (e: JSONException) {
            call.reject("Antwort nicht lesbar: ${e.message}"); return
        }
        call.resolve(antwort)
    }

    /** Wandelt den Inhalt einer Meldung; ist das nicht moeglich, geht sie leer hinaus. */
    private fun alsMeldung(name: String, inhalt: Map<String, Any?>): JSObject {
        // An event whose content cannot be converted is still sent, with an empty object, and a
        // warning is logged.
        return try {
            alsAntwort(inhalt)
        } catch (e: JSONException) {
            Log.w(TAG, "Meldung $name ohne Inhalt: ${e.message}")
            JSObject()
        }
    }

    // ==== Allgemeines ===================================

    private fun zahl(call: PluginCall, name: String): Long? = Spiegel.zahl(call.data.opt(name))

    /**
     * Elements that are not JSON objects are dropped, so the result can be shorter than the array.
     */
    private fun karten(liste: JSONArray?): List<Map<String, Any?>>? {
        liste ?: return null
        val karten = ArrayList<Map<String, Any?>>(liste.length())
        for (i in 0 until liste.length()) {
            val element = liste.opt(i)
            if (element is JSONObject) {
                karten.add(alsKarte(element))
            }
        }
        return karten
    }

    /** Wandelt ein JSON-Objekt rekursiv in eine Map. */
    private fun alsKarte(objekt: JSONObject): Map<String, Any?> {
        // LinkedHashMap keeps the key order; a null from opt is stored as JSONObject.NULL, so JSON
        // null stays a marker and never becomes a Kotlin null.
        val karte = LinkedHashMap<String, Any?>(objekt.length())
        for (schluessel in objekt.keys()) {
            val wert = objekt.opt(schluessel) ?: JSONObject.NULL
            karte[schluessel] = alsKartenwert(wert)
        }
        return karte
    }

    /**
     * Recurses into nested objects and arrays; numbers, strings, booleans and JSONObject.NULL pass
     * through unchanged.
     */
    private fun alsKartenwert(wert: Any): Any = when (wert) {
        is JSONObject -> alsKarte(wert)
        is JSONArray -> ArrayList<Any?>(wert.length()).apply {
            for (i in 0 until wert.length()) add(alsKartenwert(wert.opt(i) ?: JSONObject.NULL))
        }
        else -> wert
    }

    /**
     * Falls back to the exception's class name when it has no message.
     */
    private fun grund(t: Throwable): String = t.message ?: t.javaClass.simpleName

    companion object {
        /**
         * Log tag for this bridge's info and warning messages.
         */
        private const val TAG = "Feldmodul/Bruecke"

        /**
         * Reported by echo and stand.
         */
        const val MODUL_VERSION = "1.5.0"

        /**
         * Marker in file URLs served by the Capacitor web view; the text after it is the absolute
         * file path.
         */
        private const val MEDIEN_MARKE = "/_capacitor_file_"

        /** Wandelt eine Capacitor-, file://- oder einfache Pfad-URI in eine Datei. */
        @JvmStatic
        fun alsDatei(dateiUri: String): File {
            // Example: a URL ending in /_capacitor_file_/data/a%20b.m4a becomes the file /data/a
            // b.m4a.
            val stelle = dateiUri.indexOf(MEDIEN_MARKE)
            if (stelle >= 0) {
                val pfad = dateiUri.substring(stelle + MEDIEN_MARKE.length)
                return File(Uri.decode(pfad) ?: pfad)
            }
            if (dateiUri.startsWith("file://")) {
                val pfad = Uri.parse(dateiUri).path
                if (pfad != null) return File(pfad)
            }
            return File(Uri.decode(dateiUri) ?: dateiUri)
        }

        /** Entfernt bei einer data-URL alles bis einschliesslich des ersten Kommas. */
        @JvmStatic
        fun roherBase64(daten: String): String {
            // Example: data:audio/mp4;base64,XYZ becomes XYZ; a data string without a comma and
            // any plain Base64 are returned unchanged.
            if (daten.startsWith("data:")) {
                val komma = daten.indexOf(',')
                if (komma >= 0) return daten.substring(komma + 1)
            }
            return daten
        }
    }
}
