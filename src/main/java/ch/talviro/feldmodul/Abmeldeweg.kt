package ch.talviro.feldmodul

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import ch.talviro.feldmodul.kern.AbmeldeEntscheid
import ch.talviro.feldmodul.kern.AufnahmeZustand
import ch.talviro.feldmodul.kern.Sitzungswechsel

/**
 * Der Weg vom Abmelden-Schalter. Ob sofort abgemeldet wird oder erst eine
 * Rueckfrage kommt, entscheidet [AbmeldeEntscheid]. Beim Erneuern der Sitzung
 * merkt sich der Weg den letzten Nutzer, bis nach der erneuten Anmeldung
 * feststeht, wer sich angemeldet hat.
 */
object Abmeldeweg {

    private const val TAG = "Feldmodul"
    private const val ERNEUERUNG_SCHLUESSEL = "ch.talviro.feldmodul.erneuerung"

    sealed class Ergebnis {
        data class rueckfrage(val klartext: String, val zustand: AufnahmeZustand.Zustand) : Ergebnis()
        object abgemeldet : Ergebnis()
    }

    @JvmStatic
    fun gehen(verwerfenBestaetigt: Boolean): Ergebnis {
        // The state is read once here, so the decision and the later choice whether to interrupt
        // the recording rest on the same snapshot.
        val zustand = AufnahmeKern.geteilt.stand().zustand
        val fenster = AufnahmeFenster.geteilt.istOffen
        val beschluss = AbmeldeEntscheid.beschluss(zustand, fenster, verwerfenBestaetigt)
        // A follow-up question leaves the session untouched; the caller repeats the call with
        // verwerfenBestaetigt once the user has agreed.
        if (beschluss is AbmeldeEntscheid.Beschluss.rueckfrage) return Ergebnis.rueckfrage(beschluss.klartext, zustand)
        Sitzung.geteilt.abmelden()
        // Clearing the last user makes erneuernMoeglich false, so no session renewal can start
        // after a logout.
        Sitzung.geteilt.letzterNutzer = null
        // A stored renewal marker must not outlive the logout, or a later sign-in would be judged
        // against a user who has already left.
        erneuerungVergessen()
        // Only an idle state with a closed window lets the recording side be left alone; any other
        // state, or an open window, is cancelled.
        alleSpurenLoeschen(
            aufnahmeUnterbrechen = zustand != AufnahmeZustand.Zustand.bereit || fenster,
        )
        return Ergebnis.abgemeldet
    }

    // Bricht eine laufende Aufnahme bewusst ab und loescht alle Daten der Sitzung.
    private fun alleSpurenLoeschen(aufnahmeUnterbrechen: Boolean) {
        if (aufnahmeUnterbrechen) {
            AufnahmeKern.geteilt.abbrechen()
            // Das Fenster wird auf dem Hauptstrang geschlossen.
            FeldUmgebung.aufHauptstrang { AufnahmeFenster.geteilt.schliessen() }
        }
        // Nach Abmeldung darf kein Lauf und kein Sitzungsdatenpaket weiterwirken.
        SyncArbeit.absagen()
        FeldDatenbank.geteilt.loeschen()
        BueroUebergang.zielVergessen()
        FeldStart.bergungQuittieren()
        FeldMelder.stauLeeren()
        AufnahmeSchalter.zuruecksetzen()
        FeldRahmenSchalter.zuruecksetzen()
    }

    private val speicher: SharedPreferences get() =
        FeldUmgebung.context.getSharedPreferences("ch.talviro.feldmodul.einstellungen", Context.MODE_PRIVATE)

    /**
     * Null means no renewal is pending. The default of 0 is never returned, because the key is
     * checked before it is read.
     */
    private val erwarteterNutzer: Long?
        get() = speicher.let { if (it.contains(ERNEUERUNG_SCHLUESSEL)) it.getLong(ERNEUERUNG_SCHLUESSEL, 0) else null }

    private fun erneuerungVergessen() {
        speicher.edit().remove(ERNEUERUNG_SCHLUESSEL).apply()
    }

    /** Ob ein Austausch denkbar ist -- nur nach Anmeldung mit bekanntem Nutzer. */
    @JvmStatic
    val erneuernMoeglich: Boolean
        get() = Sitzung.geteilt.letzterNutzer != null

    /** Gibt den aktuellen Zugang auf, behaelt aber die Erinnerung an den Nutzer. */
    @JvmStatic
    fun sitzungErneuern(): Boolean = Sitzung.geteilt.letzterNutzer?.let { nutzer ->
        speicher.edit().putLong(ERNEUERUNG_SCHLUESSEL, nutzer).apply()
        // The user is stored before the tokens are dropped, so the comparison after sign-in always
        // has someone to compare against.
        Sitzung.geteilt.tokensVergessen()
        true
    } ?: false

    /** Wertet die erneute Anmeldung aus. */
    @JvmStatic
    fun nachWiederanmeldung(nutzerId: Long?): Sitzungswechsel.Beschluss {
        // With no renewal pending, erwarteterNutzer is null and Sitzungswechsel decides with that
        // null.
        val beschluss = Sitzungswechsel.beschluss(erwarteterNutzer, nutzerId)
        when (beschluss) {
            // Waiting keeps the stored user, so a later sign-in is still checked against it.
            Sitzungswechsel.Beschluss.abwarten -> Unit
            Sitzungswechsel.Beschluss.weiterarbeiten -> {
                erneuerungVergessen()
                // A failure while reopening or releasing is only logged; the sync below is
                // triggered anyway.
                try {
                    FeldDatenbank.geteilt.oeffnen()
                    Warteschlange.geteilt.nachAnmeldungFreigeben().let { zahl ->
                        if (zahl > 0) Log.i(TAG, "Neu angemeldet: ${zahl} angehaltene Auftraege gehen wieder los.")
                    }
                } catch (fehler: Exception) {
                    Log.w(TAG, "Die angehaltenen Auftraege liessen sich nicht freigeben: ${fehler.message ?: fehler.javaClass.simpleName}")
                }
                SyncDienst.geteilt.anstossen()
            }
            Sitzungswechsel.Beschluss.allesLoeschen -> {
                erneuerungVergessen()
                // If the renewal ends in a different decision, everything is deleted, including a
                // running recording and the recording window.
                alleSpurenLoeschen(aufnahmeUnterbrechen = true)
            }
        }
        return beschluss
    }
}
