package ch.talviro.feldmodul

import app.calnovo.plugin.documentscanner.DocumentScannerClient

/**
 * Der Seiten-Scanner des Geräts: ein Modul des Systems, das unter Umständen erst
 * nachgeladen wird. Geöffnet wird er von der Ebene [Geraetescanner].
 */
object Systemscanner {

    /** Ob das Gerät den Seiten-Scanner anbieten kann; sein Modul darf noch fehlen. */
    @JvmStatic
    val moeglich: Boolean
        get() = DocumentScannerClient(FeldUmgebung.context).isSupported()
}
