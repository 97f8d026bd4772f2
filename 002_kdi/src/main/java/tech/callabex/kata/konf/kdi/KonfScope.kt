package tech.callabex.kata.konf.kdi

import tech.callabex.kata.konfig.LensRootPair
import tech.callabex.kdi.data_structure.Kdi
import tech.callabex.kdi.spec.BaseSpec

/**
 * Provides a scope delegate that will scan for and create a [KataKonf] with all registered [LensRootPair].
 */
object KonfScope : BaseSpec.Delegate {
    const val scopeId = "konf"
    override val scopeSpec = Kdi.scopeSpec(scopeId).bootstrapper {
        // Every LensRootPair available when this scope bootstraps is gathered here and passed on
        // as one set.
        val pairs = getAll<LensRootPair>()
        KonfKdiBootstrapper(pairs)
    }.build()
}
