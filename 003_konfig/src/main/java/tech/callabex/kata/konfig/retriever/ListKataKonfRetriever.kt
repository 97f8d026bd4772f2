package tech.callabex.kata.konfig.retriever

/**
 * [KataKonfRetriever] delegate that tries each [KataKonfRetriever] in [list] until a value is found.
 */
public class ListKataKonfRetriever(public val list: List<KataKonfRetriever>): KataKonfRetriever {

  /**
   * List order sets priority, so the first non-null wins; an empty list gives null.
   */
  override fun retrieve(name: String): String? = list.firstNotNullOfOrNull { retriever ->
    retriever.retrieve(name)
  }

  override fun list(name: String): List<String>? = list.firstNotNullOfOrNull { it.list(name) }

}
