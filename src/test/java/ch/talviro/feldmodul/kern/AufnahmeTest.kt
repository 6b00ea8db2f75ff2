/*
 * Tests the recording logic without Android: the AufnahmeZustand state machine, the AufnahmeRiegel
 * lock between native and web owners, AufnahmeZuordnung, and the AufnahmeBergung decision for
 * files found at start. State machine and lock read time through lambdas over test variables, so
 * every time is set exactly.
 */
package ch.talviro.feldmodul.kern

import ch.talviro.feldmodul.kern.AufnahmeBergung.Beschluss.Grund
import ch.talviro.feldmodul.kern.AufnahmeBergung.Beschluss.einreihen
import ch.talviro.feldmodul.kern.AufnahmeBergung.Beschluss.verwerfen
import ch.talviro.feldmodul.kern.AufnahmeRiegel.Inhaber.nativ
import ch.talviro.feldmodul.kern.AufnahmeRiegel.Inhaber.web
import ch.talviro.feldmodul.kern.AufnahmeRiegel.Vergabe
import ch.talviro.feldmodul.kern.AufnahmeZuordnung.Beschluss.gewuenschtes
import ch.talviro.feldmodul.kern.AufnahmeZuordnung.Beschluss.laufendes
import ch.talviro.feldmodul.kern.AufnahmeZuordnung.Bezug
import ch.talviro.feldmodul.kern.AufnahmeZustand.Ereignis.*
import ch.talviro.feldmodul.kern.AufnahmeZustand.UebergangVerboten
import ch.talviro.feldmodul.kern.AufnahmeZustand.Zustand
import org.junit.Assert.*
import org.junit.Test
import ch.talviro.feldmodul.kern.AufnahmeBergung.beschluss as bergung
import ch.talviro.feldmodul.kern.AufnahmeZuordnung.beschluss as zuordnung

/** Zustand, Riegel, Zuordnung und Bergung einer Aufnahme. */
class AufnahmeTest {

    /**
     * Read by the clock lambda of aufnahme; bei sets it before delivering an event.
     */
    private var t = 0.0
    private val aufnahme = AufnahmeZustand { t }
    private fun bei(zeit: Double, e: AufnahmeZustand.Ereignis): Zustand { t = zeit; return aufnahme.annehmen(e) }
    /**
     * Asserts that the event throws UebergangVerboten and returns the exception for further
     * checks.
     */
    private fun verboten(e: AufnahmeZustand.Ereignis) = assertThrows(UebergangVerboten::class.java) { aufnahme.annehmen(e) }

    @Test
    fun dauerZaehltNurGelaufeneZeit() {
        // Running time adds up as 0–5 (5), 10–12 (2), 25–26 (1) and 30–33 (3), 11 in all. Pauses
        // and interruptions do not count, and after beenden the duration stays 11 even at t = 100.
        bei(0.0, starten)
        bei(5.0, pausieren)
        bei(10.0, fortsetzen)
        assertEquals(Zustand.unterbrochen, bei(12.0, unterbrochen))
        // After an interruption the flag decides the state: false resumes as paused, true resumes
        // running. A recording paused before the interruption stays paused either way.
        assertEquals(Zustand.pausiert, bei(20.0, unterbrechungVorbei(false)))
        // Eine pausierte Aufnahme bleibt bei Unterbrechungen pausiert.
        assertEquals(Zustand.pausiert, bei(21.0, unterbrochen))
        assertEquals(Zustand.pausiert, bei(22.0, unterbrechungVorbei(true)))
        bei(25.0, fortsetzen)
        bei(26.0, unterbrochen)
        assertEquals(Zustand.laeuft, bei(30.0, unterbrechungVorbei(true)))
        t = 33.0
        assertEquals(11.0, aufnahme.dauer, 1e-9)
        bei(33.0, beenden)
        t = 100.0
        assertEquals(11.0, aufnahme.dauer, 1e-9)
        assertTrue(aufnahme.abgeschlossen)
    }

    @Test
    fun verboteneUebergaengeWerfenUndFehlerBleibtDerErste() {
        val e = verboten(pausieren)
        // Compares equal by state and event name, and its message names both.
        assertEquals(UebergangVerboten(Zustand.bereit, "pausieren"), e)
        assertEquals("Aufnahme: «pausieren» ist aus dem Zustand «bereit» nicht erlaubt", e.message)
        // An error is accepted even from bereit. Every later event, including a second error, then
        // throws, and the first reason is kept.
        assertEquals(Zustand.fehler, aufnahme.annehmen(fehler("Mikrofon weg")))
        for (weiter in listOf(fehler("zweiter"), starten, abbrechen)) verboten(weiter)
        assertEquals("Mikrofon weg", aufnahme.fehlergrund)
    }

