package jetbrains.jetpass.auth.module.google.dnq.query

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.dao.dnq.query.value.SuggestBuilder

/**
 * Installs UserGoogleNameQueryFieldValuePatternLoginPatternQuery, the read-all check, as the
 * readability filter of a Google user details suggestion builder.
 */
object UserGoogleNameQueryFieldValuePatternLoginPatternBuilder : (SuggestBuilder<XdGoogleUserDetails>) -> Unit {
    override fun invoke(builder: SuggestBuilder<XdGoogleUserDetails>) {
        builder.setFilterIsReadable(UserGoogleNameQueryFieldValuePatternLoginPatternQuery)
    }
}
