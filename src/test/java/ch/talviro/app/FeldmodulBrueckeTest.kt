package ch.talviro.app

import ch.talviro.Webteil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeldmodulBrueckeTest {

    @Test
    fun echo() {
        val web = Webteil.starten()
        val daten = web.daten("echo", """{"wert":"hallo"}""")
        assertEquals("hallo", daten.getString("wert"))
        assertEquals("nativ-android", daten.getString("quelle"))
        println("NETZ " + ch.talviro.feldmodul.Netzlage.da)
    }
}
