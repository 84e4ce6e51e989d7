/*
 * Gives the host four function values: one configures text extraction for stored Google details,
 * one yields duplicate-finding algorithms for a Google module, and two turn a string into a query
 * of users. Each property just holds the same-named declaration as a function value, so calling it
 * runs that code unchanged.
 */
package jetbrains.jetpass.auth.module.google.dnq.plugin

import jetbrains.jetpass.auth.module.google.dnq.findUserDuplicates.GoogleFindUserDuplicatesAlgorithms
import jetbrains.jetpass.auth.module.google.dnq.query.GoogleUserIdentifierFieldExecutorBundle
import jetbrains.jetpass.auth.module.google.dnq.query.GoogleUserFullNameFieldExecutorBundle
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindDuplicateAuthSettingAlgorithm
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractorBuilder
import kotlinx.dnq.query.XdQuery

/** Hands the module's internal hooks to the host. */
object GooglePlugin {
    val textExtractor: (TextExtractorBuilder<XdGoogleUserDetails>) -> Unit = GoogleUserTextExtractorConfigurer
    val findUserDuplicates: (XdGoogleAuthModule) -> Sequence<FindDuplicateAuthSettingAlgorithm> = GoogleFindUserDuplicatesAlgorithms
    /**
     * In the example run, lookups by the signed-in user's identifier and by full name each find
     * that user, and an unknown identifier gives an empty query.
     */
    val userByIdentifier: (String) -> XdQuery<XdUser> = GoogleUserIdentifierFieldExecutorBundle
    val userByFullName: (String) -> XdQuery<XdUser> = GoogleUserFullNameFieldExecutorBundle
}
