package ch.talviro.feldmodul

import android.os.Bundle

import com.getcapacitor.BridgeActivity

/**
 * Eine [BridgeActivity], deren Start vom Rahmen übernommen werden kann.
 * Siehe [FeldRahmenWurzel.uebernimmtDenStart].
 */
open class FeldBrueckenActivity : BridgeActivity() {
    private var uebernommen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag must be set before super.onCreate, which may call setContentView and load; both
        // check this flag.
        uebernommen = FeldRahmenWurzel.uebernimmtDenStart(neuerStart = savedInstanceState == null)
        super.onCreate(savedInstanceState)
        // Übernimmt der Rahmen den Start, wird er gesetzt und diese Activity sofort beendet.
        if (uebernommen) {
            FeldRahmenWurzel.rahmenSetzen(this)
            finish()
        }
    }

    /** Bei Übernahme wird kein Layout gesetzt. */
    override fun setContentView(layoutResID: Int) {
        if (uebernommen) return
        super.setContentView(layoutResID)
    }

    /** Bei Übernahme wird die Bridge nicht geladen. */
    override fun load() {
        if (uebernommen) return
        super.load()
    }

    /** Ohne Bridge gibt es nichts abzulösen. */
    override fun onDetachedFromWindow() {
        // After a takeover the bridge is never loaded and stays null, so the superclass detach
        // handling is skipped.
        if (bridge == null) return
        super.onDetachedFromWindow()
    }
}
