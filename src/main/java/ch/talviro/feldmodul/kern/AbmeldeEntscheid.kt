package ch.talviro.feldmodul.kern

import kotlin.jvm.JvmStatic

/**
 * Warnung vor dem Abmelden vom Gerät.
 *
 * Läuft beim Abmelden noch eine Aufnahme oder ist die Aufnahme-Ansicht noch
 * offen, ginge die Aufnahme verloren. Deshalb fragt die Ansicht vorher nach,
 * sofern das Verwerfen nicht schon bestätigt wurde.
 */
object AbmeldeEntscheid {

    /** Der Beschluss der Warnung. */
    sealed class Beschluss {
        /** Ohne Rückfrage abmelden. */
        object abmelden : Beschluss()

        /** Erst fragen; [klartext] benennt, was dabei verloren geht. */
        data class rueckfrage(val klartext: String) : Beschluss()
    }

    /**
     * Only these three states count as a live recording; any other state warns only while the
     * recording view is still open.
     */
    private val LEBT = setOf(
        AufnahmeZustand.Zustand.laeuft,
        AufnahmeZustand.Zustand.pausiert,
        AufnahmeZustand.Zustand.unterbrochen,
    )

    /**
     * Welchen Beschluss fasst die Warnung vor dem Abmelden?
     *
     * @param aufnahmeZustand  der Zustand der Aufnahme
     * @param fensterOffen     ob die Aufnahme-Ansicht noch offen ist
     * @param verwerfenBestaetigt ob das Verwerfen der Aufnahme bereits
     *   ausdrücklich bestätigt wurde
     */
    @JvmStatic
    fun beschluss(
        aufnahmeZustand: AufnahmeZustand.Zustand,
        fensterOffen: Boolean,
        verwerfenBestaetigt: Boolean,
    ): Beschluss {
        // Computed once so that the early exit and the choice of text both rest on the same set.
        val aufnahmeLebt = aufnahmeZustand in LEBT
        // Nothing to lose when no recording is live and the view is closed, so the confirmation
        // flag is not consulted.
        if (!aufnahmeLebt && !fensterOffen) return Beschluss.abmelden
        // An explicit confirmation overrides both a live recording and an open view.
        if (verwerfenBestaetigt) return Beschluss.abmelden
        return Beschluss.rueckfrage(klartext(aufnahmeZustand))
    }

    /** Der Klartext der Rückfrage vor dem Abmelden. */
    @JvmStatic
    fun klartext(aufnahmeZustand: AufnahmeZustand.Zustand): String =
        if (aufnahmeZustand in LEBT) {
            "Auf diesem Gerät läuft gerade eine Aufnahme. Beim Abmelden geht sie verloren. " +
                "Bitte schliessen Sie die Aufnahme zuerst ab."
        } else {
            "Die Aufnahme-Ansicht ist noch offen. Beim Abmelden geht die Aufnahme darin verloren. " +
                "Bitte schliessen Sie sie zuerst ab."
        }

    /**
     * Der Klartext über dem Abmelden-Knopf.
     *
     * [offenePosten] sind die nicht hochgeladenen Sachen auf dem Gerät
     * (Aufnahmen, Fotos, …). Liegt nichts mehr dort, sagt der Text genau das.
     */
    @JvmStatic
    fun warnungVorAbmelden(offenePosten: Int): String =
        if (offenePosten <= 0) {
            "Abmelden gibt dieses Gerät frei und bringt die gewohnte Ansicht zurück. " +
                "Auf dem Gerät liegt nichts mehr, was noch zum Server müsste."
        } else {
            // Singular and plural differ in both phrases, e.g. 1 gives "1 Sache liegt … sie geht",
            // 3 gives "3 Sachen liegen … sie gehen".
            val sachen = if (offenePosten == 1) "1 Sache liegt" else "$offenePosten Sachen liegen"
            val geht = if (offenePosten == 1) "sie geht" else "sie gehen"
            "$sachen noch auf dem Gerät, und $geht beim Abmelden verloren. " +
                    "Aufnahmen, Fotos und Blätter liegen nirgends sonst."
        }
}
