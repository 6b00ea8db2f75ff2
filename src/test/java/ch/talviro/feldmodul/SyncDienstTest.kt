/*
 * Runs the sync end to end under Robolectric. Each test puts work in through the app's own entry
 * points (NativeEinreihung, Warteschlange, FeldStart, SyncArbeit), then polls until the queue
 * states, the mirror and what the server object recorded match. Callbacks from background work are
 * delivered through the main looper, so warten drains that looper while it polls. spiegeln turns
 * the callback of spiegelAktualisieren into a blocking call through a latch. Token refresh is also
 * driven against a separate local HttpServer whose reply can be held back until a chosen action
 * has run.
 */
package ch.talviro.feldmodul

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Looper
import ch.talviro.feldmodul.kern.FeldNavigation
import ch.talviro.feldmodul.kern.Protokollentwurf
import ch.talviro.feldmodul.kern.Protokollkennung
import ch.talviro.feldmodul.kern.TeilnehmerStand
import ch.talviro.Geraet
import ch.talviro.stubs.Bueroserver
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Die Aufträge des Sync, durch den Code der App gegen den Stand-in des Büroservers. */
@RunWith(RobolectricTestRunner::class)
class SyncDienstTest {

    /**
     * Assigned anew in vorbereiten before every test; because it is lateinit, reading it before
     * then throws.
     */
    private lateinit var server: Bueroserver

    @Before
    fun vorbereiten() {
        // Every test therefore starts logged in against this server, and aufraeumen stops it so
        // the next test gets its own.
        server = Geraet.angemeldet()
    }

    @After
    fun aufraeumen() = server.stoppen()

    /** Wartet, bis [bis] gilt, und lässt dabei den Hauptstrang laufen. */
    private fun warten(bis: () -> Boolean) {
        // Deadline is 20 000 ms from now. The condition is checked before anything else, so one
        // that is already true returns without idling the looper even once.
        val ende = System.currentTimeMillis() + 20_000
        while (!bis()) {
            // Work posted to the main thread only runs when the Robolectric main looper is idled
            // here. Without this step, conditions that depend on such callbacks would never turn
            // true.
            shadowOf(Looper.getMainLooper()).idle()
            // Checked after idling and before sleeping, so a condition still false past the
            // deadline fails the test instead of waiting on.
            assertTrue("Zeit abgelaufen", System.currentTimeMillis() < ende)
            Thread.sleep(20)
        }
    }

    /**
     * Blocks until the callback of spiegelAktualisieren has stored its Abgleich. The callback may
     * run on another thread, hence the AtomicReference and the latch.
     */
    private fun spiegeln(projektId: Long?): SyncDienst.Abgleich {
        val ergebnis = AtomicReference<SyncDienst.Abgleich>()
        val fertig = CountDownLatch(1)
        SyncDienst.spiegelAktualisieren(projektId) { ergebnis.set(it); fertig.countDown() }
        // await returns false on timeout; the assertion turns that into a failure rather than
        // letting get() hand back null.
        assertTrue(fertig.await(20, TimeUnit.SECONDS))
        return ergebnis.get()
    }

    /**
     * Writes the bytes to the path FeldDatenbank.medienDatei gives for the name and returns that
     * file. The default content is 6000 bytes whose values repeat every 256, because toByte keeps
     * only the low 8 bits.
     */
    private fun medium(name: String, bytes: ByteArray = ByteArray(6000) { it.toByte() }): File =
        FeldDatenbank.medienDatei(name).apply { writeBytes(bytes) }

    /**
     * Null when the queue holds no job with that id.
     */
    private fun zustand(id: Long) = Warteschlange.auftrag(id)?.zustand

