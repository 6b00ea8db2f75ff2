/*
 * Checks what the helper screen shows about the device's queue. Uebersicht turns the raw fields of
 * a queued item into a Posten with title, subtitle, Lage, plain text and offered ways out, warns
 * before discarding and writes the heading; FeldKopfstand picks the header state, with stuck items
 * before no network before underway; Listenstand phrases how old a list is and why it is empty.
 */
package ch.talviro.feldmodul.kern

import ch.talviro.feldmodul.kern.FeldKopfstand.Stand
import ch.talviro.feldmodul.kern.FeldKopfstand.Stufe.*
import ch.talviro.feldmodul.kern.Uebersicht.Ausweg
import ch.talviro.feldmodul.kern.Uebersicht.Lage
import org.junit.Assert.*
import org.junit.Test
import ch.talviro.feldmodul.kern.Uebersicht.ueberschrift
import ch.talviro.feldmodul.kern.Uebersicht.warnungBeimVerwerfen as warnung

/** Übersicht der Posten, Kopfstand und Listenstand: was der Helfer über das Gerät liest. */
class UebersichtTest {

    /**
     * The `!!` is needed because Uebersicht.posten returns null for an item that needs no row.
     */
    private fun posten(art: String = "datei", zustand: String = "wartet", mime: String? = null, datei: String? = null,
                       name: String? = null, grund: String? = null, serverId: Boolean = false) =
        Uebersicht.posten(1, art, zustand, mime, datei, name, grund, serverId)!!

    @Test
    fun postenLageTitelUndAuswege() {
        // A finished file that already has a server id gives no row.
        assertNull(Uebersicht.posten(1, "datei", "fertig", null, null, null, null, true))
        // A stopped scanned JPEG with no name and an empty reason gets the generic text and offers
        // both retry and giving up.
        assertEquals(Uebersicht.Posten(1, "Gescanntes Blatt", "Protokoll ohne Namen", Lage.haengt,
            "Das ist beim Server nicht durchgegangen. Warum, hat er nicht gesagt.", listOf(Ausweg.nochmal, Ausweg.aufgeben)),
            posten(zustand = "angehalten", mime = "image/jpeg", datei = "scan_1.jpg", grund = ""))
        // A non-empty reason is shown word for word.
        assertEquals("Datei zu gross", posten(zustand = "angehalten", grund = "Datei zu gross").klartext)
        val anlage = posten(art = "protokoll-anlage")
        // A waiting new protocol offers no way out.
        assertEquals(listOf("Neues Protokoll", "Noch ohne Namen", Lage.wartet, emptyList<Ausweg>()), listOf(anlage.titel, anlage.untertitel, anlage.lage, anlage.auswege))
        // laeuft is unterwegs; a waiting file counts as waiting for its protocol until it has a
        // server id, then plainly as wartet.
        assertEquals(listOf(Lage.unterwegs, Lage.wartetAufProtokoll, Lage.wartet),
            listOf(posten(zustand = "laeuft"), posten(), posten(serverId = true)).map { it.lage })
        val titel = listOf(posten(art = "teilnehmer-stand"), posten(mime = "audio/mp4", name = "Rohbau"), posten(mime = "image/jpeg"), posten())
        // The kind of item decides first, then the MIME type; other files are titled "Datei".
        assertEquals(listOf("Anwesenheitsliste", "Aufnahme", "Foto", "Datei"), titel.map { it.titel })
        // The name becomes the subtitle.
        assertEquals("Rohbau", titel[1].untertitel)
    }

