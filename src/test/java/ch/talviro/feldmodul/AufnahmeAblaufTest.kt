/*
 * Drives the native recording flow under Robolectric: the recording screen is opened through the
 * same bridge commands the web part sends, and the Compose UI is then tapped through. Each test
 * starts a fresh web part with microphone permission granted, and teardown closes the activities
 * before aborting the recording core. Helpers poll the main looper until a text or state appears,
 * read file durations with MediaMetadataRetriever and count queue rows by kennung. The tests cover
 * queueing, discarding, refusals, focus loss, the foreground service, recovery at the next start,
 * the lock shared with the web recorder, storage limits and which protocol a recording stays with.
 */
package ch.talviro.feldmodul

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Looper
import android.os.storage.StorageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ch.talviro.Webteil
import ch.talviro.feldmodul.kern.AufnahmeBergung
import ch.talviro.feldmodul.kern.AufnahmeRiegel
import ch.talviro.feldmodul.kern.AufnahmeZustand
import ch.talviro.feldmodul.kern.FeldNavigation
import ch.talviro.feldmodul.kern.Protokollkennung
import ch.talviro.feldmodul.kern.SpeicherSchwelle
import ch.talviro.stubs.SpeicherSchatten
import ch.talviro.stubs.WebAufnahmePlugin
import com.getcapacitor.MessageHandler
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPowerManager

