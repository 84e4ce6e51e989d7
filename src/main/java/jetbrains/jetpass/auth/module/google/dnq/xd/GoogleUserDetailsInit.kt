/*
 * Fills an XdGoogleUserDetails from Google profile values when invoked.
 */
package jetbrains.jetpass.auth.module.google.dnq.xd

import jetbrains.jetpass.api.authority.profile.EmailContact

internal class GoogleUserDetailsInit(
    private val module: XdGoogleAuthModule,
    private val email: EmailContact,
    private val identifier: String?,
    private val fullName: String?,
    private val avatar: String?
) : (XdGoogleUserDetails) -> Unit {
    override fun invoke(details: XdGoogleUserDetails) {
        details.init(module, email, true)
        // A null identifier or avatar leaves the existing value untouched, but fullName is always
        // overwritten, even with null.
        identifier?.let { details.identifier = it }
        details.fullName = fullName
        avatar?.let { details.createOrUpdateAvatar(it) }
    }
}
