/*
 * Exercises the photo screen of the field frame under Robolectric with native graphics: camera
 * shots, page scans with the own camera or the device scanner, library picks, and marks drawn on a
 * queued photo. Each test starts from FrischesGeraet, then moves the frame model to the photo
 * screen of a protocol known only on this device, so its file jobs stay in Warteschlange where the
 * helpers read them back. The wait helpers idle the main looper while they poll, and pruefeBilder
 * checks each job's name pattern, center colour and order.
 */
package ch.talviro.feldmodul

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import ch.talviro.Geraet
import ch.talviro.feldmodul.kern.FeldNavigation.Ort
import ch.talviro.feldmodul.kern.Markierung
import ch.talviro.feldmodul.kern.Protokollkennung
import ch.talviro.feldmodul.kern.Scanmeldung
import ch.talviro.stubs.Fotowaehler
import ch.talviro.stubs.Kamera
import ch.talviro.stubs.SchattenBildaufnahme
import ch.talviro.stubs.SchattenKameraanbieter
import ch.talviro.stubs.SchattenKameraanbieterBegleiter
import ch.talviro.stubs.Seitenscanner
import ch.talviro.stubs.jpegSchreiben
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** Frisches Gerät: Umgebung auf diese Anwendung, leere Datenbank, ein neuer Rahmen, eine Kamera. */
class FrischesGeraet : ExternalResource() {
    /**
     * The frame model's static field is nulled first, and the database is deleted before it is
     * reopened empty; the camera stub shoots gray unless a test changes Kamera.motiv.
     */
    override fun before() {
        ReflectionHelpers.setStaticField(FeldRahmenWurzel::class.java, "modell", null)
        Geraet.vorbereiten()
        FeldDatenbank.loeschen()
        FeldDatenbank.oeffnen()
        Kamera.einrichten()
        Kamera.motiv = Color.GRAY
    }
}

