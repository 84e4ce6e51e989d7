/*
 * Builds a reusable equality filter: given a property of XdGoogleUserDetails, invoking it with a
 * value returns every entity of that type whose stored column for that property equals the value.
 */
package jetbrains.jetpass.auth.module.google.dnq.query

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import kotlin.reflect.KProperty1

class GoogleUserDetailsFieldExecutorBundleQueryPropertyEquals(private val property: KProperty1<XdGoogleUserDetails, *>) : (Comparable<*>) -> XdQuery<XdGoogleUserDetails> {
    override fun invoke(it: Comparable<*>) : XdQuery<XdGoogleUserDetails> {
        return XdGoogleUserDetails::class.java.entityType.all().query(
                property.getDBName(XdGoogleUserDetails::class) eq it
            )
    }
}
