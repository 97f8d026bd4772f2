/*
 * Supplies the read-only delegate for a configuration property declared with Kotlin's by syntax.
 * Each call builds a new KonfigPropertyLogic from the same lens, map, key and parser. It then
 * returns either that logic itself or the delegate that KonfigPropertyCached provides around it.
 */
package tech.callabex.kata.konfig.sysprops

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

import tech.callabex.kata.hamt.KataMap
import tech.callabex.kata.konfig.KonfigRoot
import tech.callabex.kata.konfig.annotations.EvaluateAlways
import tech.callabex.kata.konfig.KonfigLens

class KonfigPropertyProvider<OBJECT : Any>(
    private val lens: KonfigLens<Map<String, String>>,
    private val thisKonfigProperty: KataMap<String, KonfigRoot>,
    private val key: String,
    private val parser: KonfigParser<OBJECT>,
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, OBJECT>> {

    // Properties annotated with @EvaluateAlways are re-evaluated on every read; all others are cached
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, OBJECT> =
        KonfigPropertyLogic(lens, thisKonfigProperty, key, parser).let { konfigPropertyLogic ->
            if (property.annotations.any { it is EvaluateAlways }) konfigPropertyLogic
            else KonfigPropertyCached(konfigPropertyLogic).provideDelegate(thisRef, property)
        }
}
