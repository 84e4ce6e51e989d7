// Stand-in for the host's duplicate-user finders: each names the module whose users it compares.
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

interface FindDuplicateAuthSettingAlgorithm {
    val module: XdAuthModule
}

/** Users of [module] with the same e-mail. */
class FindDuplicateAuthSettingEmailAlgorithm(override val module: XdAuthModule) : FindDuplicateAuthSettingAlgorithm

/** Users of [module] with the same e-mail and user name. */
class FindDuplicateAuthSettingEmailUsernameAlgorithm(override val module: XdAuthModule) : FindDuplicateAuthSettingAlgorithm
