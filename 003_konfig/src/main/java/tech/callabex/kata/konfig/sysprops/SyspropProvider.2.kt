package tech.callabex.kata.konfig.sysprops

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

import tech.callabex.kata.hamt.KataMap

/**
 * Delegate provider that looks up the system property named after the delegated property.
 */
class SyspropProvider<OBJECT : Any>(
    private val receiver: KataMap,
    private val factory: KonfigParser<OBJECT>,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, OBJECT>> {

    /**
     * Uses the Kotlin property name as the system property key, so renaming the property changes
     * which system property is read.
     */
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, OBJECT> =
        KonfigPropertyProvider(SystemProperties.lens, receiver, property.name, factory)
            .provideDelegate(thisRef, property)
}
