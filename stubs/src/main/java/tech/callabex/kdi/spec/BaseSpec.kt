// Stand-in for the Kdi dependency-injection library (not Kdi itself). This file: a scope spec,
// whose bootstrapper reads the outer scope and hands back the modules of the new one.
package tech.callabex.kdi.spec

import tech.callabex.kdi.data_structure.Kdi
import tech.callabex.kdi.data_structure.KdiModulesFactory
import tech.callabex.kdi.data_structure.Scope

class BaseSpec(val id: String, val bootstrapper: suspend BootstrapDsl.() -> KdiModulesFactory) {

    interface Delegate {
        val scopeSpec: BaseSpec
    }
}

class ScopeSpecBuilder(private val id: String) {
    private var bootstrapper: (suspend BootstrapDsl.() -> KdiModulesFactory)? = null

    fun bootstrapper(block: suspend BootstrapDsl.() -> KdiModulesFactory) = apply { bootstrapper = block }

    fun build() = BaseSpec(id, bootstrapper ?: error("scope spec $id needs a bootstrapper"))
}

class BootstrapDsl(val scope: Scope, val kdi: Kdi) {

    /** Every component of type T in the outer scope, whatever its tag; that scope is still the innermost. */
    suspend inline fun <reified T : Any> getAll(): Set<T> =
        scope.creatorMap.keys.filter { it.fqcn == T::class.qualifiedName }
            .map { kdi.resolve(it) as T }
            .toSet()
}
