/*
 * Checks under Robolectric that a false stored earlier under the native-recording key is dropped
 * on the first read of AufnahmeSchalter.an, so the default true applies, while a value set
 * afterwards is kept.
 */
package ch.talviro.feldmodul

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AufnahmeSchalterTest {

    @Test
    fun gespeicherterWertWirdEinmalVerworfenDamitDieVorgabeGilt() {
        FeldUmgebung.merken(RuntimeEnvironment.getApplication())
        val speicher = FeldUmgebung.context.getSharedPreferences("ch.talviro.feldmodul.einstellungen", Context.MODE_PRIVATE)
        // Ein früher gespeichertes «aus», noch ohne Umstellung.
        speicher.edit().clear().putBoolean("feldmodul.aufnahmeNativ", false).commit()
        assertTrue(AufnahmeSchalter.an)
        // Nur einmal: was danach gesetzt wird, bleibt.
        AufnahmeSchalter.an = false
        assertFalse(AufnahmeSchalter.an)
        // Clears the preferences again so the stored value does not carry over into later tests in
        // the same process.
        speicher.edit().clear().commit()
    }
}
