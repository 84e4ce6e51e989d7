/*
 * Property references that pair each searchable Google details field, identifier or full name,
 * with the user link through which a match leads to its user.
 */
package jetbrains.jetpass.auth.module.google.dnq.query

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails

internal val GoogleUserIdentifierFieldExecutorBundleProperty = XdGoogleUserDetails::identifier
internal val GoogleUserIdentifierFieldExecutorBundleMapping = XdGoogleUserDetails::user
internal val GoogleUserFullNameFieldExecutorBundleProperty = XdGoogleUserDetails::fullName
internal val GoogleUserFullNameFieldExecutorBundleMapping = XdGoogleUserDetails::user
