package ch.talviro.feldmodul

import ch.talviro.stubs.Bueroserver
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Die Aufträge des Sync gegen den Stand-in des Büroservers. */
@RunWith(RobolectricTestRunner::class)
class SyncDienstTest {

    private lateinit var server: Bueroserver

    @Before
    fun vorbereiten() {
        FeldUmgebung.merken(RuntimeEnvironment.getApplication())
        FeldDatenbank.loeschen()
        FeldDatenbank.oeffnen()
        server = Bueroserver.starten()
        val zugang = server.anmelden()
        Sitzung.abmelden()
        Sitzung.uebernehmen(zugang.token, zugang.refreshToken, server.apiBasis)
    }

    @After
    fun aufraeumen() = server.stoppen()

    private fun spiegeln(projektId: Long?): SyncDienst.Abgleich {
        val ergebnis = AtomicReference<SyncDienst.Abgleich>()
        val fertig = CountDownLatch(1)
        SyncDienst.spiegelAktualisieren(projektId) { ergebnis.set(it); fertig.countDown() }
        assertTrue(fertig.await(20, TimeUnit.SECONDS))
        return ergebnis.get()
    }

    @Test
    fun abgelaufenerTokenWirdErneuertUndAbgelehnteErneuerungMeldetAb() {
        val alt = server.anmelden(laufzeit = 0)
        Sitzung.uebernehmen(alt.token, alt.refreshToken, server.apiBasis)

        assertTrue(spiegeln(null) is SyncDienst.Abgleich.Erfolg)
        assertNotEquals(alt.token, Sitzung.accessToken)
        assertNotEquals(alt.refreshToken, Sitzung.refreshToken)

        // Der alte Refresh-Token ist beim Server verbraucht: die Erneuerung wird abgelehnt.
        Sitzung.uebernehmen(alt.token, alt.refreshToken, null)
        val abgelehnt = spiegeln(null) as SyncDienst.Abgleich.Fehlschlag
        assertEquals(Sitzung.Fehler.erneuerungAbgelehnt, abgelehnt.fehler)
        assertFalse(Sitzung.istAngemeldet)
    }
}
