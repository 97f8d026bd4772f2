/*
 * Turns a set of LensRootPair values into one KataKonfDsl and returns it as the only instance in a
 * single KDI module.
 */
package tech.callabex.kata.konf.kdi

import tech.callabex.kata.konfig.KataKonfDsl
import tech.callabex.kata.konfig.LensRootPair
import tech.callabex.kdi.data_structure.KdiModule
import tech.callabex.kdi.data_structure.KdiModulesFactory
import tech.callabex.kdi.dsl.module
import tech.callabex.kdi.dsl.modules

class KonfKdiBootstrapper(private val pairs: Set<LensRootPair>) : KdiModulesFactory {

    override suspend fun create(): List<KdiModule> {
        // Each call to create builds a new configuration from the same pairs.
        val konf = KataKonfDsl {
            pairs.forEach { +it }
        }

        return modules {
            +module {
                instance(konf)
            }
        }
    }
}