    @Test
    fun abgelaufenerTokenWirdErneuertUndAbgelehnteErneuerungMeldetAb() {
        // laufzeit = 0 yields an access token that is already expired, so the first request has to
        // go through the refresh.
        val alt = server.anmelden(laufzeit = 0)
        Sitzung.uebernehmen(alt.token, alt.refreshToken, server.apiBasis)

        // A successful mirror update plus changes to both tokens show that the refresh ran and
        // replaced the access token and the refresh token together.
        assertTrue(spiegeln(null) is SyncDienst.Abgleich.Erfolg)
        assertNotEquals(alt.token, Sitzung.accessToken)
        assertNotEquals(alt.refreshToken, Sitzung.refreshToken)

        // Der alte Refresh-Token ist beim Server verbraucht: die Erneuerung wird abgelehnt, die
        // Sitzung ist weg, und die Anlage wartet auf die neue Anmeldung.
        Sitzung.uebernehmen(alt.token, alt.refreshToken, null)
        val kennung = UUID.randomUUID().toString()
        val anlage = NativeEinreihung.protokoll(kennung, 7, Protokollentwurf(datum = "2026-12-04").felder()).auftrag
        // The creation job ends as angehalten rather than failing for good. The mirrored protocol
        // then carries anlage_gescheitert = true, as checked two lines below.
        warten { zustand(anlage.id) == Warteschlange.Zustand.angehalten }
        assertFalse(Sitzung.istAngemeldet)
        assertEquals(true, Spiegel.geteilt.protokollMitLage(kennung, null)!!["anlage_gescheitert"])

        // Neu angemeldet wie über sitzungSetzen: die Anlage geht los, der Vermerk verschwindet.
        assertTrue(Abmeldeweg.sitzungErneuern())
        val neu = server.anmelden()
        Sitzung.uebernehmen(neu.token, neu.refreshToken, server.apiBasis)
        Abmeldeweg.nachWiederanmeldung(Sitzung.nutzerId(neu.token))
        warten { zustand(anlage.id) == Warteschlange.Zustand.fertig && Spiegel.geteilt.protokollMitLage(kennung, null)!!["anlage_grund"] == null }
        // Exactly one protocol with this client_uuid may exist on the server, so resuming after
        // the new login must not create it twice.
        assertEquals(1, server.protokolle(7).count { it.optString("client_uuid") == kennung })
    }

    /**
     * Eine Erneuerung, deren Antwort ([status], mit frischen Tokens) erst kommt, nachdem
     * [dazwischen] gelaufen ist.
     */
    private fun erneuerungMitZwischenfall(status: Int, dazwischen: () -> Unit) {
        // The expired token forces Sitzung.token below to refresh against the side server.
        val alt = server.anmelden(laufzeit = 0)
        val angekommen = CountDownLatch(1)
        val weiter = CountDownLatch(1)
        // Port 0 lets the system pick a free port. Only the refresh path is served here, and the
        // session's API base is pointed at this server.
        val neben = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        neben.createContext("/api/auth/refresh") { a ->
            angekommen.countDown()
            // The handler holds the refresh reply until the test releases weiter, so dazwischen
            // runs while the refresh is certainly in flight. After 10 seconds the handler answers
            // anyway.
            weiter.await(10, TimeUnit.SECONDS)
            // The fresh tokens come from the main server, and they are sent with the given status
            // even when that status is 401.
            val neu = server.anmelden()
            val rumpf = JSONObject().put("token", neu.token).put("refreshToken", neu.refreshToken).toString().toByteArray()
            a.sendResponseHeaders(status, rumpf.size.toLong())
            a.responseBody.write(rumpf)
            a.close()
        }
        neben.start()
        try {
            Sitzung.uebernehmen(alt.token, alt.refreshToken, "http://127.0.0.1:${neben.address.port}/api")
            val fertig = CountDownLatch(1)
            // With the expired token, asking for a token starts the refresh. The callback only
            // signals that the request has completed.
            Sitzung.token { fertig.countDown() }
            assertTrue(angekommen.await(10, TimeUnit.SECONDS))
            // Runs after the request reached the side server and before any reply, which is the
            // race these tests need.
            dazwischen()
            weiter.countDown()
            assertTrue(fertig.await(10, TimeUnit.SECONDS))
        } finally {
            // Stopped in finally, so a failed assertion does not leave the side server running for
            // the next call.
            neben.stop(0)
        }
    }

    @Test
    fun eineLaufendeErneuerungUeberschreibtWederAbmeldungNochNeueAnmeldung() {
        // The logout happens during the refresh. The tokens in the 200 reply that arrives
        // afterwards must not bring the session back, so both tokens stay null.
        erneuerungMitZwischenfall(200) { Sitzung.abmelden() }
        assertNull(Sitzung.refreshToken)
        assertNull(Sitzung.accessToken)

        // Whether the late refresh answer is 200 or 401, a login that happened meanwhile keeps its
        // tokens. A 401 must not log out the newer session either.
        for (status in listOf(200, 401)) {
            val neu = server.anmelden()
            erneuerungMitZwischenfall(status) { Sitzung.uebernehmen(neu.token, neu.refreshToken, server.apiBasis) }
            assertEquals(neu.refreshToken, Sitzung.refreshToken)
            assertEquals(neu.token, Sitzung.accessToken)
        }
    }

