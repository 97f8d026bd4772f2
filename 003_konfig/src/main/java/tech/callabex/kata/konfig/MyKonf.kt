package tech.callabex.kata.konfig

import tech.callabex.kata.konfig.args.argParser

/**
 * Konfiguration read from the program arguments held in a [Konf].
 * Each property is parsed from the argument at its index.
 */
class MyKonf(konf: Konf) {
    /**
     * Reads argument 0 as an Int.
     */
    val a: Int by konf.argParser(0)

    /**
     * Reads argument 1; the lambda uppercases it.
     */
    val b: String by konf.argParser(1) { it.uppercase() }
}
