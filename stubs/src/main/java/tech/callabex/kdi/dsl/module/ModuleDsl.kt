// Stand-in for the Kdi dependency-injection library (not Kdi itself). This file: the builder
// that registers a module's creators.
package tech.callabex.kdi.dsl.module

import tech.callabex.kdi.data_structure.Descriptor
import tech.callabex.kdi.data_structure.Kdi
import tech.callabex.kdi.dsl.ScopeDsl

class ModuleDsl {
    val creators = mutableMapOf<Descriptor, suspend ScopeDsl.() -> Any>()

    fun addCreator(descriptor: Descriptor, provider: suspend ScopeDsl.() -> Any) {
        creators[descriptor] = provider
    }

    /** Registers [value] itself; several of one type need distinct tags. */
    inline fun <reified T : Any> instance(value: T, tag: String = Kdi.defaultTag) =
        addCreator(Descriptor(T::class.qualifiedName!!, tag)) { value }
}
