/*
 * Configures a text extractor for Google user details so that it takes text only from the
 * identifier property, using a builder supplied by the caller.
 */
package jetbrains.jetpass.auth.module.google.dnq.plugin

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractorBuilder

internal object GoogleUserTextExtractorConfigurer : (TextExtractorBuilder<XdGoogleUserDetails>) -> Unit {

  override fun invoke(builder: TextExtractorBuilder<XdGoogleUserDetails>) {
    builder.prop(XdGoogleUserDetails::identifier)
  }
}
