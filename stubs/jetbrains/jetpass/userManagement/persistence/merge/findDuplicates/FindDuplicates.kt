// Stand-in for the host's duplicate-user finders: each names the module whose users it compares.
package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

interface FindDuplicateAuthSettingAlgorithm {
    val module: XdAuthModule
}

class FindDuplicateAuthSettingEmailAlgorithm(override val module: XdAuthModule) : FindDuplicateAuthSettingAlgorithm

class FindDuplicateAuthSettingEmailUsernameAlgorithm(override val module: XdAuthModule) : FindDuplicateAuthSettingAlgorithm