    @Test
    fun neuesProtokollErreichtDenServerUndSeineIdKommtZurueck() {
        // Attaches the frame model so its navigation follows the sync; loesen at the end detaches
        // it again.
        val rahmen = FeldRahmenModell().apply { anschliessen() }
        val kennung = UUID.randomUUID().toString()
        rahmen.zu(FeldNavigation.Ort.protokolle(7))
        // Wie FeldNeuesProtokollAnsicht: lokal anlegen, einreihen, dann das Protokoll öffnen.
        val felder = Protokollentwurf(anlass = "Begehung Dach", datum = "2026-12-01", zeit = "10:00", ort = "Dach").felder()
        NativeEinreihung.protokoll(kennung = kennung, projektId = 7, felder = felder)
        rahmen.zu(FeldNavigation.Ort.protokoll(Protokollkennung(kennung)!!))
        // Ein Foto dazu wartet auf die Server-Id des Protokolls.
        val foto = medium("foto-dach.jpg")
        // The photo names only the local key of the protocol. It cannot be uploaded until the
        // protocol's server id is known, which the test waits for below.
        val upload = NativeEinreihung.datei("foto-dach.jpg", "Dach.jpg", "image/jpeg", protokollLokal = kennung)

        // The open protocol's key in the navigation gains the server id once the creation has
        // reached the server.
        warten { rahmen.navigation.protokoll?.serverId != null }
        val amServer = server.protokolle(7).single { it.optString("client_uuid") == kennung }
        val serverId = amServer.getLong("id")
        // The expected key combines the local key with the server id, so the navigation now points
        // at the server copy of the same protocol.
        assertEquals(Protokollkennung(kennung, serverId), rahmen.navigation.protokoll)
        assertEquals("Begehung Dach", amServer.getString("name"))
        assertEquals(serverId, Warteschlange.serverId(kennung))
        val gespiegelt = Spiegel.geteilt.protokollMitLage(kennung, null)!!
        assertEquals(serverId, Spiegel.zahl(gespiegelt["id"]))
        // Die Nummer vergibt der Server: nach den zwei Protokollen des Projekts die dritte.
        assertEquals(3L, Spiegel.zahl(gespiegelt["meeting_number"]))
        // Once the server copy is mirrored, the protocol is no longer marked local-only and
        // carries no failure reason.
        assertEquals(false, gespiegelt["nur_lokal"])
        assertNull(gespiegelt["anlage_grund"])

        // Die Datei wird erst gelöscht, wenn der Auftrag fertig ist.
        warten { zustand(upload.id) == Warteschlange.Zustand.fertig && !foto.exists() }
        assertEquals(listOf("Dach.jpg"), server.dateien(serverId).map { it.name })
        rahmen.loesen()
    }

    @Test
    fun medienUploadKommtAnUndDieDateiWirdGeloescht() {
        // A different pattern from the default, so the byte-for-byte comparison at the end shows
        // the exact file arrived whole.
        val bytes = ByteArray(9000) { (it * 7).toByte() }
        val datei = medium("foto-treppe.jpg", bytes)
        // The server id 101 is given directly, so this upload waits on no protocol creation and is
        // due at once.
        val auftrag = NativeEinreihung.datei(
            "foto-treppe.jpg", "Treppe Süd.jpg", "image/jpeg", kennung = "foto-treppe",
            protokollLokal = null, protokollServerId = 101, sortierung = 4, beschriftung = "Geländer fehlt",
        )

        warten { zustand(auftrag.id) == Warteschlange.Zustand.fertig && !datei.exists() }
        // single() also fails if the upload reached the server twice.
        val angekommen = server.dateien(101).single()
        assertEquals("Treppe Süd.jpg", angekommen.name)
        assertEquals("Geländer fehlt", angekommen.beschriftung)
        assertEquals("foto-treppe", angekommen.clientUuid)
        assertEquals(4L, angekommen.sortierung)
        assertTrue(bytes.contentEquals(angekommen.bytes))
    }

