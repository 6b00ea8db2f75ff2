package ch.talviro.feldmodul

import kotlin.jvm.internal.Lambda

/** Vorgabe für den Inhaltstyp eines Listeneintrags: immer `null`. */
object TeilnehmerKeinInhaltstyp : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    /**
     * Every entry gets the same null type, whatever the input.
     */
    override fun invoke(it: Any?): Nothing? = null
}
