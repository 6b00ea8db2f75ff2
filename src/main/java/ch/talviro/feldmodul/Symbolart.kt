/*
 * Twenty constants, one per glyph; as an enum, each also carries its name string and an ordinal
 * fixed by its position.
 */
package ch.talviro.feldmodul

/**
 * Die Glyphen, die [Feldsymbol] zeichnen kann.
 */
enum class Symbolart {
    mikrofon,
    pause,
    weiter,
    foto,
    haken,
    scanner,
    bibliothek,
    winkel,
    zurueck,
    plus,
    personen,
    buero,
    abmelden,
    kreis,
    personPlus,
    neuAnmelden,
    pfeil,
    rueckgaengig,
    ablage,
    dokument,
}
