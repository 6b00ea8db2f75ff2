/*
 * Turns Kotlin values into JSON text and reads JSON text back strictly. Writing goes from
 * schreiben through jsonText into the recursive wertSchreiben, which fills one StringBuilder and
 * uses textSchreiben for every string and key. A single unsupported value fails the whole write,
 * and jsonText then returns null instead of partial text. Reading goes from listeVonObjekten
 * through jsonLesen to a fresh JsonLeser. Its methods share one cursor, and any mismatch throws
 * from fehler, which jsonLesen turns into null. Objects come back as maps with string keys, lists
 * as lists, integers as Long and other numbers as Double.
 */
package ch.talviro.feldmodul.kern

/**
 * JSON ohne Android-Abhaengigkeit: schreiben und streng lesen. Dient [TeilnehmerStand] und
 * [Markierung].
 */
object MiniJSON {

    /** Der Wert als JSON-Text; was sich nicht schreiben laesst, wird zu `null`. */
    @JvmStatic
    fun schreiben(wert: Any?): String = jsonText(wert) ?: "null"

    /** Die Woerterbuecher einer JSON-Liste; anderes in der Liste faellt weg. Kein Listentext: null. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun listeVonObjekten(text: String): List<Map<String, Any?>>? {
        // Both a parse error and valid JSON that is not an array give null here: "{}" yields null,
        // while "[1,{\"a\":2}]" yields a one-element list holding the map a=2.
        val liste = jsonLesen(text) as? List<*> ?: return null
        // Der Leser baut Woerterbuecher nur mit Textschluesseln.
        return liste.filterIsInstance<Map<*, *>>() as List<Map<String, Any?>>
    }

    /** Der Wert als JSON-Text, oder null, wenn er sich nicht schreiben laesst. */
    internal fun jsonText(roh: Any?): String? {
        // The builder is discarded when wertSchreiben reports failure, so a half-written object
        // never escapes.
        val bau = StringBuilder()
        return if (wertSchreiben(roh, bau)) bau.toString() else null
    }

    /** Nur JSON-Typen lassen sich schreiben; NaN, Unendlich oder ein fremder Typ brechen das
     *  Schreiben ab. */
    private fun wertSchreiben(wert: Any?, bau: StringBuilder): Boolean {
        // Only the listed types are accepted. Byte, Short, BigDecimal and any other Number fall to
        // else, and the whole write fails.
        when (wert) {
            null -> bau.append("null")
            is String -> textSchreiben(wert, bau)
            is Boolean -> bau.append(if (wert) "true" else "false")
            is Int, is Long -> bau.append(wert.toString())
            is Double -> {
                // Double.toString already gives JSON-compatible text for finite values, for
                // example 0.5 becomes "0.5" and 1e20 becomes "1.0E20".
                if (!wert.isFinite()) return false
                bau.append(wert.toString())
            }
            is Float -> {
                // Float is handled like Double, so 0.1f is written as "0.1" and not widened to a
                // longer decimal.
                if (!wert.isFinite()) return false
                bau.append(wert.toString())
            }
            is Map<*, *> -> {
                bau.append('{')
                var erste = true
                for ((schluessel, v) in wert) {
                    // A non-String key aborts the write even though '{' is already in the builder.
                    // For example mapOf(1 to "a") makes jsonText return null and schreiben return
                    // "null".
                    val key = schluessel as? String ?: return false
                    // The flag puts a comma before every entry except the first.
                    if (!erste) bau.append(',')
                    erste = false
                    textSchreiben(key, bau)
                    bau.append(':')
                    if (!wertSchreiben(v, bau)) return false
                }
                bau.append('}')
            }
            is List<*> -> {
                // Lists follow the same comma rule as maps. Element failures propagate up through
                // every enclosing container.
                bau.append('[')
                var erste = true
                for (v in wert) {
                    if (!erste) bau.append(',')
                    erste = false
                    if (!wertSchreiben(v, bau)) return false
                }
                bau.append(']')
            }
            else -> return false
        }
        return true
    }

    private fun textSchreiben(text: String, bau: StringBuilder) {
        bau.append('"')
        for (zeichen in text) {
            when (zeichen) {
                '"' -> bau.append("\\\"")
                '\\' -> bau.append("\\\\")
                '\n' -> bau.append("\\n")
                '\r' -> bau.append("\\r")
                '\t' -> bau.append("\\t")
                '\b' -> bau.append("\\b")
                '\u000c' -> bau.append("\\f")
                else -> {
                    if (zeichen.code < 0x20) {
                        bau.append("\\u").append(zeichen.code.toString(16).padStart(4, '0'))
                    } else {
                        bau.append(zeichen)
                    }
                }
            }
        }
        bau.append('"')
    }

    /** Text als JSON lesen oder null. */
    internal fun jsonLesen(text: String): Any? = try {
        // Each call builds its own reader, so the cursor state is never shared between parses.
        JsonLeser(text).ganzesLesen()
    } catch (_: Exception) {
        // Every exception, including the IllegalArgumentException from fehler, becomes null, so
        // callers cannot tell bad syntax from a literal JSON null.
        null
    }

    /** Strikter JSON-Leser mit Tiefendeckel. Was nicht passt, wird abgelehnt statt erraten. */
    private class JsonLeser(private val text: String) {
        /**
         * Index of the next unread character. Every read method advances it past exactly what it
         * consumed.
         */
        private var stelle = 0

        private companion object {
            /**
             * The outermost value is read at depth 0 and each container element one level deeper.
             * So 65 nested empty arrays pass, and a 66th level fails before recursion goes
             * further.
             */
            const val HOECHSTTIEFE = 64
        }

