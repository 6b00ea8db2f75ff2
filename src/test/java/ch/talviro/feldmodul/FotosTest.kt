package ch.talviro.feldmodul

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ch.talviro.feldmodul.kern.FeldNavigation.Ort
import ch.talviro.feldmodul.kern.Protokollkennung
import ch.talviro.geraet.Kamera
import ch.talviro.geraet.SchattenBildaufnahme
import ch.talviro.geraet.SchattenKameraanbieter
import ch.talviro.geraet.SchattenKameraanbieterBegleiter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** Frisches Gerät: Umgebung, leere Datenbank, Kamera. */
class FrischesGeraet : ExternalResource() {
    override fun before() {
        ReflectionHelpers.setStaticField(FeldUmgebung::class.java, "gemerkterContext", null)
        FeldUmgebung.merken(RuntimeEnvironment.getApplication())
        FeldDatenbank.loeschen()
        FeldDatenbank.oeffnen()
        Kamera.einrichten()
        Kamera.motiv = Color.GRAY
        org.robolectric.shadows.ShadowLog.stream = System.out
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SchattenKameraanbieterBegleiter::class, SchattenKameraanbieter::class, SchattenBildaufnahme::class])
class FotosTest {
    @get:Rule(order = 0) val geraet = FrischesGeraet()
    @get:Rule(order = 1) val regel = createAndroidComposeRule<FeldRahmenActivity>()

    private val kennung = Protokollkennung("p-fotos")!!

    private fun zuDenFotos() = regel.runOnUiThread {
        FeldRahmenWurzel.modellFuerRahmen().apply {
            zurWurzel(); zu(Ort.protokolle(1)); zu(Ort.protokoll(kennung)); zu(Ort.fotos)
        }
    }

    private fun auftraege() = Warteschlange.dateienZuProtokoll(kennung.lokal, null)

    private fun masse(datei: String): Pair<Int, Int> {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(FeldDatenbank.medienDatei(datei).path, o)
        return o.outWidth to o.outHeight
    }

    /** Wartet, bis [bis] gilt; der Hauptstrang arbeitet dabei seine Posten ab. */
    private fun warten(bis: () -> Boolean) = regel.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); bis() }

    private fun ausloesen() {
        warten { regel.onAllNodes(hasContentDescription("Auslösen") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        regel.onNodeWithContentDescription("Auslösen").performClick()
    }

    @Test
    fun fotoAusDerKameraWirdEinAuftrag() {
        zuDenFotos()
        regel.onNodeWithText("Foto aufnehmen").performClick()
        ausloesen()
        warten { !FotoAufnehmer.offen }
        val auftrag = auftraege().single()
        assertEquals("image/jpeg", auftrag.mime)
        assertTrue(auftrag.dateiPfad!!, auftrag.dateiPfad!!.matches(Regex("foto-[0-9a-f-]{36}\\.jpg")))
        assertEquals(1600 to 1200, masse(auftrag.dateiPfad!!))
        // Das Rohbild der Kamera ist weg.
        assertEquals(listOf(auftrag.dateiPfad), FeldDatenbank.medienOrdner.list()!!.toList())
        warten { regel.onAllNodes(hasText("wartet auf Netz")).fetchSemanticsNodes().isNotEmpty() }
    }
}
