package ch.talviro.feldmodul.kern

/**
 * Der Weg zum Protokoll-PDF als Entscheidung: die Ansicht liest nur das Ergebnis
 * ([Beschluss]) und, falls es nicht geht, den [Grund] samt Klartext.
 */
object PdfWeg {

    /**
     * Warum das PDF nicht gezeigt wird.
     */
    enum class Grund {
        /** Zu diesem Protokoll ist kein PDF bekannt. */
        keinPdf,

        /** Kein Netz: das PDF liegt beim Server. */
        keinNetz,

        /** Die Anmeldung ist abgelaufen. */
        nichtAngemeldet,
    }

    /** Worüber [beschluss] entscheidet. */
    sealed class Beschluss {
        object zeigen : Beschluss()
        data class bleiben(val grund: Grund) : Beschluss()
    }

    /**
     * Ob das PDF geholt und gezeigt wird. Geprüft wird der Reihe nach: ob ein PDF
     * bekannt ist, Anmeldung, Netz.
     */
    @JvmStatic
    fun beschluss(pfad: String?, angemeldet: Boolean, netz: Boolean): Beschluss = when {
        // Order matters: without a known PDF nothing is fetched, whatever the login or network;
        // offline the view offers another try, since the mirror may not know the PDF yet.
        pfad.isNullOrBlank() -> Beschluss.bleiben(Grund.keinPdf)
        // With no network and an expired login, the answer is nichtAngemeldet, not keinNetz.
        !angemeldet -> Beschluss.bleiben(Grund.nichtAngemeldet)
        !netz -> Beschluss.bleiben(Grund.keinNetz)
        else -> Beschluss.zeigen
    }

    /** Der Satz, den die Ansicht zum [Grund] zeigt. */
    @JvmStatic
    fun klartext(grund: Grund): String = when (grund) {
        Grund.keinPdf -> "Zu diesem Protokoll ist noch kein PDF bekannt. Im Büro lässt es sich erzeugen."
        Grund.keinNetz -> "Ohne Netz lässt sich das PDF nicht holen — es liegt beim Server. " +
            "Versuch es nochmal, sobald wieder Empfang da ist."
        Grund.nichtAngemeldet -> "Die Anmeldung ist abgelaufen. Über «Neu anmelden» unten in der Übersicht " +
            "kommst du zurück — danach lässt sich das PDF wieder holen."
    }

    /** Der Dateiname am Ende des Pfads; `null`, wenn dort keiner steht. */
    @JvmStatic
    fun dateiname(pfad: String?): String? =
        pfad?.substringAfterLast('/')?.takeIf { it.isNotBlank() }

    /**
     * Der Name, unter dem das PDF im PDF-Ordner liegt: nur Buchstaben, Ziffern und
     * wenige Zeichen, kein führender Punkt, immer mit `.pdf` am Ende.
     */
    @JvmStatic
    fun anzeigename(datei: String): String {
        // ".PDF" is stripped regardless of case; the extension added back is always lowercase
        // ".pdf".
        val stamm = if (datei.endsWith(".pdf", ignoreCase = true)) datei.dropLast(4) else datei
        // Anything that could leave the folder or trouble the file system becomes "_"; a leading
        // dot is dropped, so ".." or a hidden name cannot come out.
        val sauber = stamm.replace(Regex("[^\\p{L}\\p{N} ._-]"), "_").trim().trimStart('.').take(100)
        // "../x.pdf" gives stem ".._x", then "_x", so "_x.pdf". An empty or all-dot name becomes
        // "protokoll.pdf". The stem is capped at 100 characters.
        return sauber.ifEmpty { "protokoll" } + ".pdf"
    }
}
