/*
 * Error holding context strings and an optional cause, built only within the module or from
 * published inline code.
 */
package tech.callabex.kata.result

import tech.callabex.kata.list.KataList

data class Context @PublishedApi internal constructor(val contexts: KataList<String>, val thrown: Throwable? = null) : Err()