    @Test
    fun riegelLaesstNurEinenInhaberZu() {
        var jetzt = 100L
        val riegel = AufnahmeRiegel { jetzt }
        // Vergabe holds whether the lock was granted, the current owner and the owner's start
        // time.
        assertEquals(Vergabe(true, nativ, 100L), riegel.anfordern(nativ))
        jetzt = 200L
        // Doppel-Start: erhalten, mit der ersten Startzeit.
        assertEquals(Vergabe(true, nativ, 100L), riegel.anfordern(nativ))
        // A refusal reports the current owner and its start time.
        assertEquals(Vergabe(false, nativ, 100L), riegel.anfordern(web))
        // The refusal text mentions another view only when the web side holds the lock, as the
        // check at the next owner change shows.
        assertFalse(AufnahmeRiegel.klartext(riegel.anfordern(web)).contains("anderen Ansicht"))
        // Only the owner can hand the lock back; other calls return false and change nothing.
        assertFalse(riegel.zurueckgeben(web))
        assertFalse(riegel.webNeustart())
        assertTrue(riegel.zurueckgeben(nativ))

        jetzt = 300L
        assertTrue(riegel.anfordern(web).erhalten)
        assertEquals(Vergabe(false, web, 300L), riegel.anfordern(nativ))
        assertTrue(AufnahmeRiegel.klartext(riegel.anfordern(nativ)).contains("in einer anderen Ansicht"))
        // Releasing on web restart fails while a web recording still runs. Without it, the web
        // lock is freed and the owner becomes null.
        assertFalse(riegel.webNeustart(laeuftNoch = true))
        assertTrue(riegel.webNeustart())
        assertNull(riegel.derzeitigerInhaber)
        // A granted request yields an empty text.
        assertEquals("", AufnahmeRiegel.klartext(riegel.anfordern(nativ)))
    }

    private fun hinweis(laufend: Bezug, offen: Bezug) = (zuordnung(Zustand.laeuft, laufend, offen) as laufendes).hinweis

    @Test
    fun zuordnungFolgtDerLebendenAufnahme() {
        val laufend = Bezug("a", 7, "Rohbau")
        val anderes = Bezug(protokollServerId = 8)
        // A recording that has ended, or one with an empty local id, leaves the requested protocol
        // in effect.
        assertEquals(gewuenschtes, zuordnung(Zustand.beendet, laufend, anderes))
        assertEquals(gewuenschtes, zuordnung(Zustand.laeuft, Bezug(""), anderes))
        // An interrupted recording still counts as live, so its own protocol reference wins.
        val mit = zuordnung(Zustand.unterbrochen, laufend, anderes) as laufendes
        assertEquals(laufend, mit.bezug)
        assertTrue(mit.hinweis!!.startsWith("Die laufende Aufnahme gehört zu «Rohbau»."))
        // Gleiche Server-Id geht vor anderer lokaler Id; nur Server-Id hier, nur lokale dort, oder dort keine: kein Hinweis.
        assertNull((zuordnung(Zustand.pausiert, laufend, Bezug("b", 7)) as laufendes).hinweis)
        assertNull(hinweis(Bezug(protokollServerId = 7), Bezug("b")))
        assertNull(hinweis(laufend, Bezug(titel = "offen")))
        // With an empty title the hint falls back to a generic wording for another protocol.
        assertTrue(hinweis(Bezug("a", titel = ""), Bezug("b"))!!.contains("zu einem anderen Protokoll."))
    }

    @Test
    fun bergungVerwirftNurFehlendeUndLeereDateien() {
        // A recording still running is never touched, whatever the file.
        assertEquals(AufnahmeBergung.Beschluss.laeuftNoch, bergung(false, 0, true))
        // A missing file is discarded even with a large size given. An existing one needs at least
        // 4096 bytes: 4095 counts as empty, and 4096 is queued.
        assertEquals(verwerfen(Grund.dateiFehlt), bergung(false, 99_999, false))
        assertEquals(verwerfen(Grund.dateiLeer), bergung(true, 4095, false))
        assertEquals(einreihen(false), bergung(true, 4096, false))
        // The fourth argument false sets the flag carried by einreihen.
        assertEquals(einreihen(true), bergung(true, 4096, false, false))
    }
}
