package tech.callabex.kata.konfig.env

import tech.callabex.kata.konfig.KataKonfLens

/** The object that is declared to access the [EnvVarSource]. */
public object EnvVarLens: KataKonfLens.Delegate<EnvVarSource> {

  /**
   * Created once with the object, so every access shares this lens.
   */
  override val lens: KataKonfLens<EnvVarSource> = KataKonfLens("EnvVar")

}