/** Die Aufnahme, wie der Web-Teil sie über das Fenster und der Rahmen sie öffnet. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AufnahmeAblaufTest {
    /**
     * The empty rule launches no activity of its own; the tests build their activities with
     * Robolectric, and the rule only finds and clicks nodes on them.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var web: Webteil
    /**
     * Collects every activity controller built in a test, starting with the web part's start
     * activity, so wegraeumen can destroy them all in one place.
     */
    private val aktivitaeten = mutableListOf<ActivityController<*>>()
    /**
     * A getter, so the application context is fetched again on each access.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before fun anfang() {
        // Called before Webteil.starten, so whatever it sets up on the application already exists
        // when the web part starts.
        WebAufnahmePlugin.mitbringen(app)
        web = Webteil.starten()
        aktivitaeten += web.start
        // Granted by default; the refusal test denies it itself and grants it again.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** Erst die Schirme weg, dann die Aufnahme; was dabei auf den Hauptstrang geht, läuft noch im Test. */
    @After fun ende() {
        // Destroys every collected activity that is not already destroyed.
        wegraeumen { true }
        AufnahmeKern.abbrechen()
        AufnahmeFenster.schliessen()
        // Mirrors the webNeustart bridge command with laeuftNoch false, which the lock test shows
        // releases a lock the web part holds, so no lock carries into the next test.
        AufnahmeRiegel.geteilt.webNeustart(false)
        // Runs whatever the calls above posted to the main thread while the test is still active.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun aufnehmenAnhaltenFortsetzenUndBeendenReihtDieDateiEin() {
        // addListener answers with a callbackId; web.warten later matches on it to catch the
        // aufnahmeEingereiht event.
        val ereignis = web.senden("addListener", """{"eventName":"aufnahmeEingereiht"}""")
        oeffnen("""{"titel":"Sitzung 4","protokollLokal":"lokal-4"}""")
        // Taken before the start tap, so gesamtMs also covers the pause and the tap latencies and
        // is an upper bound for the recorded length.
        val beginn = System.nanoTime()
        tippen("Aufnahme starten"); laeuft()
        val datei = datei()
        // Real sleeps are needed because the recorder writes audio in wall-clock time; idling the
        // looper does not advance it.
        Thread.sleep(300)
        tippen("Pause"); bis { sichtbar("Angehalten") }
        val pause = System.nanoTime()
        Thread.sleep(1000)
        // Measures only the sleep after Angehalten became visible, so pauseMs is a lower bound on
        // the time actually paused.
        val pauseMs = (System.nanoTime() - pause) / 1_000_000
        tippen("Weiter"); laeuft()
        Thread.sleep(300)
        tippen("Fertig")
        val gesamtMs = (System.nanoTime() - beginn) / 1_000_000
        val daten = web.warten { it.optString("callbackId") == ereignis }.getJSONObject("data")

        // Expects a 36-character run of hex digits and dashes between the prefix and the .m4a
        // extension.
        assertTrue(datei.name, datei.name.matches(Regex("aufnahme-[0-9a-f-]{36}\\.m4a")))
        assertTrue(datei.length() > AufnahmeBergung.MINDEST_BYTES)
        // Die Pause ist nicht mit aufgenommen.
        assertTrue("${dauerMs(datei)} von $gesamtMs", dauerMs(datei)!! in 550..gesamtMs - pauseMs)
        // The event data carries the queue job id, which is looked up directly.
        val auftrag = Warteschlange.auftrag(daten.getLong("auftragId"))!!
        assertEquals(
            listOf(Warteschlange.Art.medienUpload, "audio/mp4", datei.name, "lokal-4", LaufendeAufnahme.kennung(datei.name)),
            listOf(auftrag.art, auftrag.mime, auftrag.dateiPfad, auftrag.protokollLokal, auftrag.kennung),
        )
        // dateiname holds the timestamped name, separate from dateiPfad, which is the stored file
        // name.
        assertTrue(auftrag.dateiname, auftrag.dateiname!!.matches(Regex("Aufnahme_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.m4a")))
        assertEquals(listOf(auftrag.kennung, "lokal-4", auftrag.dateiname),
            listOf(daten.getString("kennung"), daten.getString("protokollLokal"), daten.getString("dateiname")))
        // Exactly one queue row exists for the kennung, so finishing queued the file once.
        assertEquals(1, auftraege(auftrag.kennung))
        assertTrue(LaufendeAufnahme.offene().isEmpty())
        assertFalse(AufnahmeFenster.istOffen)
    }

    @Test fun verwerfenLoeschtDateiUndZettelUndGibtDasMikrofonFrei() {
        // With absicht true the test waits for the running state without tapping Aufnahme starten,
        // so opening alone starts the recording.
        oeffnen("""{"titel":"Sitzung 5","protokollLokal":"lokal-5","absicht":true}""")
        laeuft()
        val datei = datei()
        Thread.sleep(300)
        // While recording, the file is listed among the open recordings.
        assertEquals(listOf(datei.name), LaufendeAufnahme.offene().map { it.datei })
        // The first tap asks, the second confirms.
        tippen("Aufnahme verwerfen"); tippen("Verwerfen")
        bis { !AufnahmeFenster.istOffen }

        val stand = web.daten("aufnahmeStand")
        // After discarding, the state is bereit, the lock field is empty and the window is closed.
        assertEquals(listOf("bereit", "", false),
            listOf(stand.getString("zustand"), stand.getString("riegel"), stand.getBoolean("fensterOffen")))
        assertFalse(datei.exists())
        assertTrue(LaufendeAufnahme.offene().isEmpty())
        // Discarding queued no upload job for the file.
        assertEquals(0, auftraege(LaufendeAufnahme.kennung(datei.name)))
    }

    @Test fun ohneMikrofonOderBeiAufnahmeDesWebteilsSagtDerSchirmWarum() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        oeffnen("""{"titel":"Sitzung 6"}""")
        tippen("Aufnahme starten")
        // The error's own message is what the screen shows.
        bis { sichtbar(AudioLage.Fehler.mikrofonVerweigert.message) }
        tippen("Verstanden")

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The web part takes the lock through the bridge, so the next start attempt on the screen
        // is refused with the message about another view.
        assertTrue(web.daten("aufnahmeRiegelNehmen").getBoolean("erhalten"))
        tippen("Aufnahme starten")
        bis { sichtbar("läuft bereits eine Aufnahme in einer anderen Ansicht") }
        tippen("Verstanden")

        // Ohne Riegel, aber mit laufendem Rekorder des Web-Teils: der wird per Reflexion gefragt.
        web.daten("aufnahmeRiegelZurueck")
        // The web recorder now records without holding the lock, so only its own running state can
        // block the native start.
        webRekorder("startRecording")
        tippen("Aufnahme starten")
        bis { sichtbar("noch eine Aufnahme aus der bisherigen Ansicht") }
        webRekorder("stopRecording")

        // After all three refusals nothing has changed: no state, no lock holder, no open entry.
        assertEquals(AufnahmeZustand.Zustand.bereit, AufnahmeKern.stand().zustand)
        assertNull(AufnahmeRiegel.geteilt.derzeitigerInhaber)
        assertTrue(LaufendeAufnahme.offene().isEmpty())
        // The empty media folder shows that no refused attempt created a file.
        assertTrue(FeldDatenbank.medienOrdner.list().isNullOrEmpty())
    }

    @Test fun verlorenerTonfokusUnterbrichtUndBehaeltDasBisherige() {
        val ereignis = web.senden("addListener", """{"eventName":"aufnahmeUnterbrochen"}""")
        oeffnen("""{"titel":"Sitzung 7","protokollLokal":"lokal-7","absicht":true}""")
        laeuft()
        val datei = datei()
        // Records for 400 ms so the file has content before the interruption; the check below
        // expects at least 300 ms.
        Thread.sleep(400)
        val ton = FeldUmgebung.context.getSystemService(AudioManager::class.java)!!
        // Simulates a transient focus loss by calling the listener of the last focus request the
        // shadow AudioManager recorded, which requires the recording to have requested focus with
        // a listener.
        shadowOf(ton).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)

        val daten = web.warten { it.optString("callbackId") == ereignis }.getJSONObject("data")
        assertEquals(listOf("unterbrochen", "audiositzung"), listOf(daten.getString("zustand"), daten.getString("quelle")))
        bis { sichtbar("Ein Anruf hat die Aufnahme unterbrochen") }
        assertTrue(sichtbar("Angehalten"))
        // Once interrupted, the screen offers no Weiter, only Fertig.
        compose.onNodeWithText("Weiter").assertDoesNotExist()
        assertFalse(AudioLage.aktiv)
        val bisher = dauerMs(datei)!!
        assertTrue("$bisher", bisher >= 300)

        tippen("Fertig")
        bis { !AufnahmeFenster.istOffen }
        // The duration is unchanged after Fertig, so nothing was appended after the interruption.
        assertEquals(bisher, dauerMs(datei))
        assertEquals(1, auftraege(LaufendeAufnahme.kennung(datei.name)))
    }

    @Test fun derDienstZeigtDieMeldungUndStelltSichGeordnetAb() {
        oeffnen("""{"titel":"Sitzung 8","protokollLokal":"lokal-8","absicht":true}""")
        laeuft()
        // The intent the opening sent to start the service; Robolectric does not run services, so
        // it is built by hand.
        val anlauf = shadowOf(app).nextStartedService
        // Flags 0 and start id 1; the later commands use ids 2 and 3.
        val dienst = Robolectric.buildService(AufnahmeDienst::class.java, anlauf).create().startCommand(0, 1)
        val meldung = shadowOf(dienst.get()).lastForegroundNotification
        // Title, session title as text, and the notification's when equal to the seit extra, from
        // which the chronometer counts.
        assertEquals(listOf("Talviro nimmt auf", "Sitzung 8", anlauf.getLongExtra("seit", 0)),
            listOf(meldung.extras.getString(Notification.EXTRA_TITLE),
                meldung.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), meldung.`when`))
        assertTrue(meldung.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(meldung.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, dienst.get().foregroundServiceType)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        tippen("Fertig")
        // Fertig sends a second intent with the end action, which is delivered to the same
        // service.
        val abstellen = shadowOf(app).nextStartedService
        assertEquals("ch.talviro.feldmodul.AUFNAHME_ENDE", abstellen.action)
        dienst.withIntent(abstellen).startCommand(0, 2)
        // Foreground stopped, notification removed and the service stopped itself.
        with(shadowOf(dienst.get())) { assertTrue(isForegroundStopped && notificationShouldRemoved && isStoppedBySelf) }
        dienst.destroy()
        // The wake lock is released once the service is destroyed.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)

        // Fällt der Dienst ungeordnet weg, zieht der Kern die Notbremse: Rekorder zu, Datei lesbar.
        AufnahmeKern.starten("lokal-8", null, "Sitzung 8") {}
        bis { AufnahmeKern.stand().nimmtAuf }
        val datei = datei()
        Thread.sleep(200)
        // The service is destroyed without an end intent; afterwards audio is inactive, the file
        // has a duration and the core state still reads laeuft.
        Robolectric.buildService(AufnahmeDienst::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 3).destroy()
        assertFalse(AudioLage.aktiv)
        assertTrue(dauerMs(datei)!! > 0)
        assertEquals(AufnahmeZustand.Zustand.laeuft, AufnahmeKern.stand().zustand)
    }

    @Test fun liegengebliebeneAufnahmenWerdenBeimNaechstenStartGeborgen() {
        val ereignis = web.senden("addListener", """{"eventName":"aufnahmeGeborgen"}""")
        // mkdirs makes sure the folder exists before the recorders write into it.
        val ordner = FeldDatenbank.medienOrdner.apply { mkdirs() }
        // ganz: recorded for 700 ms and stopped, a complete file.
        rekorder(File(ordner, "aufnahme-ganz.m4a")).apply { Thread.sleep(700); stop(); release() }
        // Abgestürzt mitten im Aufnehmen: auf der Platte steht, was bis dahin geschrieben war.
        val laufend = File(app.cacheDir, "laufend.m4a")
        // halb: copied while still recording, so the copy holds only what was written so far;
        // stopping afterwards finalises laufend, not the copy.
        rekorder(laufend).apply { Thread.sleep(700); laufend.copyTo(File(ordner, "aufnahme-halb.m4a")); stop(); release() }
        // leer: released right after starting, without stop.
        rekorder(File(ordner, "aufnahme-leer.m4a")).release()
        // All four are remembered as open; weg has no file at all.
        for ((name, lokal) in listOf("ganz" to "a", "halb" to "b", "leer" to "c", "weg" to "d")) {
            LaufendeAufnahme.merken("aufnahme-$name.m4a", "lokal-$lokal", null, "Alt")
        }
        // A recording started before recovery must survive it: it stays open and keeps running.
        AufnahmeKern.starten("lokal-e", null, "Jetzt") {}
        bis { AufnahmeKern.stand().nimmtAuf }
        val jetzt = datei()

        // Der nächste Start des Prozesses: der Starter läuft wieder an.
        FeldStart::class.java.getDeclaredField("gelaufen").apply { isAccessible = true }.setBoolean(null, false)
        Robolectric.setupContentProvider(FeldStarter::class.java, "ch.talviro.app.feldstarter")
        val bericht = web.warten { it.optString("callbackId") == ereignis }.getJSONObject("data")

        // ganz is recovered undamaged, halb as damaged.
        val geborgen = liste(bericht, "geborgen").associate { it.getString("kennung") to it.getBoolean("beschaedigt") }
        assertEquals(mapOf("aufnahme-ganz" to false, "aufnahme-halb" to true), geborgen)
        val verworfen = liste(bericht, "verworfen").associate { it.getString("kennung") to it.getString("grund") }
        // leer is rejected as datei-leer, weg as datei-fehlt.
        assertEquals(mapOf("aufnahme-leer" to "datei-leer", "aufnahme-weg" to "datei-fehlt"), verworfen)
        assertEquals(AufnahmeBergung.klartext(true), bericht.getString("klartext"))
        for ((name, lokal) in listOf("ganz" to "lokal-a", "halb" to "lokal-b")) {
            // Recovered files are queued under their file name without extension, and the files
            // stay in place.
            val auftrag = Warteschlange.auftrag(Warteschlange.Art.medienUpload, "aufnahme-$name")!!
            assertEquals(listOf("audio/mp4", lokal, "aufnahme-$name.m4a"), listOf(auftrag.mime, auftrag.protokollLokal, auftrag.dateiPfad))
            assertTrue(File(ordner, "aufnahme-$name.m4a").exists())
        }
        assertFalse(File(ordner, "aufnahme-leer.m4a").exists())
        // Only the current recording remains open.
        assertEquals(listOf(jetzt.name), LaufendeAufnahme.offene().map { it.datei })
        assertTrue(jetzt.exists() && AufnahmeKern.stand().nimmtAuf)

        // With bergungQuittieren the report is returned once; the following call no longer
        // contains it.
        val stand = web.daten("aufnahmeStand", """{"bergungQuittieren":true}""")
        assertEquals(bericht.toString(), stand.getJSONObject("bergung").toString())
        assertFalse(web.daten("aufnahmeStand").has("bergung"))
    }

    @Test fun riegelNehmenZurueckgebenUndWebNeustartFragenDenRekorderDesWebteils() {
        // The web part gets the lock: erhalten true, owner web, no message.
        val genommen = web.daten("aufnahmeRiegelNehmen")
        assertEquals(listOf(true, "web", ""),
            listOf(genommen.getBoolean("erhalten"), genommen.getString("inhaber"), genommen.getString("klartext")))
        assertTrue(web.daten("aufnahmeRiegelZurueck").getBoolean("ok"))

        // Nach einem Neustart des Web-Teils: frei nur, wenn sein Rekorder nicht mehr aufnimmt.
        web.daten("aufnahmeRiegelNehmen")
        webRekorder("startRecording")
        // While the web recorder records, webNeustart keeps the lock with the web part and reports
        // laeuftNoch true.
        val belegt = web.daten("webNeustart")
        assertEquals(listOf(false, true, "web"),
            listOf(belegt.getBoolean("freigegeben"), belegt.getBoolean("laeuftNoch"), belegt.getString("riegel")))
        webRekorder("stopRecording")
        // Once the recorder has stopped, the same call frees the lock.
        val frei = web.daten("webNeustart")
        assertEquals(listOf(true, false, ""),
            listOf(frei.getBoolean("freigegeben"), frei.getBoolean("laeuftNoch"), frei.getString("riegel")))

        // Hält die native Aufnahme das Mikrofon, bekommt der Web-Teil es nicht, auch nicht per Neustart.
        AufnahmeKern.starten("lokal-10", null, "Sitzung 10") {}
        bis { AufnahmeKern.stand().nimmtAuf }
        val abgewiesen = web.daten("aufnahmeRiegelNehmen")
        assertEquals(listOf(false, "nativ", "Auf diesem Gerät läuft bereits eine Aufnahme. Bitte beenden Sie sie zuerst."),
            listOf(abgewiesen.getBoolean("erhalten"), abgewiesen.getString("inhaber"), abgewiesen.getString("klartext")))
        // Even with laeuftNoch false passed in, the native lock is not released.
        assertFalse(web.daten("webNeustart", """{"laeuftNoch":false}""").getBoolean("freigegeben"))
        assertEquals("nativ", web.daten("aufnahmeStand").getString("riegel"))
    }

    @Test fun zuWenigSpeicherVerweigertDenStartKnapperWarntNur() {
        // Free space is RESERVE plus 5 * 728 * 1024 bytes; the screen shows 5 minutes here and 30
        // minutes for 30 * 728 * 1024 below.
        speicher().frei = SpeicherSchwelle.RESERVE + 5 * 728 * 1024
        oeffnen("""{"titel":"Sitzung 11","absicht":true}""")
        bis { sichtbar("Der Speicher reicht nur noch für rund 5 Minuten") }
        // Despite absicht true the start button is disabled and nothing starts.
        compose.onNodeWithText("Aufnahme starten").assertIsNotEnabled()
        var antwort: AufnahmeKern.Antwort? = null
        // A direct start through the core is refused with zuWenigSpeicher, and the lock stays
        // free.
        AufnahmeKern.starten("lokal-11", null, "Sitzung 11") { antwort = it }
        bis { antwort != null }
        assertTrue("$antwort", (antwort as AufnahmeKern.Antwort.Fehlschlag).fehler is AufnahmeKern.Fehler.zuWenigSpeicher)
        assertEquals(AufnahmeZustand.Zustand.bereit, AufnahmeKern.stand().zustand)
        assertNull(AufnahmeRiegel.geteilt.derzeitigerInhaber)
        tippen("Zurück")
        bis { !AufnahmeFenster.istOffen }

        speicher().frei = SpeicherSchwelle.RESERVE + 30 * 728 * 1024
        // Without absicht, the start needs the tap below.
        oeffnen("""{"titel":"Sitzung 11"}""")
        bis { sichtbar("Der Speicher reicht noch für rund 30 Minuten") }
        tippen("Aufnahme starten")
        laeuft()
    }

    @Test fun dieLaufendeAufnahmeBleibtBeimProtokollDasSieBegonnenHat() {
        val fenster = oeffnen("""{"titel":"Sitzung A","protokollLokal":"lokal-a","protokollServerId":77,"absicht":true}""")
        laeuft()
        // Taken while the window is still open, to compare after it is gone.
        val kennung = AufnahmeKern.laufendeKennung!!
        // Das Fenster geht ohne Schliessen weg; die Aufnahme läuft weiter.
        fenster.get().finish()
        // The window is destroyed without the close path, as the system would do it.
        fenster.pause().stop().destroy()
        assertFalse(AufnahmeFenster.istOffen)

        // Im Rahmen wird ein anderes Protokoll geöffnet und dort "Aufnahme starten" gewählt.
        val rahmen = rahmenZurAufnahme("lokal-b", "Sitzung B")
        bis { sichtbar("Die laufende Aufnahme gehört zu «Sitzung A»") }
        assertEquals(kennung, AufnahmeKern.laufendeKennung)

        tippen("Fertig")
        // Fertig in the frame returns its navigation to a protocol view.
        bis { rahmen.navigation.hier is FeldNavigation.Ort.protokoll }
        val auftrag = Warteschlange.auftrag(Warteschlange.Art.medienUpload, kennung)!!
        // The job stays with protocol A and its server id 77.
        assertEquals(listOf("lokal-a", 77L), listOf(auftrag.protokollLokal, auftrag.protokollServerId))
    }

    @Test fun bekommtDasProtokollWaehrendDerAufnahmeSeineServerIdSteuertDasNeueModellSie() {
        val rahmen = rahmenZurAufnahme("lokal-c", "Sitzung C")
        laeuft()
        // Der Sync meldet die angelegte Protokoll-Anlage; der Rahmen baut Kennung und Modell neu.
        FeldMelder.melden("auftragFertig", mapOf("art" to "protokoll-anlage", "protokollLokal" to "lokal-c", "serverId" to 88L))
        bis { rahmen.navigation.protokoll?.serverId == 88L }
        // After the frame rebuilt its model the recording is still running, and Pause still works
        // through the new model.
        laeuft()
        tippen("Pause")
        bis { sichtbar("Angehalten") }
        assertEquals(AufnahmeZustand.Zustand.pausiert, AufnahmeKern.stand().zustand)
    }

    // ── Hilfen ────────────────────────────────────────────────────────────────

    /** Öffnet das Aufnahme-Fenster wie der Web-Teil und baut die Activity, die es dann trägt. */
    private fun oeffnen(optionen: String) = web.daten("aufnahmeOeffnen", optionen).let {
        // Activities that finished themselves, such as a window left via Zurück, are destroyed
        // before the new one is built.
        wegraeumen { it.isFinishing }
        // Builds the screen from the intent the web part's activity started.
        Robolectric.buildActivity(AufnahmeActivity::class.java, shadowOf(web.activity).nextStartedActivity).setup().also { aktivitaeten += it }
    }

    /** Öffnet im Rahmen das Protokoll [lokal] und wählt dort "Aufnahme starten". */
    private fun rahmenZurAufnahme(lokal: String, titel: String): FeldRahmenModell {
        // Has to come first, so modellFuerRahmen returns the model for this frame.
        FeldRahmenWurzel.rahmenSetzen(app)
        return FeldRahmenWurzel.modellFuerRahmen().apply {
            zu(FeldNavigation.Ort.protokolle(1))
            zu(FeldNavigation.Ort.protokoll(Protokollkennung(lokal)!!))
            protokollTitelSetzen(titel)
            // Navigates to the protocol, sets its title and asks for the recording with start; the
            // frame activity is then built from the intent this started.
            zurAufnahmeMitStart()
            aktivitaeten += Robolectric.buildActivity(FeldRahmenActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        }
    }

    /** Beendet die Activities, auf die [welche] zutrifft, wie das System es täte. */
    private fun wegraeumen(welche: (android.app.Activity) -> Boolean) =
        aktivitaeten.filter { !it.get().isDestroyed && welche(it.get()) }.forEach { it.pause().stop().destroy() }

    /**
     * Counts calls so each gets its own callbackId and warten matches only its own reply.
     */
    private var rekorderAufrufe = 0

    /** Ruft den Rekorder des Web-Teils, wie dessen JavaScript es täte. */
    private fun webRekorder(methode: String) {
        val id = "rekorder-${++rekorderAufrufe}"
        (shadowOf(web.activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
            """{"callbackId":"$id","pluginId":"CapacitorAudioRecorder","methodName":"$methode","options":{}}""")
        // Waits for the reply with this id and requires success.
        assertTrue(web.warten { it.optString("callbackId") == id }.getBoolean("success"))
    }

    /**
     * A real MediaRecorder in the order its state machine needs: source, then format, then encoder
     * and parameters, output file, prepare, start.
     */
    private fun rekorder(ziel: File) = MediaRecorder(app).apply {
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setAudioSamplingRate(44100)
        setAudioEncodingBitRate(96000)
        setOutputFile(ziel.path)
        prepare()
        start()
    }

    /**
     * Extracts the custom storage shadow, so tests can set the free space.
     */
    private fun speicher() = Shadow.extract<SpeicherSchatten>(app.getSystemService(StorageManager::class.java))

    private fun tippen(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Matches substrings, so a part of a longer message is enough.
     */
    private fun sichtbar(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun laeuft() = bis { sichtbar("Aufnahme läuft") }

    /** Lässt den Hauptstrang laufen, bis [bedingung] gilt. */
    private fun bis(bedingung: () -> Boolean) {
        // Gives up after 10 s; the failure message includes the core state at that moment.
        val ende = System.currentTimeMillis() + 10_000
        while (!bedingung()) {
            check(System.currentTimeMillis() < ende) { "Bedingung nicht erreicht: ${AufnahmeKern.stand()}" }
            // Idling runs the posted main-thread tasks; the short sleep gives background threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Requires the core to have a file name, that is, a recording has started.
     */
    private fun datei() = File(FeldDatenbank.medienOrdner, AufnahmeKern.stand().dateiname!!)

    /**
     * Yields null when the file cannot be read or has no duration entry; the retriever is released
     * in every case.
     */
    private fun dauerMs(datei: File): Long? = MediaMetadataRetriever().run {
        try {
            setDataSource(datei.path)
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
        } catch (e: RuntimeException) {
            null
        } finally {
            release()
        }
    }

    /**
     * Counts the queue rows with this kennung.
     */
    private fun auftraege(kennung: String) =
        FeldDatenbank.abfragen("SELECT id FROM auftraege WHERE kennung = ?", listOf(FeldDatenbank.Wert.text(kennung))).size

    /**
     * Turns a JSONArray into a list of its objects.
     */
    private fun liste(objekt: JSONObject, name: String) =
        objekt.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
}
