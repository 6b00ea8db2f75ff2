/*
 * Checks TeilnehmerStand, the attendance list kept on the device. People are matched by name
 * ignoring case and surrounding spaces, the list holds at most 100, and toggling, adding,
 * removing, merging with the server list and building display rows all keep those rules. The JSON
 * tests cover writing, lenient reading and the MiniJSON parser beneath it, including its depth
 * limit.
 */
package ch.talviro.feldmodul.kern

import ch.talviro.feldmodul.kern.TeilnehmerStand.Person
import ch.talviro.feldmodul.kern.TeilnehmerStand.Status.anwesend
import ch.talviro.feldmodul.kern.TeilnehmerStand.Status.entschuldigt
import ch.talviro.feldmodul.kern.TeilnehmerStand.Zeile
import org.junit.Assert.*
import org.junit.Test

/** Abhaken, Zusammenführen und Anzeigen der Teilnehmer, und ihr JSON (über [MiniJSON]). */
class TeilnehmerStandTest {

    private val ts = TeilnehmerStand
    /**
     * Exactly 100 people, the cap several tests rely on.
     */
    private val voll = (1..100).map { Person("P$it") }

    @Test
    fun umschaltenUndHinzufuegenPerSchluessel() {
        val anna = Person("Anna", "Bau AG", "AB")
        val eins = ts.umschalten(emptyList(), anna, entschuldigt)
        assertEquals(listOf(anna.copy(status = entschuldigt)), eins)
        // Toggling " ANNA " to anwesend keeps the stored Anna with her company and sets the
        // default status again.
        assertEquals(listOf(anna), ts.umschalten(eins, Person(" ANNA "), anwesend))
        // Toggling to the status a person already has removes her from the list.
        assertEquals(emptyList<Person>(), ts.umschalten(listOf(anna), Person("anna"), anwesend))
        // Volle Liste: niemand Neues, aber Vorhandene lassen sich umschalten.
        assertSame(voll, ts.umschalten(voll, Person("Neu"), anwesend))
        // P7 is found through "p7" and "P7 ", so a full list still lets existing people change.
        assertEquals(entschuldigt, ts.status(ts.umschalten(voll, Person("p7"), entschuldigt), "P7 "))

        val liste = ts.hinzufuegen(emptyList(), Person("  Anna ", " Bau AG ", " AB ", entschuldigt))
        // Every field is trimmed when a person is added.
        assertEquals(listOf(Person("Anna", "Bau AG", "AB", entschuldigt)), liste)
        // A name already present is ignored even with another company, and the list instance is
        // returned unchanged.
        assertSame(liste, ts.hinzufuegen(liste, Person("anna", "Andere")))
        assertSame(liste, ts.hinzufuegen(liste, Person("   ")))
        assertSame(voll, ts.hinzufuegen(voll, Person("Neu")))
        // Removal matches " p1" to P1 by the same key.
        assertEquals(listOf(Person("P2")), ts.entfernen(listOf(Person("P1"), Person("P2")), " p1"))
    }

    @Test
    fun zusammenfuehrenBehaeltGeraetUndVergisstEntfernteNicht() {
        val a = Person("A", status = entschuldigt)
        val server = listOf(Person("a"), Person("B"), Person("C"))
        // The device's A wins over the server's a; B, named in the third list, is left out, while
        // A stays because the device still has it.
        assertEquals(listOf(a, Person("C")), ts.zusammenfuehren(listOf(a), server, listOf(Person("A"), Person("B"))))
        // Without that list, server people missing on the device are appended after the device
        // entries.
        assertEquals(listOf(a, Person("B"), Person("C")), ts.zusammenfuehren(listOf(a), server))
        // 99 device entries plus X reach 100, so Y is dropped.
        assertEquals(voll.drop(1) + Person("X"), ts.zusammenfuehren(voll.drop(1), listOf(Person("X"), Person("Y"))))
    }

