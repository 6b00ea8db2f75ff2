/*
 * A key function that returns null for every element, whatever its value.
 */
package ch.talviro.feldmodul

object FeldFotosAnsichtNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
