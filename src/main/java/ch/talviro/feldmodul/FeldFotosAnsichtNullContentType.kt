/*
 * A content-type function that returns null for every element, whatever its value.
 */
package ch.talviro.feldmodul

object FeldFotosAnsichtNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
