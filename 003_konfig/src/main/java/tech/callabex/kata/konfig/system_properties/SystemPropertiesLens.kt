package tech.callabex.kata.konfig.system_properties

import tech.callabex.kata.konfig.KataKonfLens

/** The object that is declared to access the [SystemPropertiesSource]. */
public object SystemPropertiesLens: KataKonfLens.Delegate<SystemPropertiesSource> {

  override val lens: KataKonfLens<SystemPropertiesSource> = KataKonfLens("SystemProperties")

}
