/*
 * Wraps a stored Google user details entity as a GoogleUserDetails API object on top of the shared
 * base user details. Each getter opens its own transaction and reads the entity when called, so it
 * returns the current stored value rather than a snapshot.
 */
package jetbrains.jetpass.auth.module.google.dnq.dao

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassBaseUserDetails
import jetbrains.jetpass.dnq.legacyTransactional

class JetPassGoogleUserDetails(
        xdDetails: XdGoogleUserDetails,
        daoContainer: JetPassDAOContainer
) : JetPassBaseUserDetails<XdGoogleUserDetails>(
        xdDetails, daoContainer
), GoogleUserDetails {
    override fun getIdentifier(): String = legacyTransactional { xd.identifier }
    override fun getFullName(): String? = legacyTransactional { xd.fullName }
    /**
     * Builds the URL from the stored avatar by calling getAvatarURL with null for both arguments,
     * and returns null when no avatar is stored.
     */
    override fun getAvatar(): String? = legacyTransactional { xd.urlAvatar?.getAvatarURL(null, null) }
}
