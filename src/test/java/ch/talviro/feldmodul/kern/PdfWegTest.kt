/*
 * Checks PdfWeg: the order in which showing a protocol PDF is refused (no path, then not signed
 * in, then no network) and how a storage path and a free title become a file name for saving.
 */
package ch.talviro.feldmodul.kern

import ch.talviro.feldmodul.kern.PdfWeg.Beschluss
import ch.talviro.feldmodul.kern.PdfWeg.Grund
import org.junit.Assert.*
import org.junit.Test

class PdfWegTest {

    @Test
    fun erstPdfDannAnmeldungDannNetz() {
        assertEquals(Beschluss.bleiben(Grund.keinPdf), PdfWeg.beschluss(null, false, false))
        // A blank path counts as missing even when signed in and online.
        assertEquals(Beschluss.bleiben(Grund.keinPdf), PdfWeg.beschluss("  ", true, true))
        assertEquals(Beschluss.bleiben(Grund.nichtAngemeldet), PdfWeg.beschluss("p/1.pdf", false, false))
        assertEquals(Beschluss.bleiben(Grund.keinNetz), PdfWeg.beschluss("p/1.pdf", true, false))
        assertEquals(Beschluss.zeigen, PdfWeg.beschluss("p/1.pdf", true, true))
    }

    @Test
    fun dateinameUndSichererAnzeigename() {
        assertEquals("42.pdf", PdfWeg.dateiname("protocols/7/42.pdf"))
        assertNull(PdfWeg.dateiname("protocols/7/"))
        assertNull(PdfWeg.dateiname(null))

        assertEquals("Sitzung 3.pdf", PdfWeg.anzeigename("Sitzung 3.PDF"))
        // Colon and question mark become underscores, while umlauts and spaces stay; ".pdf" is
        // appended when missing.
        assertEquals("Bau_Plan_ Zürich.pdf", PdfWeg.anzeigename("Bau:Plan? Zürich"))
        // Slashes become underscores and leading dots go, so no path part survives.
        assertEquals("_.._etc_passwd.pdf", PdfWeg.anzeigename("../../etc/passwd"))
        // Leading space and dot are removed, and an existing ".pdf" is not doubled.
        assertEquals("versteckt.pdf", PdfWeg.anzeigename(" .versteckt.pdf"))
        // A title left empty after cleaning falls back to "protokoll.pdf".
        assertEquals("protokoll.pdf", PdfWeg.anzeigename("..."))
        // The stem is cut to 100 characters before ".pdf" is added.
        assertEquals("a".repeat(100) + ".pdf", PdfWeg.anzeigename("a".repeat(150) + ".pdf"))
    }
}