    @Test
    fun zeilenUndZusammenfassung() {
        val anna = Person("Anna", "Bau AG")
        val stand = listOf(Person("anna ", status = entschuldigt), Person("Carla"))
        // Rows follow the first list: the blank name and the second anna are skipped, anna takes
        // entschuldigt from the stand, Bruno has no status, and Carla, only in the stand, is
        // appended as anwesend with false in the last field.
        assertEquals(listOf(Zeile(anna, entschuldigt, true), Zeile(Person("Bruno"), null, true), Zeile(Person("Carla"), anwesend, false)),
            ts.zeilen(listOf(anna, Person(" "), Person("Bruno"), Person("anna")), stand))
        assertEquals("2 anwesend", ts.zusammenfassung(listOf(Person("A"), Person("B"))))
        assertEquals("1 anwesend, 1 entschuldigt", ts.zusammenfassung(stand))
    }

    @Test
    fun jsonHinUndZurueck() {
        val p = Person("Anna \"Toni\" \\ Meier\n", "Bau\tAG \u0001", "ä€", entschuldigt)
        val text = ts.alsJSON(listOf(p))
        assertEquals("""[{"name":"Anna \"Toni\" \\ Meier\n","company":"Bau\tAG \u0001","abbreviation":"ä€","status":"entschuldigt"}]""", text)
        // Reading back trims the name, so only the trailing newline is lost.
        assertEquals(listOf(p.copy(name = "Anna \"Toni\" \\ Meier")), ts.ausJSON(text))
        // Writing also stops at 100 people.
        assertEquals(100, MiniJSON.listeVonObjekten(ts.alsJSON(voll + Person("Zuviel")))!!.size)
    }

    @Test
    fun jsonLesenNimmtNurGueltigeEintraege() {
        val roh = """ [ {"name":" "}, {"name":"Anna","status":"ENTSCHULDIGT","company":3},
            {"name":"anna","status":"entschuldigt"}, {"name":"B\u00e4r","status":"entschuldigt","abbreviation":"B"} ] """
        // The blank name is skipped, "ENTSCHULDIGT" is not recognised so Anna keeps the default
        // status, the numeric company is ignored, and the later "anna" is a duplicate even with a
        // valid status.
        assertEquals(listOf(Person("Anna"), Person("Bär", "", "B", entschuldigt)), ts.ausJSON(roh))
        // Leer, kaputt, kein Array, Nicht-Objekt darin, Rest dahinter, rohes Steuerzeichen, Komma am Schluss.
        for (kaputt in listOf(null, "", "[{", "{\"name\":\"A\"}", "[{\"name\":\"A\"}, 1]", "[] x", "[{\"name\":\"a\u0001\"}]", "[{\"name\":\"A\",}]")) {
            // Each of these inputs gives an empty list, not a partly read one.
            assertEquals(kaputt, emptyList<Person>(), ts.ausJSON(kaputt))
        }
        // Leere Namen belegen keinen der hundert Plätze.
        assertEquals(voll, ts.ausRohliste(listOf(mapOf("name" to "")) + (1..101).map { mapOf("name" to "P$it") }))
        val gelesen = listOf(mapOf("name" to "A"))
        // rohliste accepts an already parsed list or a JSON string; non-string keys or any other
        // type give null.
        assertEquals(listOf(gelesen, gelesen, null, null), listOf(gelesen, """[{"name":"A"}]""", listOf(mapOf(1 to "A")), 42).map(ts::rohliste))
    }

    @Test
    fun miniJsonSchreibtUndLiest() {
        assertEquals("""{"a":[1,2.5,true,null,"x"]}""", MiniJSON.schreiben(mapOf("a" to listOf(1, 2.5, true, null, "x"))))
        // Was JSON nicht kennt, bricht das Ganze ab.
        for (fremd in listOf(listOf(1.0, Double.NaN), mapOf(1 to "a"), listOf(Any()))) assertEquals("null", MiniJSON.schreiben(fremd))
        // Only object elements are kept; -12 is read as a Long and 1.5e3 as the Double 1500.0.
        assertEquals(listOf(mapOf("a" to -12L, "b" to 1.5e3)), MiniJSON.listeVonObjekten("""[1, {"a":-12,"b":1.5e3}, "x", [] ]"""))
        // A top-level object is not a list and gives null.
        assertNull(MiniJSON.listeVonObjekten("""{"a":1}"""))
        // Tiefendeckel: 65 Ebenen gehen, 66 nicht.
        assertEquals(emptyList<Any>(), MiniJSON.listeVonObjekten("[".repeat(65) + "]".repeat(65)))
        assertNull(MiniJSON.listeVonObjekten("[".repeat(66) + "]".repeat(66)))
    }
}
