package tech.callabex.kata.konfig.system_properties

import tech.callabex.kata.konfig.retriever.KataKonfRetriever

/**
 * A [KataKonfRetriever] that retrieves values from the system properties of the device.
 *
 * System Properties are typically separated with dots (.).
 * Eg "this.is.a.property"
 */
@JvmInline
public value class SystemPropertiesSource(public val source: Map<String, String>):
  KataKonfRetriever {

  /**
   * toMap() copies the properties, so ones set after initialisation are not seen here.
   */
  public companion object {

    /** A cached [SystemPropertiesSource] over a copy of [System.getProperties] */
    @Suppress("UNCHECKED_CAST")
    public val system: SystemPropertiesSource =
      SystemPropertiesSource((System.getProperties() as Map<String, String>).toMap())
  }

  /** Returns the value of the [source] [Map] for the given [key], or null. */
  public operator fun get(key: String): String? = source[key]

  /** Indicates if the [source] [Map] has an entry for the given [key]. */
  public fun contains(key: String): Boolean = source.containsKey(key)

  /**
   * A missing property gives null, so a list retriever moves on.
   */
  override fun retrieve(name: String): String? = this[name]

  /**
   * Always null here, because a property holds a single string and not a list.
   */
  override fun list(name: String): List<String>? = null

}
