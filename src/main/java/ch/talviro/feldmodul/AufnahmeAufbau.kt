package ch.talviro.feldmodul

import ch.talviro.feldmodul.kern.AufnahmeZuordnung

/**
 * Der gemeinsame Zusammenbau von Aufnahme-Modell und Beifuegen-Knoepfen.
 *
 * Wer eine Aufnahme oeffnet (das Fenster), bekommt genau ein zugeordnetes
 * Sitzungs-Modell, auf Wunsch Foto-, Scan- und Bibliothek-Knopf dran. Foto- und
 * Scan-Knopf stehen nur, wenn es Kamera bzw. Scanner gibt.
 *
 * Ob das laufende Sitzungs-Modell zum geoeffneten Protokoll passt, entscheidet
 * [AufnahmeZuordnung].
 */
object AufnahmeAufbau {
    /**
     * Baut das Sitzungs-Modell fuer diese Aufnahme -- an den laufenden Bezug
     * gehaengt, oder wenn der nicht passt, auf das geoeffnete Protokoll.
     * [beiAbschluss] bekommt den eingereihten Auftrag, sobald die Aufnahme
     * abgeschlossen ist.
     */
    @JvmStatic
    fun modell(
        titel: String,
        protokollLokal: String?,
        protokollServerId: Long?,
        beiAbschluss: (Warteschlange.Auftrag) -> Unit,
    ): AufnahmeModell {
        // Reads one snapshot of the shared core, so state, protocol reference and title passed to
        // the decision all come from the same moment.
        val stand = AufnahmeKern.geteilt.stand()
        val beschluss = AufnahmeZuordnung.beschluss(
            zustand = stand.zustand,
            laufend = AufnahmeZuordnung.Bezug(stand.protokollLokal, stand.protokollServerId, stand.titel),
            gewuenscht = AufnahmeZuordnung.Bezug(protokollLokal, protokollServerId, titel),
        )
        // Gehoert die laufende Aufnahme dazu, uebernimmt das Modell deren Bezug;
        // den Titel nur, wenn sie einen hat.
        var gewaehlterTitel = titel
        var gewaehlteLokal = protokollLokal
        var gewaehlteServerId = protokollServerId
        var hinweis: String? = null
        // Only when the running recording is chosen are the offered values replaced; in every
        // other decision the model keeps exactly the title and references that were passed in.
        if (beschluss is AufnahmeZuordnung.Beschluss.laufendes) {
            // A running recording without a title keeps the offered title instead of blanking it.
            beschluss.bezug.titel?.let { gewaehlterTitel = it }
            gewaehlteLokal = beschluss.bezug.protokollLokal
            gewaehlteServerId = beschluss.bezug.protokollServerId
            hinweis = beschluss.hinweis
        }
        val modell = AufnahmeModell(
            gewaehlterTitel,
            gewaehlteLokal,
            gewaehlteServerId,
        )
        // Das Ergebnis wird ueber AufnahmeAbschluss eingereiht und der Auftrag weitergereicht.
        modell.beiAbschluss = { ergebnis ->
            beiAbschluss(
                AufnahmeAbschluss.einreihen(ergebnis, gewaehlteLokal, gewaehlteServerId),
            )
        }
        // The assignment hint is only set when a running recording was taken over; otherwise the
        // model keeps its own default.
        hinweis?.let { modell.zuordnungshinweis = it }
        return modell
    }

    /**
     * Der Foto-Knopf: nur mit Kamera. Ein eingereihtes Foto kommt ins Modell,
     * ein Abbruch bleibt still, ein Fehler wird gemeldet.
     */
    @JvmStatic
    fun fotoKnopf(modell: AufnahmeModell) {
        if (!FotoAufnehmer.kameraVorhanden) return
        // The capture uses the model's references at tap time, not the values passed to modell, so
        // an adopted running reference also applies to photos.
        modell.beiFoto = {
            FotoAufnehmer.aufnehmen(
                modell.protokollLokal,
                modell.protokollServerId,
            ) { ausgang ->
                when (ausgang) {
                    is FotoAufnehmer.Ausgang.eingereiht ->
                        modell.fotoDazu(ausgang.auftrag.id, ausgang.auftrag.dateiPfad)

                    // Cancelling adds nothing and reports nothing.
                    FotoAufnehmer.Ausgang.abgebrochen -> Unit

                    is FotoAufnehmer.Ausgang.fehler -> modell.melden(ausgang.grund)
                }
            }
        }
    }

    /**
     * Der Scan-Knopf: eingescannte Seiten landen wie Fotos im Modell. Nur,
     * wenn der Scanner verfuegbar ist.
     */
    @JvmStatic
    fun scanKnopf(modell: AufnahmeModell) {
        // Without a scanner beiScan stays unset, so the scan button has no action.
        if (!Dokumentenscanner.verfuegbar) return
        modell.beiScan = {
            Dokumentenscanner.scannen(
                modell.protokollLokal,
                modell.protokollServerId,
            ) { ausgang ->
                when (ausgang) {
                    is Dokumentenscanner.Ausgang.eingereiht ->
                        ausgang.auftraege.forEach { modell.fotoDazu(it.id, it.dateiPfad) }

                    is Dokumentenscanner.Ausgang.teilweise -> {
                        // Pages already queued are kept even though the run failed partway, and
                        // the message goes into fehler rather than through melden.
                        ausgang.eingereiht.forEach { modell.fotoDazu(it.id, it.dateiPfad) }
                        modell.fehler = ausgang.meldung
                    }

                    Dokumentenscanner.Ausgang.abgebrochen -> Unit
                    is Dokumentenscanner.Ausgang.fehler -> modell.melden(ausgang.grund)
                }
            }
        }
    }

    /**
     * Der Bibliothek-Knopf: vorhandene Bilder als Beifuegung, behandelt wie
     * beim Scannen ([BibliothekWaehler]).
     */
    @JvmStatic
    fun bibliothekKnopf(modell: AufnahmeModell) {
        // Unlike photo and scan there is no availability check, so this button is always wired.
        modell.beiBibliothek = {
            BibliothekWaehler.waehlen(
                modell.protokollLokal,
                modell.protokollServerId,
            ) { ausgang ->
                when (ausgang) {
                    is BibliothekWaehler.Ausgang.eingereiht ->
                        ausgang.auftraege.forEach { modell.fotoDazu(it.id, it.dateiPfad) }

                    is BibliothekWaehler.Ausgang.teilweise -> {
                        // Same partial handling as scanning: keep what was queued, show the
                        // message in fehler.
                        ausgang.eingereiht.forEach { modell.fotoDazu(it.id, it.dateiPfad) }
                        modell.fehler = ausgang.meldung
                    }

                    // Cancelling the picker adds nothing and reports nothing.
                    BibliothekWaehler.Ausgang.abgebrochen -> Unit
                    is BibliothekWaehler.Ausgang.fehler -> modell.melden(ausgang.grund)
                }
            }
        }
    }
}
