package ch.talviro.feldmodul

import kotlin.jvm.internal.Lambda

/** Bildet eine Listenstelle auf den Inhaltstyp ihres Eintrags ab. */
class TeilnehmerInhaltsTypAbbildung(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * The index must lie within items, otherwise the list access throws.
     */
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
