package ch.talviro.app

import android.os.Bundle
import ch.talviro.feldmodul.FeldBrueckenActivity
import ch.talviro.feldmodul.FeldmodulPlugin

/** Der Start-Eintrag der App: die Brücke samt Feldmodul-Plugin. */
class MainActivity : FeldBrueckenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Vor super.onCreate angemeldet, damit die Bridge das Plugin beim Laden mitnimmt.
        registerPlugin(FeldmodulPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
