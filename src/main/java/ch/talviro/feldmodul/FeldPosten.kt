package ch.talviro.feldmodul

import ch.talviro.feldmodul.kern.Uebersicht

/**
 * Ein [Uebersicht.Posten] mit seiner lokalen **Anlage-Kennung**, unter der er angelegt wird;
 * `null`, wenn es keine gibt. [id] ist die Kennung des Postens selbst.
 */
data class FeldPosten (
    val inhalt: Uebersicht.Posten,
    val anlageLokal: String?,
) {
    /**
     * Derived from the wrapped entry on each read, so it can never drift from inhalt.
     */
    val id: Long get() = inhalt.id
}