    @Test
    fun teilnehmerWerdenGesendetUndMitDemBueroZusammengefuehrt() {
        val buch = Teilnehmerbuch.geteilt
        // The server starts with one participant for protocol 102 whom the device never entered.
        server.teilnehmerSetzen(102, """[{"name":"Mara Keller","company":"Planbuero","abbreviation":"MK","status":"anwesend"}]""")
        fun amServer() = server.protokolle(7).single { it.getLong("id") == 102L }.getJSONArray("participants")
            .let { liste -> (0 until liste.length()).map { liste.getJSONObject(it).getString("name") } }
        // Looks up the participant-state job by its kind and by the key
        // Teilnehmerbuch.kennung(null, 102). The !! fails the test if no key is produced for these
        // arguments.
        fun gesendet() = Warteschlange.auftrag(Warteschlange.Art.teilnehmerStand, Teilnehmerbuch.kennung(null, 102)!!)?.zustand == Warteschlange.Zustand.fertig

        // Marking one person as present changes the participant list on the device and queues a
        // state job for protocol 102.
        buch.umschalten(null, 102, TeilnehmerStand.Person("Lea Brunner", "Gemeinde Lindenhof", "LB"), TeilnehmerStand.Status.anwesend)
        // Das Gerät kennt danach auch, wen das Büro eingetragen hat.
        warten { gesendet() && buch.lesen(null, 102).size == 2 }
        assertEquals(listOf("Lea Brunner", "Mara Keller"), amServer())
        assertEquals(listOf("Lea Brunner", "Mara Keller"), buch.lesen(null, 102).map { it.name })

        // Die nächste Änderung am Gerät nimmt nur Lea heraus; Mara bleibt beim Server.
        buch.umschalten(null, 102, TeilnehmerStand.Person("Lea Brunner"), TeilnehmerStand.Status.anwesend)
        warten { gesendet() }
        assertEquals(listOf("Mara Keller"), amServer())
    }

    @Test
    fun serverfehlerHaeltAnOderWirdSpaeterWiederholt() {
        // Projekt 8 ist nur zum Lesen: 403 hält die Anlage an, samt dem Foto, das auf sie wartet.
        val kennung = UUID.randomUUID().toString()
        // The file must exist before it is queued, since the upload reads it from this path.
        medium("foto-see.jpg")
        // Queued before the creation and referring only to the local key, so it depends on that
        // creation.
        val foto = NativeEinreihung.datei("foto-see.jpg", "See.jpg", "image/jpeg", protokollLokal = kennung)
        val anlage = NativeEinreihung.protokoll(kennung, 8, Protokollentwurf(datum = "2026-12-02").felder()).auftrag
        // Project 8 answers with 403, so the creation is halted rather than retried.
        warten { zustand(anlage.id) == Warteschlange.Zustand.angehalten }
        assertEquals(Warteschlange.Zustand.angehalten, zustand(foto.id))
        // The waiting photo is halted too. Its grund starts with WARTET_PRAEFIX, which marks jobs
        // halted because of the job they depend on.
        assertTrue(Warteschlange.auftrag(foto.id)!!.grund!!.startsWith(Warteschlange.WARTET_PRAEFIX))
        val lage = Spiegel.geteilt.protokollMitLage(kennung, null)!!
        assertEquals(true, lage["anlage_gescheitert"])
        assertTrue((lage["anlage_grund"] as String).contains("Leserecht"))

        // 503 ist technisch: der Auftrag bleibt offen und kommt nach der Wartezeit wieder.
        server.scheitern(503)
        medium("foto-503.jpg")
        // Taken before queueing, so the lower bound on naechsterVersuch holds however long the
        // attempt took.
        val vorher = Warteschlange.jetzt()
        val zweiter = NativeEinreihung.datei("foto-503.jpg", "Nochmal.jpg", "image/jpeg", protokollLokal = null, protokollServerId = 101)
        // versuche reaching 1 means exactly one failed attempt has been counted for the 503.
        warten { Warteschlange.auftrag(zweiter.id)!!.versuche == 1L }
        val offen = Warteschlange.auftrag(zweiter.id)!!
        assertEquals(Warteschlange.Zustand.offen, offen.zustand)
        // After the first technical failure the job is due no earlier than wartezeit(1) past the
        // time before queueing.
        assertTrue(offen.naechsterVersuch >= vorher + Warteschlange.wartezeit(1))
        // The job is not picked at the current time but is picked at exactly naechsterVersuch, so
        // the due time counts as reached when equal.
        assertTrue(Warteschlange.naechste(10).none { it.id == zweiter.id })
        assertEquals(1, Warteschlange.naechste(10, jetzt = offen.naechsterVersuch).count { it.id == zweiter.id })
    }

