package tech.callabex.kata.konfig.vault

import com.bettercloud.vault.Vault
import tech.callabex.kata.konfig.KataKonfLens

/**
 * [KataKonfVaultLens] is the lens into the vault.
 */
public object KataKonfVaultLens : KataKonfLens.Delegate<Vault> {
  /**
   * Built once per object, so every user of this delegate shares this lens.
   */
  override val lens: KataKonfLens<Vault> = KataKonfLens<Vault>("Vault")
}