        /**
         * Only whitespace may follow the value, so "1 2" or "[] x" are rejected.
         */
        fun ganzesLesen(): Any? {
            val wert = wertLesen(0)
            leerraumWeg()
            if (stelle != text.length) fehler()
            return wert
        }

        private fun wertLesen(tiefe: Int): Any? {
            if (tiefe > HOECHSTTIEFE) fehler()
            leerraumWeg()
            // This rejects empty text, and also a value missing after a colon or comma.
            if (stelle >= text.length) fehler()
            // The first character selects the reader. Anything unexpected goes to zahlLesen, which
            // fails when no number characters follow.
            return when (text[stelle]) {
                '{' -> woerterbuchLesen(tiefe)
                '[' -> listeLesen(tiefe)
                '"' -> textLesen()
                't' -> {
                    // wortLesen checks the whole word, so "tru" fails. "trueX" gets past this
                    // point but then fails at the separator or end-of-text check.
                    wortLesen("true")
                    true
                }
                'f' -> {
                    wortLesen("false")
                    false
                }
                'n' -> {
                    wortLesen("null")
                    null
                }
                else -> zahlLesen()
            }
        }

        /**
         * A trailing comma such as {"a":1,} fails because the loop then demands a quote.
         */
        private fun woerterbuchLesen(tiefe: Int): Map<String, Any?> {
            erwarte('{')
            val wb = mutableMapOf<String, Any?>()
            leerraumWeg()
            if (schaut('}')) {
                stelle += 1
                return wb
            }
            while (true) {
                leerraumWeg()
                if (!schaut('"')) fehler()
                val key = textLesen()
                leerraumWeg()
                erwarte(':')
                // A duplicate key overwrites the earlier value: {"a":1,"a":2} yields a=2.
                wb[key] = wertLesen(tiefe + 1)
                leerraumWeg()
                if (schaut(',')) {
                    stelle += 1
                    continue
                }
                if (!schaut('}')) fehler()
                stelle += 1
                return wb
            }
        }

        /**
         * A trailing comma such as [1,] sends ']' to zahlLesen, whose empty scan fails.
         */
        private fun listeLesen(tiefe: Int): List<Any?> {
            erwarte('[')
            val liste = mutableListOf<Any?>()
            leerraumWeg()
            if (schaut(']')) {
                stelle += 1
                return liste
            }
            while (true) {
                liste.add(wertLesen(tiefe + 1))
                leerraumWeg()
                if (schaut(',')) {
                    stelle += 1
                    continue
                }
                if (!schaut(']')) fehler()
                stelle += 1
                return liste
            }
        }

        private fun textLesen(): String {
            erwarte('"')
            val bau = StringBuilder()
            while (true) {
                if (stelle >= text.length) fehler()
                val c = text[stelle]
                stelle += 1
                if (c == '"') return bau.toString()
                if (c != '\\') {
                    // Raw control characters inside a string are rejected; they must arrive
                    // escaped.
                    if (c.code < 0x20) fehler()
                    bau.append(c)
                    continue
                }
                if (stelle >= text.length) fehler()
                val escape = text[stelle]
                stelle += 1
                when (escape) {
                    '"' -> bau.append('"')
                    '\\' -> bau.append('\\')
                    '/' -> bau.append('/')
                    'b' -> bau.append('\b')
                    'f' -> bau.append('\u000c')
                    'n' -> bau.append('\n')
                    'r' -> bau.append('\r')
                    't' -> bau.append('\t')
                    'u' -> {
                        if (stelle + 4 > text.length) fehler()
                        val hex = text.substring(stelle, stelle + 4)
                        stelle += 4
                        val code = hex.toIntOrNull(16) ?: fehler()
                        bau.append(code.toChar())
                    }
                    else -> fehler()
                }
            }
        }

        private fun zahlLesen(): Any {
            val anfang = stelle
            if (schaut('-')) stelle += 1
            // The scan is greedy over digits and +-.eE, so "1-2" is taken whole and then fails
            // both parses below.
            while (stelle < text.length && (text[stelle].isDigit() || "+-.eE".contains(text[stelle]))) stelle += 1
            val rohtext = text.substring(anfang, stelle)
            if (rohtext.isEmpty()) fehler()
            // Integers come back as Long, never Int: "42" yields 42L. "99999999999999999999"
            // overflows Long and falls through to Double.
            rohtext.toLongOrNull()?.let { return it }
            val zahl = rohtext.toDoubleOrNull() ?: fehler()
            // Overflowing exponents such as "1e400" parse to Infinity and are rejected here.
            // "Infinity" itself never scans, because 'I' is not accepted.
            if (!zahl.isFinite()) fehler()
            return zahl
        }

        /**
         * Only the four JSON whitespace characters are skipped.
         */
        private fun leerraumWeg() {
            while (stelle < text.length && (text[stelle] == ' ' || text[stelle] == '\t' || text[stelle] == '\n' || text[stelle] == '\r')) {
                stelle += 1
            }
        }

        /**
         * Returns false at end of text, so callers need no separate bounds check.
         */
        private fun schaut(zeichen: Char) = stelle < text.length && text[stelle] == zeichen

        private fun erwarte(zeichen: Char) {
            if (!schaut(zeichen)) fehler()
            stelle += 1
        }

        private fun wortLesen(wort: String) {
            if (!text.startsWith(wort, stelle)) fehler()
            stelle += wort.length
        }

        /**
         * The Nothing return type lets the call stand in expressions such as `?: fehler()`. The
         * message names the cursor position.
         */
        private fun fehler(): Nothing = throw IllegalArgumentException("kein JSON an Stelle $stelle")
    }
}
