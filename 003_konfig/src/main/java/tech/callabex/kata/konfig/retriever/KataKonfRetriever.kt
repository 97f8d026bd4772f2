package tech.callabex.kata.konfig.retriever

/**
 * A component that retrieves values by name.
 */
public interface KataKonfRetriever {

  /**
   * The main method of [KataKonfRetriever].
   * Looks up the value for the given [name].
   * @return the retrieved [String], or null
   */
  public fun retrieve(name: String): String?

  /**
   * Looks up a list of values for the given [name].
   * @return the [List] of [String], or null
   */
  public fun list(name: String): List<String>?

}