    @Test
    fun verwerfenWarntNachArtUndUeberschriftZaehlt() {
        assertTrue(warnung(posten(art = "teilnehmer-stand")).startsWith("Die Haken bleiben"))
        assertTrue(warnung(posten(art = "protokoll-anlage")).startsWith("«Neues Protokoll» wird von diesem Gerät gelöscht und ist danach weg. Alles,"))
        assertTrue(warnung(posten(mime = "image/png")).endsWith("weg. Es liegt nirgends sonst."))
        val haengt = posten(zustand = "angehalten")
        val wartet = posten()
        assertEquals("Hier liegt nichts mehr. Alles ist beim Server.", ueberschrift(emptyList()))
        // Singular and plural follow the counts: 1 Sache and hängt, 3 Sachen and hängen.
        assertEquals("1 Sache liegt noch auf dem Gerät, 1 davon hängt.", ueberschrift(listOf(haengt)))
        assertEquals("3 Sachen liegen noch auf dem Gerät, 2 davon hängen.", ueberschrift(listOf(haengt, wartet, haengt)))
        // Without stuck items the heading says instead that everything goes out once there is
        // network.
        assertEquals("2 Sachen liegen noch auf dem Gerät. Das geht von selbst raus, sobald Netz da ist.", ueberschrift(listOf(wartet, wartet)))
    }

    @Test
    fun kopfstandHaengerVorNetzVorUnterwegs() {
        // The arguments are network, items on the device, those waiting for their protocol, and
        // stuck items.
        val s = FeldKopfstand::stand
        // One stuck item wins even offline and with other items queued.
        assertEquals(Stand(haengt, "1 Sache hängt — bitte ansehen"), s(false, 5, 2, 1))
        assertEquals(Stand(haengt, "2 Sachen hängen — bitte ansehen"), s(true, 0, 0, 2))
        // Offline, the total on the device is named; with nothing queued the text is just "Kein
        // Netz".
        assertEquals(Stand(ohneNetz, "Kein Netz — 5 Sachen auf dem Gerät"), s(false, 5, 2, 0))
        assertEquals(Stand(ohneNetz, "Kein Netz"), s(false, 0, 0, 0))
        assertEquals(Stand(unterwegs, "3 Sachen unterwegs"), s(true, 5, 2, 0))
        // Underway is total minus waiting; the negative −3 is treated as 0, so 1 − 0 = 1 rather
        // than 4.
        assertEquals(Stand(unterwegs, "1 Sache unterwegs"), s(true, 1, -3, 0))
        // With nothing underway, 2 − 2 = 0, the waiting items are named instead.
        assertEquals(Stand(unterwegs, "2 Sachen warten auf ihr Protokoll"), s(true, 2, 2, 0))
        assertEquals(Stand(unterwegs, "1 Sache wartet auf ihr Protokoll"), s(true, 1, 1, 0))
        assertEquals(Stand(ruhig, "Alles übertragen"), s(true, 0, 0, 0))
    }

    @Test
    fun listenstandAlterAbgerundetUndLeereListe() {
        val min = 60_000L
        // Ages are measured against a fixed now of 1,000,000,000 ms.
        fun vor(ms: Long) = Listenstand.alter(1_000_000_000L - ms, 1_000_000_000L)
        assertEquals("noch nie geladen", Listenstand.alter(null, 0))
        // Times are rounded down: 119 minutes reads 1 hour, one ms under 24 hours reads 23 hours,
        // 47 hours reads 1 day; a time in the future reads "gerade eben".
        assertEquals(listOf("gerade eben", "gerade eben", "vor 1 Minute", "vor 59 Minuten", "vor 1 Stunde", "vor 23 Stunden", "vor 1 Tag", "vor 3 Tagen"),
            listOf(-5 * min, min - 1, min, 59 * min, 119 * min, 24 * 60 * min - 1, 47 * 60 * min, 72 * 60 * min).map(::vor))
        assertEquals("Stand: gerade eben", Listenstand.standzeile(0, 0))
        // Loaded but empty says there are none; not loaded but online asks for a pull; offline and
        // never loaded gets its own text.
        assertEquals("Hier sind keine Anlässe.", Listenstand.leer(true, false, "Anlässe"))
        assertEquals("Die Anlässe wurden noch nicht geladen. Zum Laden nach unten ziehen.", Listenstand.leer(false, true, "Anlässe"))
        assertTrue(Listenstand.leer(false, false, "Anlässe").startsWith("Ohne Netz und noch nie geladen"))
    }
}
