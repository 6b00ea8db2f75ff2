/*
 * Tests three decisions as plain calls with values, without a server. BueroWeg says whether the
 * office view may open and which target it gets. AbmeldeEntscheid says whether logging out needs a
 * question first and words the warning. Sitzungswechsel says what happens to the device's data
 * when the logged-in account changes.
 */
package ch.talviro.feldmodul.kern

import ch.talviro.feldmodul.kern.AbmeldeEntscheid.Beschluss.abmelden
import ch.talviro.feldmodul.kern.AbmeldeEntscheid.Beschluss.rueckfrage
import ch.talviro.feldmodul.kern.AufnahmeZustand.Zustand
import ch.talviro.feldmodul.kern.BueroWeg.Beschluss.bleiben
import ch.talviro.feldmodul.kern.BueroWeg.Beschluss.gehen
import ch.talviro.feldmodul.kern.BueroWeg.Grund
import ch.talviro.feldmodul.kern.BueroWeg.Ziel
import ch.talviro.feldmodul.kern.Protokollhandlungen.Aufnahmelage
import ch.talviro.feldmodul.kern.Sitzungswechsel.Beschluss.*
import org.junit.Assert.*
import org.junit.Test
import ch.talviro.feldmodul.kern.AbmeldeEntscheid.beschluss as abmeldung
import ch.talviro.feldmodul.kern.Sitzungswechsel.beschluss as wechsel

/** Büro-Weg, Abmelden und Wechsel der Anmeldung. */
class BueroUndAbmeldungTest {

    @Test
    fun bueroPrueftAnmeldungVorNetzVorServerKennung() {
        // Checked in order: not logged in beats no network, which beats a missing server id. Only
        // when all three are present does the result say go.
        assertEquals(bleiben(Grund.nichtAngemeldet), BueroWeg.beschluss(false, false, null))
        assertEquals(bleiben(Grund.keinNetz), BueroWeg.beschluss(true, false, null))
        assertEquals(bleiben(Grund.nurAufDemGeraet), BueroWeg.beschluss(true, true, null))
        assertEquals(gehen, BueroWeg.beschluss(true, true, 12L))
        // This variant skips the server id check.
        assertEquals(bleiben(Grund.keinNetz), BueroWeg.beschlussOhneZiel(true, false))
        assertEquals(gehen, BueroWeg.beschlussOhneZiel(true, true))
    }

    @Test
    fun bueroZielUndAufnahmeSatz() {
        // A positive meeting id targets the meeting. Meeting 0 targets the project, and project -1
        // targets the project list.
        assertEquals(Ziel("meeting", 5, 9), BueroWeg.ziel(5, 9))
        assertEquals(Ziel("project", 5, null), BueroWeg.ziel(5, 0))
        assertEquals(Ziel("projects", null, null), BueroWeg.ziel(-1, null))
        // No recording means no sentence. An empty title falls back to a generic phrase.
        assertNull(BueroWeg.aufnahmeSatz(Aufnahmelage.keine, "Rohbau"))
        assertTrue(BueroWeg.aufnahmeSatz(Aufnahmelage.hier, "Rohbau")!!.contains("zu «Rohbau» und"))
        assertTrue(BueroWeg.aufnahmeSatz(Aufnahmelage.hier, "")!!.contains("zu dem Protokoll, in dem sie gestartet wurde und"))
    }

    @Test
    fun abmeldenFragtNurWennEtwasVerlorenGinge() {
        val lebt = setOf(Zustand.laeuft, Zustand.pausiert, Zustand.unterbrochen)
        for (z in Zustand.entries) {
            // With the window closed and nothing confirmed, only a live recording leads to a
            // question.
            assertEquals(z.name, z in lebt, abmeldung(z, fensterOffen = false, verwerfenBestaetigt = false) is rueckfrage)
            // For every state, an open window together with a confirmed discard logs out directly.
            assertEquals(abmelden, abmeldung(z, fensterOffen = true, verwerfenBestaetigt = true))
        }
        assertTrue((abmeldung(Zustand.laeuft, false, false) as rueckfrage).klartext.startsWith("Auf diesem Gerät läuft gerade"))
        // An open recording view alone still asks, even when the recording has ended.
        assertTrue((abmeldung(Zustand.beendet, true, false) as rueckfrage).klartext.startsWith("Die Aufnahme-Ansicht ist noch offen"))
    }

    @Test
    fun warnungenZaehlenOffenePosten() {
        // Singular and plural wording follow the count: nothing for 0, one thing for 1, three
        // things for 3.
        assertTrue(AbmeldeEntscheid.warnungVorAbmelden(0).contains("nichts mehr"))
        assertTrue(AbmeldeEntscheid.warnungVorAbmelden(1).startsWith("1 Sache liegt noch auf dem Gerät, und sie geht "))
        assertTrue(AbmeldeEntscheid.warnungVorAbmelden(3).startsWith("3 Sachen liegen noch auf dem Gerät, und sie gehen "))
        assertTrue(Sitzungswechsel.warnung(0).endsWith("bleibt alles, wie es ist."))
        assertTrue(Sitzungswechsel.warnung(1).contains(" Die eine Sache, die hier noch liegt, bleibt liegen. "))
        assertTrue(Sitzungswechsel.warnung(4).contains(" Die 4 Sachen, die hier noch liegen, bleiben liegen. "))
    }

    @Test
    fun sitzungswechselLoeschtNurBeiZweiBekanntenVerschiedenenKonten() {
        // If either account id is unknown, nothing is decided yet.
        assertEquals(abwarten, wechsel(null, 4711L))
        assertEquals(abwarten, wechsel(4711L, null))
        // Grosse Zahlen: ein Vergleich der Objekte statt der Werte fiele hier auf.
        assertEquals(weiterarbeiten, wechsel(4711L, "4711".toLong()))
        // Only two different known ids delete the device's data.
        assertEquals(allesLoeschen, wechsel(4711L, 4712L))
    }
}
