/*
 * Singleton delegate exposing one KataKonfLens over KataKonfRetriever, built with the name
 * "retrievers".
 */
package tech.callabex.kata.konfig.retriever

import tech.callabex.kata.konfig.KataKonfLens

public object KataKonfRetrieversLens: KataKonfLens.Delegate<KataKonfRetriever> {

  override val lens: KataKonfLens<KataKonfRetriever> = KataKonfLens("retrievers")

}