    @Test
    fun feldStartStartetDenSyncBirgtDieAufnahmeUndRaeumtAuf() {
        // Vom letzten Lauf: eine Aufnahme mit Zettel, ein Foto, das noch als laufend galt, und eine Waise.
        medium("aufnahme-7.m4a")
        // A marker for a recording still taking place for server protocol 101, as a previous
        // process would have left it.
        LaufendeAufnahme.merken("aufnahme-7.m4a", null, 101, "Startsitzung")
        medium("foto-halb.jpg")
        val halb = Warteschlange.einreihen(Warteschlange.Art.medienUpload, "foto-halb", protokollServerId = 101,
            dateiPfad = "foto-halb.jpg", dateiname = "Halb.jpg", mime = "image/jpeg")
        // Claiming the job marks it as taken without any worker, like a job that was running when
        // the process died.
        assertTrue(Warteschlange.beanspruchen(halb.id))
        // Last modified 3 × 86 400 000 ms ago, i.e. three days, and referenced by no job.
        val waise = medium("alt.jpg").apply { setLastModified(System.currentTimeMillis() - 3 * 86_400_000L) }

        // Ein neuer Prozess: FeldStart läuft wieder.
        FeldStart::class.java.getDeclaredField("gelaufen").apply { isAccessible = true }.setBoolean(null, false)
        FeldStart.einmalig()

        // Two files reach protocol 101: the photo that was left as running and the recovered
        // recording. The unreferenced old file is deleted.
        warten { server.dateien(101).size == 2 && !waise.exists() }
        assertEquals(setOf("image/jpeg", "audio/mp4"), server.dateien(101).map { it.mime }.toSet())
        // Exactly one recording was recovered, and afterwards no open recording markers remain.
        assertEquals(1, FeldStart.letzteBergung!!.geborgen.size)
        assertTrue(LaufendeAufnahme.offene().isEmpty())
        warten { !FeldDatenbank.medienDatei("aufnahme-7.m4a").exists() && zustand(halb.id) == Warteschlange.Zustand.fertig }
    }

    @Test
    fun geplanteArbeitLaesstDenDienstAbarbeiten() {
        // Eingereiht ohne Anstoss: erst die geplante Arbeit sendet.
        val kennung = UUID.randomUUID().toString()
        // The protocol is created locally and queued directly, bypassing NativeEinreihung, so
        // nothing prompts an immediate send.
        Spiegel.geteilt.protokollLokalAnlegen(7, kennung, Protokollentwurf(datum = "2026-12-03").felder())
        Warteschlange.einreihen(Warteschlange.Art.protokollAnlage, kennung, 7, kennung, nutzlast = "{}")
        medium("foto-plan.jpg")
        Warteschlange.einreihen(Warteschlange.Art.medienUpload, "foto-plan", protokollLokal = kennung,
            dateiPfad = "foto-plan.jpg", dateiname = "Plan.jpg", mime = "image/jpeg")

        val planer = FeldUmgebung.context.getSystemService(JobScheduler::class.java)!!
        // Cancelled first, so the pending list is empty and single() afterwards sees only the job
        // just planned.
        SyncArbeit.absagen()
        assertTrue(planer.allPendingJobs.isEmpty())
        SyncArbeit.planen()
        val arbeit = planer.allPendingJobs.single()
        assertEquals(SyncArbeitDienst::class.java.name, arbeit.service.className)
        // The planned job requires a network.
        assertNotNull(arbeit.requiredNetwork)

        val dienst = Robolectric.buildService(SyncArbeitDienst::class.java).create().get()
        // Only the job id is filled in. onStartJob returning true means the work continues in the
        // background and the service later reports completion, which the shadow records as
        // isJobFinished.
        val parameter = JobParameters(null, null, arbeit.id, null, null, null, 0, false, false, false, null, null, null)
        assertTrue(dienst.onStartJob(parameter))
        warten { shadowOf(dienst).isJobFinished }
        // No rescheduling when everything was sent. The server id below shows the creation ran
        // before the photo that waited on it.
        assertFalse(shadowOf(dienst).isRescheduleNeeded)
        val serverId = Warteschlange.serverId(kennung)!!
        assertEquals(listOf("Plan.jpg"), server.dateien(serverId).map { it.name })
        assertEquals(0L, Warteschlange.offeneAnzahl())

        // Bleibt nach dem Lauf etwas offen (503, später wieder fällig), plant das System ihn erneut.
        medium("foto-spaet.jpg")
        Warteschlange.einreihen(Warteschlange.Art.medienUpload, "foto-spaet", protokollServerId = serverId,
            dateiPfad = "foto-spaet.jpg", dateiname = "Spaet.jpg", mime = "image/jpeg")
        // With 503 the new upload stays open with a later due time. The service then reports the
        // job finished but asks for a reschedule.
        server.scheitern(503)
        val zweiter = Robolectric.buildService(SyncArbeitDienst::class.java).create().get()
        assertTrue(zweiter.onStartJob(parameter))
        warten { shadowOf(zweiter).isJobFinished }
        assertTrue(shadowOf(zweiter).isRescheduleNeeded)
    }
}
