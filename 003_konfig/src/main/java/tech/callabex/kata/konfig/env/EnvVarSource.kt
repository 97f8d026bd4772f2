package tech.callabex.kata.konfig.env

import tech.callabex.kata.konfig.retriever.KataKonfRetriever

/**
 * A [KataKonfRetriever] that retrieves values from the environment variables of the device.
 *
 * Environment Variables are typically upper-case.
 */
@JvmInline
public value class EnvVarSource(public val source: Map<String, String>):
  KataKonfRetriever {

  /**
   * Read once when the companion is first initialised, so this instance is shared.
   */
  public companion object {

    /** A cached [EnvVarSource] over [System.getenv] */
    public val system: EnvVarSource = EnvVarSource(System.getenv())
  }

  /** Returns the value of the [source] [Map] for the given [key], or null. */
  public operator fun get(key: String): String? = source[key]

  /** Indicates if the [source] [Map] has an entry for the given [key]. */
  public fun contains(key: String): Boolean = source.containsKey(key)

  /**
   * A missing key gives null, so a ListKataKonfRetriever falls through to its next retriever.
   */
  override fun retrieve(name: String): String? = this[name]

  /**
   * Always null here, because an environment variable holds a single string and not a list.
   */
  override fun list(name: String): List<String>? = null

}
