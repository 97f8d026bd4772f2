// Stand-in for the Kdi dependency-injection library (not Kdi itself): a container of scopes,
// level 0 holding the modules it starts with and one more level for each scope spec, in order.
// Each level sees the creators of the levels before it and runs them in its own scope.
package tech.callabex.kdi.data_structure

import java.util.logging.Level
import java.util.logging.Logger
import tech.callabex.kdi.KdiException
import tech.callabex.kdi.dsl.ScopeDsl
import tech.callabex.kdi.spec.BaseSpec
import tech.callabex.kdi.spec.BootstrapDsl
import tech.callabex.kdi.spec.ScopeSpecBuilder

/** A creator together with the level whose scope it runs in. */
data class ProviderWithMeta(val provider: suspend ScopeDsl.() -> Any, val level: Int)

class Scope(val level: Int, val creatorMap: Map<Descriptor, ProviderWithMeta>)

class KdiLogger(private val logger: Logger) {
    fun trace(message: () -> String) = logger.log(Level.FINEST, message)

    fun error(message: () -> String) = logger.log(Level.SEVERE, message)
}

class Kdi private constructor() {

    val logger = KdiLogger(Logger.getLogger(fqcn))

    private val levels = mutableListOf<Scope>()

    val scopes: List<Scope> get() = levels

    private fun addLevel(inherited: Map<Descriptor, ProviderWithMeta>, modules: List<KdiModule>) {
        val level = levels.size
        val creators = inherited.mapValues { (_, meta) -> meta.copy(level = level) } +
            modules.flatMap { it.creators.entries }.associate { (descriptor, provider) -> descriptor to ProviderWithMeta(provider, level) }
        levels += Scope(level, creators)
    }

    /** Runs the creator registered under [descriptor] in the innermost scope. */
    suspend fun resolve(descriptor: Descriptor): Any {
        val meta = levels.last().creatorMap[descriptor] ?: throw KdiException("No component for descriptor: $descriptor")
        return meta.provider(ScopeDsl(meta.level, this))
    }

    suspend inline fun <reified T : Any> get(tag: String = defaultTag): T =
        resolve(Descriptor(T::class.qualifiedName!!, tag)) as T

    companion object {
        const val defaultTag = "default"

        val fqcn: String = Kdi::class.qualifiedName!!

        fun scopeSpec(id: String) = ScopeSpecBuilder(id)

        /** Builds a container from [modules], then opens one scope for each of [specs]. */
        suspend fun start(modules: List<KdiModule>, vararg specs: BaseSpec.Delegate): Kdi = Kdi().apply {
            addLevel(emptyMap(), modules)
            for (spec in specs) {
                val outer = levels.last()
                val factory = spec.scopeSpec.bootstrapper(BootstrapDsl(outer, this))
                addLevel(outer.creatorMap, factory.create())
            }
        }
    }
}
