/*
 * Gates a Google user details query on the caller's rights: if the user DAO's security reports
 * canReadAll, the query passes through unchanged; otherwise an empty query of the same entity type
 * comes back.
 */
package jetbrains.jetpass.auth.module.google.dnq.query

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.dao.dnq.query.value.daoContainer
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.util.entityType

object UserGoogleNameQueryFieldValuePatternLoginPatternQuery : (XdQuery<out XdGoogleUserDetails>) -> XdQuery<XdGoogleUserDetails> {
    override fun invoke(query: XdQuery<out XdGoogleUserDetails>) : XdQuery<XdGoogleUserDetails> {
        return if (daoContainer.jetPassUserDAO.security.canReadAll()) query else XdGoogleUserDetails::class.java.entityType.emptyQuery()
    }
}
