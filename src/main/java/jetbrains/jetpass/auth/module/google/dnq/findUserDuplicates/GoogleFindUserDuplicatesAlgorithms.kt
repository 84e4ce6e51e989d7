/*
 * Supplies the duplicate-user search strategies for a Google auth module as a sequence of two: one
 * built on email and one on email plus username. Both are bound to the module instance passed in.
 */
package jetbrains.jetpass.auth.module.google.dnq.findUserDuplicates

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailAlgorithm
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingEmailUsernameAlgorithm

internal object GoogleFindUserDuplicatesAlgorithms : (XdGoogleAuthModule) -> Sequence<FindDuplicateAuthSettingAlgorithm> {

  override fun invoke(module: XdGoogleAuthModule): Sequence<FindDuplicateAuthSettingAlgorithm> {
    return sequenceOf(
      FindDuplicateAuthSettingEmailAlgorithm(module),
      FindDuplicateAuthSettingEmailUsernameAlgorithm(module)
    )
  }
}
