/*
 * Drives the field frame end to end under Robolectric: each test opens FeldRahmenActivity against
 * a Bueroserver stub and moves through its screens by visible text. It then checks what the
 * screens show, what the stub received, and what the queue Warteschlange and the mirror Spiegel
 * hold afterwards. A rule chain signs in, fills the mirror and starts the frame before the Compose
 * rule launches the activity, and it stops the server at the end. Network loss is simulated
 * through the ConnectivityManager shadow's callbacks, and each jump to the office view is checked
 * through the next started intent.
 */
package ch.talviro.feldmodul

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import ch.talviro.Geraet
import ch.talviro.Webteil
import ch.talviro.app.MainActivity
import ch.talviro.feldmodul.kern.AufnahmeZustand
import ch.talviro.stubs.Bueroserver
import ch.talviro.stubs.PdfleserSchatten
import ch.talviro.stubs.PdfseiteSchatten
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/**
 * Die Schirme des Feld-Rahmens, jeder durch [FeldRahmenActivity] gegen den Stand-in des Büros.
 * Jeder Test beginnt wie ein frischer Prozess: leere Datenbank, Netz da, angemeldet.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h880dp", shadows = [PdfleserSchatten::class, PdfseiteSchatten::class])
class FeldRahmenTest {

    /**
     * Read anew on each access, so it names the application of the running test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Set by the environment rule before each test and stopped in its finally block; tests use it
     * to inject failures and to read what it received.
     */
    private lateinit var server: Bueroserver

    /** Stellt die Umgebung her, bevor das Fenster startet; ohne Spiegel nur für die Projektliste. */
    private val umgebung = TestRule { basis, beschreibung ->
        object : Statement() {
            // Runs outside the Compose rule's statement, so the sign-in, the mirror and the frame
            // exist before the activity launches.
            override fun evaluate() {
                server = Geraet.angemeldet()
                // Tests whose name starts with projekte skip the mirror load, which is why their
                // project list first reports that it was never loaded.
                if (!beschreibung.methodName.startsWith("projekte")) spiegelLaden()
                // rahmenSetzen is expected to start the frame itself; the assertion reads, and
                // thereby consumes, the next started intent.
                FeldRahmenWurzel.rahmenSetzen(app)
                assertEquals(FeldRahmenActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
                try { basis.evaluate() } finally { server.stoppen() }
            }
        }
    }
    private val regel = createAndroidComposeRule<FeldRahmenActivity>()

    /**
     * umgebung is the outer link and regel the inner one, so the server is stopped only after the
     * activity's rule has finished.
     */
    @get:Rule
    val kette: RuleChain = RuleChain.outerRule(umgebung).around(regel)

    @Test
    fun projekteLadenUndProtokolleZeigenMerkmaleUndNurMitlesen() {
        warten("Die Projekte wurden noch nicht geladen. Zum Laden nach unten ziehen.")
        assertTrue(regel.onAllNodesWithText("Stand: noch nie geladen").fetchSemanticsNodes().isNotEmpty())
        ziehen()
        warten("Schulhaus Lindenhof")
        warten("Lindenweg 4, 8400 Winterthur")
        warten("Stand: gerade eben")

        tippen("Schulhaus Lindenhof")
        warten("Neues Protokoll")
        warten("Die Protokolle wurden noch nicht geladen. Zum Laden nach unten ziehen.")
        ziehen()
        warten("Startsitzung")
        warten("Baubesprechung #2 · 16.11.2026 · Baubaracke")
        // Eine steckengebliebene Anlage trägt ihr Merkmal und den Grund des Servers.
        server.scheitern(422)
        // Queues a protocol creation for project 7 under a random client id; because the stub
        // fails it with 422, the job halts, which the wait on angehaltene sees.
        NativeEinreihung.protokoll(UUID.randomUUID().toString(), 7, mapOf("name" to "Kranstellung", "date" to "2026-12-01"))
        regel.waitUntil(10_000) { Warteschlange.angehaltene().size == 1 }
        // A second pull reloads the list, so the halted job appears with its marker and the status
        // code.
        ziehen()
        warten("hängt")
        warten("Serverfehler 422")

        zurueck()
        tippen("Wohnbau Seeblick")
        warten("Du kannst dieses Projekt mitlesen. Zum Mitschreiben braucht es einen Platz.")
        assertTrue(regel.onAllNodesWithText("Neues Protokoll").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun neuesProtokollPruefenAnlegenSendenUndZeigen() {
        tippen("Schulhaus Lindenhof")
        tippen("Neues Protokoll")
        warten("Anlegen")
        // The form's text fields in tree order: 0 name, 1 date, 2 time, 3 location, as the values
        // filled in below show.
        val felder = regel.onAllNodes(hasSetTextAction())
        val falsch = "Das Datum fehlt oder stimmt nicht (JJJJ-MM-TT)."
        // An empty date and a dotted date raise the same message; create then stays on the form
        // and queues nothing, as the zero count proves.
        felder[1].performTextReplacement("")
        warten(falsch)
        tippen("Anlegen")
        felder[1].performTextReplacement("27.11.2026")
        warten(falsch)
        tippen("Anlegen")
        regel.waitForIdle()
        regel.onNodeWithText("Anlegen").assertExists()
        assertEquals(0L, Warteschlange.offeneAnzahl())

        tippen("Abnahmeprotokoll")
        felder[0].performTextReplacement("Dachabnahme")
        felder[1].performTextReplacement("2026-11-27")
        felder[2].performTextReplacement("07:30")
        felder[3].performTextReplacement("Halle 2")
        regel.waitUntil(5_000) { regel.onAllNodesWithText(falsch).fetchSemanticsNodes().isEmpty() }
        tippen("Anlegen")

        // Der Rahmen zeigt das neue Protokoll; die Synchronisation bringt es zum Server.
        warten("Dachabnahme")
        warten("Aufnahme starten")
        // The stub holds the protocol with the typed fields; its client_uuid leads to the local
        // creation job, which must reach fertig, and to the mirror entry, which must carry the
        // server id.
        regel.waitUntil(10_000) { server.protokolle(7).any { it.optString("name") == "Dachabnahme" } }
        val amServer = server.protokolle(7).first { it.optString("name") == "Dachabnahme" }
        assertEquals("abnahmeprotokoll", amServer.getString("protocol_type"))
        assertEquals("2026-11-27 07:30 Halle 2", "${amServer.getString("date")} ${amServer.getString("time")} ${amServer.getString("location")}")
        val kennung = amServer.getString("client_uuid")
        regel.waitUntil(5_000) { Warteschlange.auftrag(Warteschlange.Art.protokollAnlage, kennung)?.zustand == Warteschlange.Zustand.fertig }
        regel.waitUntil(5_000) { Spiegel.zahl(Spiegel.geteilt.protokoll(kennung)?.get("id")) == amServer.getLong("id") }
        // The list line shows the type with a running number and the date turned from 2026-11-27
        // into 27.11.2026.
        warten("Abnahmeprotokoll #1 · 27.11.2026 · Halle 2")
    }

    @Test
    fun kopfZaehltDasImRahmenAngelegteProtokollWennDerServerVersagt() {
        warten("Alles übertragen")
        // The stub answers 503, so the creation cannot reach the server and the header counts it
        // as underway.
        server.scheitern(503, 10)
        tippen("Schulhaus Lindenhof")
        tippen("Neues Protokoll")
        tippen("Anlegen")
        warten("Noch nicht beim Server — geht los, sobald Netz da ist.")
        warten("1 Sache unterwegs")
        // Ein neu aufgebautes Fenster zählt weiter, ohne dass sich Netz-Beobachter ansammeln.
        val beobachter = { ReflectionHelpers.getStaticField<List<*>>(Netzlage::class.java, "beobachter").size }
        val vorher = beobachter()
        repeat(2) { regel.activityRule.scenario.recreate() }
        warten("1 Sache unterwegs")
        assertEquals(vorher, beobachter())
    }

    @Test
    fun protokollKnoepfeFuehrenZuAufnahmeFotosTeilnehmernUndPdf() {
        tippen("Schulhaus Lindenhof")
        tippen("Startsitzung")
        for ((knopf, titel) in listOf("Fotos" to "Fotos", "Teilnehmer" to "Teilnehmer",
                "Protokoll ansehen" to "Protokoll ansehen", "Aufnahme starten" to "Aufnahme")) {
            tippen(knopf)
            // For each button, the office link must disappear first, which proves the protocol
            // screen was left before the target title is checked; back must bring it again.
            regel.waitUntil(5_000) { regel.onAllNodesWithText("Im Büro weiterarbeiten").fetchSemanticsNodes().isEmpty() }
            warten(titel)
            zurueck()
            warten("Im Büro weiterarbeiten")
        }
    }

    @Test
    fun teilnehmerUmschaltenHinzufuegenUndSenden() {
        tippen("Schulhaus Lindenhof")
        tippen("Rohbau")
        tippen("Teilnehmer")
        warten("Lea Brunner")
        warten("Frei Bau AG · JF")
        // The status button is found by screen height, since every row repeats the same status
        // labels.
        schalter("Jonas Frei", "anwesend").performClick()
        warten("1 anwesend")
        schalter("Lea Brunner", "entschuldigt").performClick()
        // The only text field is the name input; adding Nina Graf gives her the present status, as
        // the server check shows.
        regel.onNode(hasSetTextAction()).performTextReplacement("Nina Graf")
        tippen("Person hinzufügen")
        warten("2 anwesend, 1 entschuldigt")
        // The server's participants are compared in order as name:status pairs joined by comma and
        // space.
        teilnehmerAmServer("Jonas Frei:anwesend, Lea Brunner:entschuldigt, Nina Graf:anwesend")
        // Der aktive Knopf nochmal nimmt die Person wieder heraus, auch beim Server.
        schalter("Jonas Frei", "anwesend").performClick()
        warten("1 anwesend, 1 entschuldigt")
        teilnehmerAmServer("Lea Brunner:entschuldigt, Nina Graf:anwesend")
        // The stub logged the change as a PUT on protocol 102, the Rohbau protocol of project 7.
        assertTrue(server.anfragen.contains("PUT meetings/102"))
    }

    @Test
    fun pdfSeitenweiseNachDemHolenSonstDerGrund() {
        tippen("Schulhaus Lindenhof")
        tippen("Startsitzung")
        // With the network reported lost the PDF cannot be fetched; after it returns, the retry
        // stores the file in pdfOrdner and renders page 1.
        netz(false)
        tippen("Protokoll ansehen")
        warten("Ohne Netz lässt sich das PDF nicht holen — es liegt beim Server. Versuch es nochmal, sobald wieder Empfang da ist.")
        netz(true)
        tippen("Nochmal versuchen")
        regel.waitUntil(10_000) { regel.onAllNodes(hasContentDescription("Seite 1")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(File(FeldDatenbank.pdfOrdner, "Protokoll-1.pdf").isFile)
        // The test scrolls to index 1 before it waits for page 2's description, so page 2 is
        // expected only once it is brought into view.
        regel.onNode(hasScrollAction()).performScrollToIndex(1)
        regel.waitUntil(10_000) { regel.onAllNodes(hasContentDescription("Seite 2")).fetchSemanticsNodes().isNotEmpty() }
        regel.onNodeWithContentDescription("Seite 2").assertExists()

        zurueck()
        warten("Im Büro weiterarbeiten")
        // A 404 brings a different message, and no retry button is offered.
        server.scheitern(404)
        tippen("Protokoll ansehen")
        warten("Das PDF liegt nicht mehr beim Server. Im Büro lässt es sich neu erzeugen.")
        assertTrue(regel.onAllNodesWithText("Nochmal versuchen").fetchSemanticsNodes().isEmpty())

        // Ein abgeschlossenes Protokoll öffnet zum Lesen; ohne PDF steht das da.
        repeat(3) { zurueck() }
        tippen("Wohnbau Seeblick")
        tippen("Startsitzung")
        warten("Zu diesem Protokoll ist noch kein PDF bekannt. Im Büro lässt es sich erzeugen.")
    }

    @Test
    fun uebersichtNochmalVerwerfenKopfstandUndNeuAnmelden() {
        // Two protocols, each queued after the stub is set to fail with 422, end as two halted
        // jobs; the photo queued between them is bound to the first protocol's client id.
        val erste = UUID.randomUUID().toString()
        val zweite = UUID.randomUUID().toString()
        server.scheitern(422)
        NativeEinreihung.protokoll(erste, 7, mapOf("name" to "Erste"))
        regel.waitUntil(10_000) { Warteschlange.angehaltene().size == 1 }
        File(FeldDatenbank.medienOrdner, "foto-1.jpg").writeBytes(byteArrayOf(1, 2, 3))
        NativeEinreihung.datei("foto-1.jpg", "Foto 1.jpg", "image/jpeg", erste)
        server.scheitern(422)
        NativeEinreihung.protokoll(zweite, 7, mapOf("name" to "Zweite"))
        regel.waitUntil(10_000) { Warteschlange.angehaltene().size == 2 }
        warten("2 Sachen hängen — bitte ansehen")

        regel.onNode(klickLabel("Was noch hier liegt")).performClick()
        warten("3 Sachen liegen noch auf dem Gerät, 2 davon hängen.")
        warten("Wartet auf sein Protokoll. Sobald das beim Server ist, geht es von selbst mit.")
        // The first retry button belongs to the first protocol; once that goes through, its photo
        // follows, leaving only the second protocol, and the stub holds one file under the first
        // protocol's server id.
        regel.onAllNodesWithText("Nochmal versuchen")[0].performClick()
        warten("1 Sache liegt noch auf dem Gerät, 1 davon hängt.")
        assertEquals(1, server.dateien(server.protokolle(7).first { it.optString("client_uuid") == erste }.getLong("id")).size)

        tippen("Verwerfen")
        warten("«Neues Protokoll» wird von diesem Gerät gelöscht und ist danach weg. Alles, was zu diesem Protokoll gehört — Aufnahme, Fotos, Blätter — geht mit.")
        // The dialog repeats the button word, so the match is limited to nodes inside a dialog.
        regel.onNode(hasText("Verwerfen") and hasAnyAncestor(isDialog())).performClick()
        warten("Hier liegt nichts mehr. Alles ist beim Server.")
        assertNull(Spiegel.geteilt.protokoll(zweite))
        warten("Alles übertragen")
        netz(false)
        warten("Kein Netz")
        netz(true)
        warten("Alles übertragen")

        // Confirmed re-login restarts MainActivity in a cleared task, sets erneuern in the office
        // target and signs the session out.
        tippen("Neu anmelden")
        warten("Die Anmeldung wird zurückgesetzt und du landest auf der Anmeldemaske. Auf dem Gerät bleibt alles, wie es ist.")
        regel.onNode(hasText("Neu anmelden") and hasAnyAncestor(isDialog())).performClick()
        regel.waitForIdle()
        insBueroGestartet()
        assertEquals(true, BueroUebergang.zielLesen()?.get("erneuern"))
        assertFalse(Sitzung.istAngemeldet)
    }

    @Test
    fun abmeldenFragtNachWaehrendEineAufnahmeLaeuft() {
        // Grants microphone permission so AufnahmeKern can record for protocol 101 while the
        // logout is tried.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        AufnahmeKern.starten(null, 101, "Startsitzung") { }
        regel.waitUntil(10_000) { AufnahmeKern.stand().zustand == AufnahmeZustand.Zustand.laeuft }
        regel.onNode(klickLabel("Was noch hier liegt")).performClick()
        tippen("Abmelden")
        warten("Abmelden gibt dieses Gerät frei und bringt die gewohnte Ansicht zurück. Auf dem Gerät liegt nichts mehr, was noch zum Server müsste.")
        // The first confirmation does not log out while recording runs: a second warning appears
        // and the session stays signed in until the discard-and-logout choice.
        regel.onNode(hasText("Abmelden") and hasAnyAncestor(isDialog())).performClick()
        warten("Es läuft noch eine Aufnahme")
        warten("Auf diesem Gerät läuft gerade eine Aufnahme. Beim Abmelden geht sie verloren. Bitte schliessen Sie die Aufnahme zuerst ab.")
        assertTrue(Sitzung.istAngemeldet)
        tippen("Abmelden und Aufnahme verwerfen")
        regel.waitForIdle()
        assertFalse(Sitzung.istAngemeldet)
        assertTrue(AufnahmeKern.stand().zustand != AufnahmeZustand.Zustand.laeuft)
        insBueroGestartet()
        assertEquals(true, BueroUebergang.zielLesen()?.get("abmelden"))
    }

    @Test
    fun insBueroAusDerProjektlisteUndAusDemProtokoll() {
        // From the project list, the office target is exactly the projects view plus the ausRahmen
        // flag.
        tippen("Im Büro weiterarbeiten")
        insBueroGestartet()
        assertEquals(mapOf("ansicht" to "projects", "ausRahmen" to true), BueroUebergang.zielLesen())

        tippen("Schulhaus Lindenhof")
        tippen("Rohbau")
        tippen("Im Büro weiterarbeiten")
        insBueroGestartet()
        // Der Neustart geht in den Webteil: das gemerkte Ziel hält den Rahmen davon ab, ihn zu übernehmen.
        val web = Webteil.starten()
        assertFalse(web.activity.isFinishing)
        val ziel = web.daten("bueroZiel")
        // The web part reads the stored target as present, view meeting, project 7 and protocol
        // 102.
        assertEquals("true meeting 7 102", "${ziel.getBoolean("vorhanden")} ${ziel.getString("ansicht")} ${ziel.getLong("projektId")} ${ziel.getLong("protokollId")}")
    }

    // ——— Hilfen ———

    private fun warten(text: String) =
        regel.waitUntil(15_000) { regel.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for the text and scrolls to it when it sits inside a scrollable container, then clicks
     * and waits for idle so the next step sees the new screen.
     */
    private fun tippen(text: String) {
        warten(text)
        val knoten = regel.onNodeWithText(text)
        if (hasAnyAncestor(hasScrollAction()).matches(knoten.fetchSemanticsNode())) knoten.performScrollTo()
        knoten.performClick()
        regel.waitForIdle()
    }

    /**
     * Swipes down across the single scrollable node from top to bottom, which is the
     * pull-to-refresh the tests rely on.
     */
    private fun ziehen() = regel.onNode(hasScrollAction()).performTouchInput { swipeDown(top, bottom) }

    private fun zurueck() = regel.runOnUiThread { regel.activity.onBackPressedDispatcher.onBackPressed() }

    private fun klickLabel(label: String) =
        SemanticsMatcher("Klick «$label»") { it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == label }

    /** Der Schalter [status] in der Zeile von [person]: gleiche Höhe auf dem Schirm. */
    private fun schalter(person: String, status: String): SemanticsNodeInteraction {
        // The status node must lie within 40 pixels of the name's vertical center; for a name at
        // y=300, centers strictly between 260 and 340 match.
        val mitte = regel.onNodeWithText(person).fetchSemanticsNode().boundsInRoot.center.y
        return regel.onNode(hasText(status) and SemanticsMatcher("Zeile $person") { abs(it.boundsInRoot.center.y - mitte) < 40f })
    }

    private fun teilnehmerAmServer(erwartet: String) = regel.waitUntil(10_000) {
        // The wait ends once protocol 102's participant list at the stub, in server order, equals
        // the expected string.
        val liste = server.protokolle(7).first { it.getLong("id") == 102L }.getJSONArray("participants")
        (0 until liste.length()).map { liste.getJSONObject(it) }
            .joinToString { "${it.getString("name")}:${it.getString("status")}" } == erwartet
    }

    /** Der Start des Webteils: der Start-Eintrag der App in einer geleerten Aufgabe. */
    private fun insBueroGestartet() {
        val start = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, start.component?.className)
        // The CLEAR_TASK bit must be set, so the start replaces the frame's task.
        assertTrue(start.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    /** Schaltet das Netz, wie das System es dem Rückruf der Netzlage meldet. */
    private fun netz(da: Boolean) {
        // INTERNET capabilities are stored on the shadow only when the network returns; on a loss
        // the callbacks get onLost alone.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val netz = cm.activeNetwork!!
        val faehig = ShadowNetworkCapabilities.newInstance()
        Shadow.extract<ShadowNetworkCapabilities>(faehig).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (da) shadowOf(cm).setNetworkCapabilities(netz, faehig)
        for (rueckruf in shadowOf(cm).networkCallbacks) {
            if (da) rueckruf.onCapabilitiesChanged(netz, faehig) else rueckruf.onLost(netz)
        }
    }

    /**
     * Refreshes the mirror for projects 7 and 8 in turn, each with a latch of up to ten seconds; a
     * timeout fails the setup.
     */
    private fun spiegelLaden() = listOf(7L, 8L).forEach { projekt ->
        val fertig = CountDownLatch(1)
        SyncDienst.spiegelAktualisieren(projekt) { fertig.countDown() }
        assertTrue(fertig.await(10, TimeUnit.SECONDS))
    }
}
