// Stand-in for the Kdi dependency-injection library (not Kdi itself). This file: the scope a
// creator runs in, and the module builders.
package tech.callabex.kdi.dsl

import tech.callabex.kdi.data_structure.Kdi
import tech.callabex.kdi.data_structure.KdiModule
import tech.callabex.kdi.dsl.module.ModuleDsl

class ScopeDsl(val level: Int, val kdi: Kdi)

fun module(block: ModuleDsl.() -> Unit): KdiModule = KdiModule(ModuleDsl().apply(block).creators)

class ModulesDsl {
    val modules = mutableListOf<KdiModule>()

    operator fun KdiModule.unaryPlus() {
        modules += this
    }
}

fun modules(block: ModulesDsl.() -> Unit): List<KdiModule> = ModulesDsl().apply(block).modules
