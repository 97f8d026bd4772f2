// Stand-in for the Kdi dependency-injection library (not Kdi itself). This file: a module of
// creators, and the factory a scope's bootstrapper hands back.
package tech.callabex.kdi.data_structure

import tech.callabex.kdi.dsl.ScopeDsl

class KdiModule(val creators: Map<Descriptor, suspend ScopeDsl.() -> Any>)

interface KdiModulesFactory {
    suspend fun create(): List<KdiModule>
}
