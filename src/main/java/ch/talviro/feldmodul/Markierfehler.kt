package ch.talviro.feldmodul

/** Warum sich eine Markierung nicht anbringen liess — lesbar statt Fehlercode. */
sealed class Markierfehler(meldung: String) : Exception(meldung) {
    /** Das Foto ist schon zum Server unterwegs. */
    data object zuSpaet : Markierfehler(
        "Dieses Foto ist inzwischen zum Server unterwegs. Die Markierung liess sich nicht " +
            "mehr anbringen — im Büro geht sie noch.",
    )
}
