/*
 * Registers a component of type C that is built lazily from a KataKonf instance. On its first
 * request, the provider resolves KataKonf. When the descriptor names Kdi, it uses the kdi
 * reference. Otherwise it takes the creator registered at the current scope level. It then passes
 * that KataKonf to creator and caches the result. A mutex serialises the first build so concurrent
 * callers get one instance.
 */
package tech.callabex.kata.konf.kdi

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tech.callabex.kata.konfig.KataKonf
import tech.callabex.kdi.KdiException
import tech.callabex.kdi.data_structure.Descriptor
import tech.callabex.kdi.data_structure.Kdi
import tech.callabex.kdi.dsl.ScopeDsl
import tech.callabex.kdi.dsl.module.ModuleDsl

inline fun <reified C : Any> ModuleDsl.konf(noinline creator: KataKonf.() -> C) {
    val tag = Kdi.defaultTag
    val mutex = Mutex()
    // Shared by every call of the provider; stays null if creation throws, so the next call
    // retries.
    var component: C? = null
    val provider: suspend ScopeDsl.() -> C = {
        // Ensures thread safe instantiation
        mutex.withLock {
            component ?: run {
                val descriptor = Descriptor(
                    KataKonf::class.qualifiedName ?: error("Cannot create a component without a qualified name"),
                    tag
                )

                // check if descriptor is Kdi
                val konf: KataKonf = if (descriptor.fqcn == Kdi.fqcn) {
                    // get reference to underlying kdi
                    kdi.logger.trace { "Accessing reference to Kdi" }
                    this.kdi as KataKonf
                } else {
                    kdi.logger.trace { "Attempting retrieval of component with descriptor: $descriptor" }
                    // Only the current level's creator map is consulted; no entry means
                    // KdiException.
                    val providerWithMeta = kdi.scopes[level].creatorMap[descriptor]
                    providerWithMeta?.let {
                        kdi.logger.trace { "Retrieved component with descriptor: $descriptor" }
                        val (provider, level) = it
                        // Runs the stored provider at its registered level, which shadows the
                        // outer level.
                        val scope: ScopeDsl = ScopeDsl(level, kdi)
                        scope.provider() as KataKonf
                    } ?: run {
                        kdi.logger.trace { "Unable to retrieve component with descriptor: $descriptor" }
                        val msg = "Unable to retrieve component for descriptor: $descriptor"
                        kdi.logger.error { msg }
                        throw KdiException(msg)
                    }
                }

                creator(konf)
                    .also { component = it }
            }
        }
    }

    val fqcn = C::class.qualifiedName ?: error("Cannot create a component without a qualified name")
    // Registered under C's name with the default tag, while the lookup uses KataKonf's name.
    addCreator(Descriptor(fqcn, tag), provider)
}
