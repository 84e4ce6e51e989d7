/*
 * Resolves a string to users: it selects every XdGoogleUserDetails whose field named by
 * GoogleUserIdentifierFieldExecutorBundleProperty equals the value, then maps the matches through
 * GoogleUserIdentifierFieldExecutorBundleMapping.
 */
package jetbrains.jetpass.auth.module.google.dnq.query

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

internal object GoogleUserIdentifierFieldExecutorBundle : (String) -> XdQuery<XdUser> {
    override fun invoke(it: String) : XdQuery<XdUser> {
        // mapDistinct returns a user once even when several details records map to it.
        return XdGoogleUserDetails.all().query(
                GoogleUserIdentifierFieldExecutorBundleProperty.getDBName(XdGoogleUserDetails::class) eq it
            ).mapDistinct(GoogleUserIdentifierFieldExecutorBundleMapping)
    }
}
