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
import jetbrains.jetpass.auth.module.google.dnq.query.GoogleUserDetailsFieldExecutorBundleQueryPropertyEquals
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
import org.springframework.beans.factory.getBean
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import java.net.URI
import java.util.function.Supplier

const val CLIENT_ID = "example-client"
const val CLIENT_SECRET = "example-secret"

/** The host's part: an empty store, the Spring context with the module, and Google's stand-in for one client. */
class ExampleHost : AutoCloseable {
    val google = GoogleStandIn(CLIENT_ID, CLIENT_SECRET)
    private val context = AnnotationConfigApplicationContext().apply {
        EntityStore.start()
        registerBean("daoContainer", JetPassDAOContainer::class.java, Supplier { JetPassDAOContainer() })
        scan("jetbrains.jetpass.auth.module.google")
        refresh()
        System.setProperty(WebTargetCache.REDIRECT, google.url)
    }
    val container = context.getBean<JetPassDAOContainer>()
    val provider = context.getBean<GoogleAuthModuleProvider>()
    val serializer = context.getBean<GoogleUserDetailsSerializer>()
    /**
     * The base URL is fixed here, where a deployed host uses its own. The test's old return URI
     * depends on localhost:8080/hub.
     */
    val authUrl = AuthUrl(URI.create("http://localhost:8080/hub"))
    val signIn = FederatedSignIn(container, authUrl)

    fun createModule(item: GoogleAuthModule) = legacyTransactional { provider.createEntity(item).also { provider.updateEntity(it, item) } }

    /** The browser: the host's 303 to the consent page, and where Google sends it back. */
    fun consent(module: XdGoogleAuthModule): Pair<URI, URI> {
        val location = signIn.start(module).location
        val client = legacyTransactional { module.webTargetCache.getOrCreateClient(module) }
        // Redirects are not followed, so the 302's Location, carrying the code and state, is read
        // as the browser's return.
        return location to client.target(location).request().property(ClientProperties.FOLLOW_REDIRECTS, false).get().location
    }

    override fun close() {
        google.close()
        context.close()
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
    val module = host.createModule(moduleItem(CLIENT_ID, CLIENT_SECRET, args.getOrElse(2) { "" }))
    legacyTransactional {
        val api = host.provider.wrapEntity(module)
        println("module name=${api.name} type=${module.type} clientId=${api.clientId} restrictDomain=${api.newUserRestrictDomain} activeID=${XdGoogleAuthModule.activeID}")
        println("module icon=${module.getIconUri(host.authUrl)} return=${module.getRedirectUri(host.authUrl)}")
    }
    // Google assigns its own account ids. Here the id is the e-mail's String hash as an unsigned
    // decimal, so one e-mail always gets one id.
    host.google.signedIn = host.google.add(GoogleStandIn.Account(email.hashCode().toUInt().toString(), name, email, "https://lh3.googleusercontent.com/a/photo.jpg", true))
    val (location, back) = host.consent(module)
    val details = host.signIn.authenticate(module, back) as GoogleUserDetails
    println("sign-in 303 Location: $location")
    println("sign-in identifier=${details.identifier} fullName=${details.fullName} email=${details.email.email} verified=${details.email.isVerified} avatar=${details.avatar}")
    println("new user allowed=${legacyTransactional { host.provider.isCreateNewUserAllowed(module, details) }} login=${host.provider.getNewUserLogin(details)}")
    val user = host.signIn.login(module, details) ?: return@use println("new user refused: no user")
    val again = host.signIn.login(module, host.signIn.authenticate(module, host.consent(module).second)!!)
    val stored = host.serializer.resolveUserDetails(details) as GoogleUserDetails
    legacyTransactional {
        println("new user login=${user.login} visibleName=${user.visibleName}")
        println("details: second sign-in same user=${again == user}; stored identifier=${stored.identifier} fullName=${stored.fullName} avatar=${stored.avatar}")
        val users = listOf(GooglePlugin.userByIdentifier(details.identifier), GooglePlugin.userByFullName(name), GooglePlugin.userByIdentifier("x"))
        println("users by identifier, full name, 'x': ${users.map { found -> found.toList().map { it.login } }}")
        println("details by full name: ${GoogleUserDetailsFieldExecutorBundleQueryPropertyEquals(XdGoogleUserDetails::fullName)(name).toList().map { it.identifier }}")
        val suggest = SuggestBuilder<XdGoogleUserDetails>().apply(UserGoogleNameQueryFieldValuePatternLoginPatternBuilder)
        val sizes = listOf(true, false).map { host.container.jetPassUserDAO.security.readAll = it; suggest.suggest(XdGoogleUserDetails.all()).toList().size }
        println("suggestions for a reader of all users, then another: $sizes")
        println("text: " + TextExtractorBuilder<XdGoogleUserDetails>().apply(GooglePlugin.textExtractor).text(XdGoogleUserDetails.all().toList()[0]))
        println("duplicate finders: " + GooglePlugin.findUserDuplicates(module).map { "${it.javaClass.simpleName}(${it.module.name})" }.toList())
        val config = GoogleEventMappingConfig()
        val mappings = TypeDescriptorBuilder<XdGoogleAuthModule, GoogleAuthModule>().apply(config.googleAuthModuleEventMapping).mappings +
            TypeDescriptorBuilder<XdGoogleUserDetails, GoogleUserDetails>().apply(config.googleUserDetailsEventMapping).mappings
        println("event mapping of the module, then details: " + mappings.map { "${it.first.name}->${it.second?.name}" })
    }
}