/** Fotos, Scans, Bibliothek und Markierung über den Fotos-Schirm des Feld-Rahmens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SchattenKameraanbieterBegleiter::class, SchattenKameraanbieter::class, SchattenBildaufnahme::class])
class FotosTest {
    /**
     * Order 0 runs before the Compose rule launches FeldRahmenActivity, so the activity sees the
     * fresh device.
     */
    @get:Rule(order = 0) val geraet = FrischesGeraet()
    @get:Rule(order = 1) val regel = createAndroidComposeRule<FeldRahmenActivity>()

    /** Ein Protokoll nur auf dem Gerät: seine Aufträge bleiben in der Schlange liegen. */
    private val kennung = Protokollkennung("p-fotos")!!

    /**
     * On the UI thread, steps the model through project 1's protocol list, this protocol and its
     * photos, in the order a user would go.
     */
    private fun zuDenFotos() = regel.runOnUiThread {
        FeldRahmenWurzel.modellFuerRahmen().apply { zu(Ort.protokolle(1)); zu(Ort.protokoll(kennung)); zu(Ort.fotos) }
    }

    private fun auftraege() = Warteschlange.dateienZuProtokoll(kennung.lokal, null)

    /** Wartet, bis [bis] gilt; der Hauptstrang arbeitet dabei seine Posten ab. */
    private fun warten(bis: () -> Boolean) = regel.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); bis() }

    /**
     * Wartet, bis die Leseschlange der Fotoliste leer ist (ihr Strang ruht in getTask): erst dann
     * zeigen die Kacheln den Auftrag so, wie ihn ein Speichern der Markierung umgehängt hat.
     */
    private fun fotolisteGelesen() = warten {
        // An empty match also passes, so with no photo-list thread alive the wait ends at once.
        Thread.getAllStackTraces().filterKeys { it.name == "feldmodul-fotoliste" }.all { (strang, stapel) ->
            strang.state == Thread.State.WAITING && stapel.any { it.methodName == "getTask" }
        }
    }

    private fun sichtbar(text: String) = regel.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun klick(text: String) {
        // Waits for an enabled node, so the click does not land on a disabled button.
        warten { regel.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        regel.onNodeWithText(text).performClick()
    }

    private fun knopf(beschreibung: String) {
        warten { regel.onAllNodes(hasContentDescription(beschreibung) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        regel.onNodeWithContentDescription(beschreibung).performClick()
    }

    private fun masse(datei: String): Pair<Int, Int> {
        // inJustDecodeBounds reads only width and height, without decoding pixels.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(FeldDatenbank.medienDatei(datei).path, o)
        return o.outWidth to o.outHeight
    }

    /** Je Bild ein Auftrag image/jpeg in dieser Reihenfolge, jedes in seiner Farbe. */
    private fun pruefeBilder(vorsilbe: String, farben: List<Int>): List<Warteschlange.Auftrag> {
        // The number of jobs must match the colours, and jobs are paired with colours in queue
        // order.
        val liste = auftraege()
        assertEquals(farben.size, liste.size)
        liste.zip(farben).forEach { (auftrag, farbe) ->
            assertEquals("image/jpeg", auftrag.mime)
            // The name must be the prefix, then 36 hex digits and dashes (the length of a UUID),
            // then .jpg.
            assertTrue(auftrag.dateiPfad!!, auftrag.dateiPfad!!.matches(Regex("$vorsilbe[0-9a-f-]{36}\\.jpg")))
            val bild = BitmapFactory.decodeFile(FeldDatenbank.medienDatei(auftrag.dateiPfad!!).path)
            val mitte = bild.getPixel(bild.width / 2, bild.height / 2)
            // Each of the red, green and blue channels at the image center must lie within 11 of
            // the expected colour; for Color.RED, the red channel accepts 244 to 255.
            for (kanal in listOf(16, 8, 0)) assertTrue(abs((mitte shr kanal and 255) - (farbe shr kanal and 255)) < 12)
        }
        // sortierung must already be ascending without duplicates, since sorting and deduplicating
        // may not change the list.
        assertEquals(liste.map { it.sortierung }.sorted().distinct(), liste.map { it.sortierung })
        return liste
    }

    @Test
    fun fotoAusDerKameraWirdEinAuftrag() {
        zuDenFotos()
        klick("Foto aufnehmen")
        knopf("Auslösen")
        warten { !FotoAufnehmer.offen }
        // The camera shot becomes a single gray job of 1600 by 1200.
        val auftrag = pruefeBilder("foto-", listOf(Color.GRAY)).single()
        assertEquals(1600 to 1200, masse(auftrag.dateiPfad!!))
        // Das Rohbild der Kamera ist weg.
        assertEquals(listOf(auftrag.dateiPfad), FeldDatenbank.medienOrdner.list()!!.toList())
        warten { sichtbar("wartet auf Netz") }
    }

    @Test
    fun scanMitEigenerKameraReihtJedeSeiteNachFertigEin() {
        zuDenFotos()
        klick("Seiten scannen")
        warten { sichtbar("Jede Seite einzeln auslösen.") }
        Kamera.motiv = Color.RED
        knopf("Auslösen")
        warten { sichtbar("1 Seite aufgenommen") }
        Kamera.motiv = Color.BLUE
        knopf("Auslösen")
        warten { sichtbar("2 Seiten aufgenommen") }
        // Pages are held until Fertig: after two shots nothing is queued, and afterwards both
        // pages follow, red then blue.
        assertTrue(auftraege().isEmpty())
        klick("Fertig")
        warten { !Dokumentenscanner.offen }
        pruefeBilder("scan-", listOf(Color.RED, Color.BLUE))
    }

    @Test
    fun scanMitEigenerKameraBehaeltSeitenVorEinemFehlerUndAbbrechenVerwirftSie() {
        zuDenFotos()
        klick("Seiten scannen")
        Kamera.motiv = Color.RED
        knopf("Auslösen")
        warten { sichtbar("1 Seite aufgenommen") }
        // Die Kamera geht verloren: die zweite Seite scheitert, die erste bleibt eingereiht.
        ProcessCameraProvider.getInstance(regel.activity).get().unbindAll()
        knopf("Auslösen")
        warten { sichtbar("Nicht alle Seiten") }
        // The expected text is built from Dokumentenscanner.Fehler and Scanmeldung.teilweise, with
        // 1 of 2 pages and the unbound camera's reason, then looked for on screen.
        val grund = Dokumentenscanner.Fehler.schreibenFehlgeschlagen("Not bound to a valid Camera").message!!
        assertTrue(sichtbar(Scanmeldung.teilweise(1, 2, grund)))
        val erste = pruefeBilder("scan-", listOf(Color.RED)).single()
        klick("Verstanden")
        // Abbrechen wirft die schon abgelegte Seite weg.
        klick("Seiten scannen")
        knopf("Auslösen")
        warten { sichtbar("1 Seite aufgenommen") }
        klick("Abbrechen")
        warten { !Dokumentenscanner.offen }
        // Only the first session's page remains, both in the queue and in the media folder.
        assertEquals(listOf(erste), auftraege())
        assertEquals(listOf(erste.dateiPfad), FeldDatenbank.medienOrdner.list()!!.toList())
    }

    @Test
    fun abbrechenWaehrendDesAblegensGiltNicht() {
        val ausgaenge = mutableListOf<Any>()
        // Writes an 800 by 600 gray JPEG into the raw file that FotoAufnehmer hands out.
        fun roh() = FotoAufnehmer.rohdatei().also { jpegSchreiben(it, 800, 600, Color.GRAY) }
        // Ein Abbrechen, während das Foto abgelegt wird, gilt nicht: das Foto kommt als eingereiht.
        regel.runOnUiThread {
            // All three calls run in one UI-thread block, so abbrechen comes right after
            // bildFertig, while the photo is being stored.
            FotoAufnehmer.aufnehmen(kennung.lokal, null) { ausgaenge += it }
            FotoAufnehmer.bildFertig(roh())
            FotoAufnehmer.abbrechen()
        }
        warten { !FotoAufnehmer.offen }
        assertTrue(ausgaenge.single() is FotoAufnehmer.Ausgang.eingereiht)

        // Ebenso nach "Fertig", während die Seiten eingereiht werden: keine Datei geht verloren.
        regel.runOnUiThread {
            Dokumentenscanner.scannen(kennung.lokal, null) { ausgaenge += it }
            Dokumentenscanner.seiteFertig(roh())
        }
        warten { Dokumentenscanner.seiten == 1 }
        // abschliessen and abbrechen run back to back; the result must still be eingereiht, and
        // both the photo and the page keep their files.
        regel.runOnUiThread { Dokumentenscanner.abschliessen(); Dokumentenscanner.abbrechen() }
        warten { !Dokumentenscanner.offen }
        assertTrue(ausgaenge.last() is Dokumentenscanner.Ausgang.eingereiht)
        val dateien = auftraege().map { it.dateiPfad!! }
        assertEquals(2, dateien.size)
        dateien.forEach { assertTrue(it, FeldDatenbank.medienDatei(it).isFile) }
    }

    @Test
    fun scanMitDemGeraetescannerReihtJedeSeiteEin() {
        Seitenscanner.einrichten()
        zuDenFotos()
        klick("Seiten scannen")
        // The device scanner is started through an IntentSender; once that request is recorded,
        // the stub answers with three coloured pages.
        warten { shadowOf(regel.activity).lastIntentSenderRequest != null }
        Seitenscanner.scannen(regel.activity, listOf(Color.RED, Color.GREEN, Color.BLUE))
        warten { !Dokumentenscanner.offen }
        pruefeBilder("scan-", listOf(Color.RED, Color.GREEN, Color.BLUE))
    }

    @Test
    fun bibliothekReihtJedesGewaehlteBildEin() {
        zuDenFotos()
        // Der Bibliothek-Knopf der Aufnahme, wie ihn das Aufnahme-Fenster verdrahtet.
        val aufnahme = AufnahmeAufbau.modell("Begehung", kennung.lokal, null) {}
        AufnahmeAufbau.bibliothekKnopf(aufnahme)
        regel.runOnUiThread { aufnahme.beiBibliothek!!.invoke() }
        // The library opens by startActivityForResult; the picker stub then returns three images.
        warten { shadowOf(regel.activity).peekNextStartedActivityForResult() != null }
        Fotowaehler.waehlen(regel.activity, listOf(Color.RED, Color.GREEN, Color.BLUE))
        warten { !BibliothekWaehler.offen }
        val liste = pruefeBilder("foto-", listOf(Color.RED, Color.GREEN, Color.BLUE))
        liste.forEach { assertEquals(1600 to 1200, masse(it.dateiPfad!!)) }
        // The model's fotos must name exactly the queued jobs, compared as id sets.
        assertEquals(liste.map { it.id }.toSet(), aufnahme.fotos.map { it.id }.toSet())
    }

    /** Ein wartendes Foto foto-1.jpg im Protokoll. */
    private fun wartendesFoto(): Warteschlange.Auftrag {
        // Writes a 1600 by 1200 gray JPEG as foto-1.jpg and queues it for this protocol's local
        // id.
        jpegSchreiben(FeldDatenbank.medienDatei("foto-1.jpg"), 1600, 1200, Color.GRAY)
        return NativeEinreihung.datei("foto-1.jpg", "foto_1.jpg", "image/jpeg", kennung.lokal)
    }

    private fun markierungOeffnen() {
        // The photo list is read first, so the tile shows the job's current path; marking is ready
        // once Fertig is enabled.
        fotolisteGelesen()
        klick("wartet auf Netz")
        warten { regel.onAllNodes(hasText("Fertig") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun ziehen() = regel.onRoot().performTouchInput {
        // Drags from the center by a fifth of the width and a tenth of the height over 300 ms,
        // drawing one shape.
        swipe(center, center + Offset(width * 0.2f, height * 0.1f), 300)
    }

    @Test
    fun markierenHaengtDenAuftragUmUndFertigOhneFormenZurueck() {
        val auftrag = wartendesFoto()
        zuDenFotos()
        markierungOeffnen()
        // The first shape uses the starting tool and colour, the second is an arrow in #06c, and
        // the third, a circle in #06c, is undone; the expected list thus shows a circle in #e11
        // followed by the arrow.
        ziehen()
        knopf("Pfeil")
        knopf("Farbe #06c")
        ziehen()
        knopf("Kreis")
        ziehen()
        knopf("Letzte Markierung zurücknehmen")
        klick("Fertig")
        // Saving points the job at the marked copy and writes a JSON file next to it;
        // Fotomarkierung reads back the original name and the shapes in drawing order, and the
        // size stays 1600 by 1200.
        warten { Warteschlange.auftrag(auftrag.id)!!.dateiPfad == "foto-1--markiert.jpg" }
        assertTrue(FeldDatenbank.medienDatei("foto-1--markiert.json").isFile)
        assertEquals("foto-1.jpg", Fotomarkierung.original("foto-1--markiert.jpg"))
        val formen = Fotomarkierung.formen("foto-1--markiert.jpg")
        assertEquals(listOf(Markierung.Werkzeug.kreis to "#e11", Markierung.Werkzeug.pfeil to "#06c"), formen.map { it.werkzeug to it.farbe })
        assertEquals(1600 to 1200, masse("foto-1--markiert.jpg"))

        // Wieder geöffnet stehen beide Formen da; ohne sie zeigt der Auftrag aufs Original.
        markierungOeffnen()
        // Undoing both shapes and saving points the job back at foto-1.jpg and deletes the marked
        // image, leaving only the original in the folder.
        knopf("Letzte Markierung zurücknehmen")
        knopf("Letzte Markierung zurücknehmen")
        klick("Fertig")
        warten { Warteschlange.auftrag(auftrag.id)!!.dateiPfad == "foto-1.jpg" }
        warten { !FeldDatenbank.medienDatei("foto-1--markiert.jpg").exists() }
        fotolisteGelesen()
        assertEquals(listOf("foto-1.jpg"), FeldDatenbank.medienOrdner.list()!!.toList())
    }

    @Test
    fun markierenNachBeginnDesUploadsWirdAbgewiesen() {
        val auftrag = wartendesFoto()
        zuDenFotos()
        markierungOeffnen()
        // Claiming the job marks the upload as begun, so saving is refused with zuSpaet, and both
        // the job and the folder stay as they were.
        assertTrue(Warteschlange.beanspruchen(auftrag.id))
        ziehen()
        klick("Fertig")
        warten { sichtbar(Markierfehler.zuSpaet.message!!) }
        assertEquals("foto-1.jpg", Warteschlange.auftrag(auftrag.id)!!.dateiPfad)
        assertEquals(listOf("foto-1.jpg"), FeldDatenbank.medienOrdner.list()!!.toList())
    }

    @Test
    fun fotosSchirmZeigtDieFotosDesProtokollsMitIhremStand() {
        // Writes a small gray JPEG unless datei is false, then queues a media upload under the
        // given protocol and returns the job id.
        fun einreihen(name: String, mime: String = "image/jpeg", lokal: String? = kennung.lokal, datei: Boolean = true): Long {
            if (datei) jpegSchreiben(FeldDatenbank.medienDatei(name), 160, 120, Color.GRAY)
            return Warteschlange.einreihen(Warteschlange.Art.medienUpload, name, protokollLokal = lokal, dateiPfad = name, mime = mime).id
        }
        einreihen("wartet.jpg")
        // One job each: claimed, finished, failed with a business reason, without a file, audio,
        // and for another protocol; the audio job and the other protocol's job are not counted,
        // leaving five photos.
        assertTrue(Warteschlange.beanspruchen(einreihen("laeuft.jpg")))
        Warteschlange.alsFertigMarkieren(einreihen("fertig.jpg"))
        Warteschlange.gescheitert(einreihen("haengt.jpg"), Warteschlange.Fehlerklasse.fachlich("Das Bild ist zu gross."))
        einreihen("weg.jpg", datei = false)
        einreihen("ton.m4a", mime = "audio/mp4")
        einreihen("fremd.jpg", lokal = "p-anders")
        zuDenFotos()
        warten { sichtbar("5 Fotos von diesem Gerät, 2 warten auf Netz, 1 hängt, bei 1 fehlt die Datei.") }
        for (etikett in listOf("wartet auf Netz", "geht gerade raus", "übertragen", "hängt", "Datei weg")) {
            assertEquals(etikett, 1, regel.onAllNodes(hasText(etikett)).fetchSemanticsNodes().size)
        }
        // Der Grund des Servers steht unter den Kacheln.
        regel.onNode(hasScrollAction()).performScrollToNode(hasText("Das Bild ist zu gross."))
        // Scrolls back so the claimed tile is in view before it is clicked.
        regel.onNode(hasScrollAction()).performScrollToNode(hasText("geht gerade raus"))
        // Ein Foto unterwegs lässt sich nicht mehr markieren: ein Hinweis statt der Markierung.
        klick("geht gerade raus")
        warten { sichtbar("Dieses Foto geht gerade zum Server. Sobald es durch ist, wird es im Büro markiert.") }
        // No Fertig button appears, so the marking did not open.
        assertFalse(sichtbar("Fertig"))
    }
}
