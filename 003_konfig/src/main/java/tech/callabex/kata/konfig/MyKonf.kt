package tech.callabex.kata.konfig

import tech.callabex.kata.konfig.args.ProgramArgsLens
import tech.callabex.kata.konfig.args.arg

/**
 * Konfiguration read from the program arguments held in a [KataKonf].
 * Each property is parsed from the argument at its index.
 */
class MyKonf(konf: KataKonf) {
    /**
     * Reads argument 0 as an Int.
     */
    val a: Int by konf.arg(0)

    /**
     * Reads argument 1; the lambda uppercases it.
     */
    val b: String by konf.arg(1) { it.uppercase() }
}

/**
 * Reads MyKonf from the program arguments, for example `7 hello`, and prints its two values.
 */
fun main(args: Array<String>) {
    val konf = KataKonfDsl { ProgramArgsLens.source(args) }
    val myKonf = MyKonf(konf)
    println("a=${myKonf.a}")
    println("b=${myKonf.b}")
}
