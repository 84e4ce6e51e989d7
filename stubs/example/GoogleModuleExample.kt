// Example host: stands in for the identity server that loads the module, and runs each job once on its arguments.
package example

import google.standin.GoogleStandIn
import jetbrains.exodus.entitystore.EntityStore
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedSignIn
import jetbrains.jetpass.auth.module.google.dnq.dao.GoogleEventMappingConfig
import jetbrains.jetpass.auth.module.google.dnq.dao.GoogleUserDetailsSerializer
import jetbrains.jetpass.auth.module.google.dnq.plugin.GoogleAuthModuleProvider
import jetbrains.jetpass.auth.module.google.dnq.plugin.GooglePlugin
import jetbrains.jetpass.auth.module.google.dnq.query.GoogleUserDetailsFieldExecutorBundleQueryPropertyEquals2
import jetbrains.jetpass.auth.module.google.dnq.query.UserGoogleNameQueryFieldValuePatternLoginPatternBuilder
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.query.value.SuggestBuilder
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.module.WebTargetCache
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder
import jetbrains.jetpass.userManagement.persistence.text.processor.TextExtractorBuilder
import org.glassfish.jersey.client.ClientProperties
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.net.URI
import java.util.function.Supplier

/** The host's part: the store, the Spring context with the module, and Google's stand-in with one OAuth2 client. */
class ExampleHost : AutoCloseable {
    val google = GoogleStandIn(CLIENT_ID, CLIENT_SECRET)
    val context = AnnotationConfigApplicationContext().apply {
        EntityStore.start()
        registerBean("daoContainer", JetPassDAOContainer::class.java, Supplier { JetPassDAOContainer() })
        scan("jetbrains.jetpass.auth.module.google")
        refresh()
        System.setProperty(WebTargetCache.REDIRECT, google.url)
    }
    val container: JetPassDAOContainer = context.getBean(JetPassDAOContainer::class.java)
    val provider: GoogleAuthModuleProvider = context.getBean(GoogleAuthModuleProvider::class.java)
    val serializer: GoogleUserDetailsSerializer = context.getBean(GoogleUserDetailsSerializer::class.java)
    val signIn = FederatedSignIn(container, AuthUrl(URI.create("http://localhost:8080/hub")))

    fun createModule(item: GoogleAuthModule) = legacyTransactional { provider.createEntity(item).also { provider.updateEntity(it, item) } }

    /** The browser: the host's 303 to the consent page, and where Google sends it back. */
    fun consent(module: XdGoogleAuthModule): Pair<URI, URI> {
        val location = signIn.start(module).location
        val client = legacyTransactional { module.webTargetCache.getOrCreateClient(module) }
        return location to client.target(location).request().property(ClientProperties.FOLLOW_REDIRECTS, false).get().location
    }

    override fun close() {
        google.close()
        context.close()
    }

    companion object {
        const val CLIENT_ID = "example-client"
        const val CLIENT_SECRET = "example-secret"
    }
}

fun moduleItem(clientId: String?, clientSecret: String?, restrictDomain: String?, name: String? = "Google") = object : GoogleAuthModule {
    override fun getId(): String? = null
    override fun getName() = name
    override fun getClientId() = clientId
    override fun getClientSecret() = clientSecret
    override fun getNewUserRestrictDomain() = restrictDomain
}

/** Arguments: the Google account's e-mail and name, and the module's restrict domain (may be empty). */
fun main(args: Array<String>) = ExampleHost().use { host ->
    val (email, name) = args
    val module = host.createModule(moduleItem(ExampleHost.CLIENT_ID, ExampleHost.CLIENT_SECRET, args.getOrElse(2) { "" }))
    legacyTransactional {
        val api = host.provider.wrapEntity(module)
        println("J1 module: name=${api.name} type=${module.type} clientId=${api.clientId} restrictDomain=${api.newUserRestrictDomain} activeID=${XdGoogleAuthModule.activeID}")
        val authUrl = AuthUrl(URI.create("http://localhost:8080/hub"))
        println("J1 icon=${module.getIconUri(authUrl)} return=${module.getRedirectUri(authUrl)}")
        module.usesOldReturnUri = true
        println("J1 old return=${module.getRedirectUri(authUrl)}")
        module.usesOldReturnUri = false
    }

    host.google.signedIn = host.google.add(GoogleStandIn.Account(
        email.hashCode().toUInt().toString(), name, email, "https://lh3.googleusercontent.com/a/photo.jpg", googlePlus = true))
    val (location, back) = host.consent(module)
    println("J2 303 Location: $location")
    val details = host.signIn.authenticate(module, back) as GoogleUserDetails
    println("J2 details: identifier=${details.identifier} fullName=${details.fullName} email=${details.email?.email} verified=${details.email?.isVerified} avatar=${details.avatar}")

    println("J3 new user allowed=${legacyTransactional { host.provider.isCreateNewUserAllowed(module, details) }} login=${host.provider.getNewUserLogin(details)}")
    val user = host.signIn.login(module, details) ?: return@use println("J3 refused: no user")
    println("J3 user: login=${legacyTransactional { user.login }} visibleName=${legacyTransactional { user.visibleName }}")
    val again = host.signIn.login(module, host.signIn.authenticate(module, host.consent(module).second)!!)
    val stored = host.serializer.resolveUserDetails(details) as GoogleUserDetails
    println("J4 second sign-in: same user=${again == user}; stored identifier=${stored.identifier} fullName=${stored.fullName} avatar=${stored.avatar}")

    legacyTransactional {
        fun users(found: List<*>) = found.map { (it as jetbrains.jetpass.userManagement.persistence.dnq.XdUser).login }
        println("J5 by identifier: ${users(GooglePlugin.userByIdentifier(details.identifier).toList())}, by full name: ${users(GooglePlugin.userByFullName(name).toList())}, by unknown: ${users(GooglePlugin.userByIdentifier("unknown").toList())}")
        println("J5 details with fullName=$name: ${GoogleUserDetailsFieldExecutorBundleQueryPropertyEquals2(XdGoogleUserDetails::fullName)(name).toList().map { it.identifier }}")
        val suggest = SuggestBuilder<XdGoogleUserDetails>().apply(UserGoogleNameQueryFieldValuePatternLoginPatternBuilder)
        host.container.jetPassUserDAO.security.readAll = true
        val all = suggest.suggest(XdGoogleUserDetails.all()).toList().size
        host.container.jetPassUserDAO.security.readAll = false
        println("J6 suggestions: reader of all users=$all, other reader=${suggest.suggest(XdGoogleUserDetails.all()).toList().size}")
        val xd = XdGoogleUserDetails.all().toList().first()
        println("J7 indexed text: ${TextExtractorBuilder<XdGoogleUserDetails>().apply(GooglePlugin.textExtractorConfigurer).text(xd)}")
        println("J8 duplicate finders: ${GooglePlugin.findUserDuplicatesAlgorithms(module).map { "${it.javaClass.simpleName}(${it.module.name})" }.toList()}")
        val config = GoogleEventMappingConfig()
        val moduleMapping = TypeDescriptorBuilder<XdGoogleAuthModule, GoogleAuthModule>().apply(config.googleAuthModuleEventMapping).mappings
        val detailsMapping = TypeDescriptorBuilder<XdGoogleUserDetails, GoogleUserDetails>().apply(config.googleUserDetailsEventMapping).mappings
        println("J9 module events: ${moduleMapping.map { "${it.first.name}->${it.second?.name}" }}")
        println("J9 details events: ${detailsMapping.map { "${it.first.name}->${it.second?.name}" }}")
    }
}
