/*
 * Applies the java-library, maven-publish and signing plugins to a project and registers a
 * mavenCentralPublishing extension. It then turns the values set in that extension into a Maven
 * publication aimed at a Sonatype Central staging repository. The constructor runs once per
 * project: it adds the plugins, creates the extension with lazy defaults for the SCM URLs and
 * developer name, requests sources and javadoc jars, creates the "maven" publication from the java
 * component and adds the repository. Most wiring waits for afterEvaluate, where empty required
 * fields are rejected and the values are copied into the group, archive name, coordinates and POM.
 * Signing keys and repository credentials come from project properties.
 */
import com.isycat.publishing.MavenCentralPublishingExtension
import com.isycat.publishing.MavenLicense
import kotlin.script.experimental.jvm.runCompiledScript
import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.publish.maven.tasks.PublishToMavenRepository
import org.gradle.kotlin.dsl.assign
import org.gradle.kotlin.dsl.configure
import org.gradle.kotlin.dsl.create
import org.gradle.kotlin.dsl.get
import org.gradle.kotlin.dsl.named
import org.gradle.kotlin.dsl.withType
import org.gradle.kotlin.dsl.precompile.v1.PrecompiledProjectScript
import org.gradle.plugins.signing.Sign
import org.gradle.plugins.signing.SigningExtension

/**
 * Precompiled Gradle plugin to simplify maven central package publishing.
 * Configures the [java-library], [maven-publish], and [signing] plugins
 * and sets the settings to make most configuration properties auto-configure.
 */
class Com_isycat_maven_central_publisher_gradle(
    private val target: Project,
    project: Project,
) : PrecompiledProjectScript(target) {
    /**
     * Set once in init by extensions.create; the convention providers and the afterEvaluate block
     * read it only after the build script has filled it.
     */
    val extension: MavenCentralPublishingExtensionImpl

    /** License metadata for a maven package. */
    class MavenLicenseImpl : MavenLicense {
        /**
         * An empty string means unset; the afterEvaluate check reports these fields as
         * license.name and license.url.
         */
        override var name: String = ""
        override var url: String = ""
    }

    /**
     * Instantiated through extensions.create in init. The string fields default to empty, which
     * the required-property check treats as missing, while scmUrl, scmDevUrl and developerName get
     * conventions in init.
     */
    abstract class MavenCentralPublishingExtensionImpl : MavenCentralPublishingExtension {
        override var groupId: String = ""
        override var artifactId: String = ""
        override var name: String = ""
        override var description: String = ""
        override var url: String = ""
        override var developerId: String = ""
        val licenseMetadata = MavenLicenseImpl()

        /** Sets the project's license; the [action] configures the license metadata in place. */
        override fun license(action: Action<in MavenLicense>) {
            // The action mutates the one shared licenseMetadata object, so repeated license blocks
            // overwrite its fields rather than adding licenses.
            action.execute(licenseMetadata)
        }
    }

    /**
     * Runs when the plugin is applied, while the extension still holds only its defaults, so later
     * steps read it through providers or inside afterEvaluate.
     */
    init {
        // Configure fundamental, required plugins.
        plugins {
            id("org.gradle.java-library")
            id("org.gradle.maven-publish")
            id("org.gradle.signing")
        }

        // Set up the extension with a default set of values.
        extension = project.extensions.create(
            "mavenCentralPublishing",
            MavenCentralPublishingExtensionImpl::class.java,
        )
        extension.scmUrl.convention(project.provider { "scm:git:git://${extension.url.removePrefix("https://")}.git" })
        extension.scmDevUrl.convention(project
            .provider { "scm:git:ssh://${extension.url.removePrefix("https://")}.git" })
        // Defaults the developer name to whatever developerId holds when the value is resolved.
        extension.developerName.convention(project.provider { extension.developerId })

        // Publish sources and javadoc jars alongside the main artifact.
        project.configure<JavaPluginExtension> {
            withSourcesJar()
            withJavadocJar()
        }

        // Configure publishing in maven.
        project.configure<PublishingExtension> {
            publications {
                create<MavenPublication>("maven") {
                    // The "java" component exists because java-library was applied above, and the
                    // sources and javadoc jars are published with it.
                    from(project.components["java"])
                }
            }

            // Pull in values from configured extension
            with(project) {
                // Deferred until the build script has run, so the extension holds the user's
                // values.
                afterEvaluate {
                    // Provide a nice error message if you have omitted any maven metadata.
                    val missingProperties = buildList {
                        if (extension.groupId.isEmpty()) add("groupId")
                        if (extension.artifactId.isEmpty()) add("artifactId")
                        if (extension.name.isEmpty()) add("name")
                        if (extension.description.isEmpty()) add("description")
                        if (extension.url.isEmpty()) add("url")
                        if (extension.developerId.isEmpty()) add("developerId")
                        if (extension.licenseMetadata.name.isEmpty()) add("license.name")
                        if (extension.licenseMetadata.url.isEmpty()) add("license.url")
                    }
                    // For example, an empty groupId and license.url give "... missing required
                    // properties in :lib: groupId, license.url", where the path is the project
                    // path; throwing here stops configuration before anything is published.
                    if (missingProperties.isNotEmpty()) {
                        throw GradleException(
                            "mavenCentralPublishing { ... } is missing required properties in " +
                                    "$path: ${missingProperties.joinToString()}"
                        )
                    }
                    group = extension.groupId
                    configure<BasePluginExtension> {
                        archivesName.set(extension.artifactId)
                    }
                    publications.withType<MavenPublication>().configureEach {
                        // Only the "maven" publication takes the extension's coordinates; any
                        // other MavenPublication keeps its own but still gets the project version
                        // and the same POM metadata.
                        if (this.name == "maven") {
                            artifactId = extension.artifactId
                            groupId = extension.groupId
                        }
                        version = project.version.toString()

                        pom {
                            name = project.provider { extension.name }
                            description = project.provider { extension.description }
                            url = project.provider { extension.url }

                            licenses {
                                license {
                                    name = project.provider { extension.licenseMetadata.name }
                                    url = project.provider { extension.licenseMetadata.url }
                                }
                            }

                            developers {
                                developer {
                                    id = project.provider { extension.developerId }
                                    name = extension.developerName
                                }
                            }

                            scm {
                                connection = extension.scmUrl
                                developerConnection = extension.scmDevUrl
                                url = project.provider { extension.url }
                            }
                        }
                    }
                    // Looked up eagerly so it can be passed to sign(); it is present because it
                    // was created above.
                    val mavenPublication = publications
                        .named<MavenPublication>("maven")
                        .get()
                    configure<SigningExtension> {
                        val gpgKey: String? = project.findProperty("gpgKey")?.toString()
                        val gpgPassphrase: String? = project.findProperty("gpgPassphrase")?.toString()
                        // Signing is configured only when a non-empty gpgKey property is given.
                        // The passphrase may be absent: an empty one serves a key without one.
                        if (!gpgKey.isNullOrEmpty()) {
                            useInMemoryPgpKeys(gpgKey, gpgPassphrase ?: "")
                            sign(mavenPublication)
                            // Configure signing for every other publication.
                            publications.withType<MavenPublication>().configureEach {
                                // The "maven" publication was already signed above, so skipping it
                                // avoids signing it twice.
                                if (name == "maven") return@configureEach
                                sign(this)
                            }
                        }
                    }
                    // Ensure that all publishing tasks depend on all signing tasks.
                    tasks.withType<PublishToMavenRepository>().configureEach {
                        // Makes every publish task wait for every Sign task, not only the ones for
                        // its own publication.
                        dependsOn(tasks.withType<Sign>())
                    }
                }
            }

            // Publish to Sonatype Central.
            repositories {
                maven {
                    name = "SonatypeCentral"
                    url = uri("https://ossrh-staging-api.central.sonatype.com/service/local/staging/deploy/maven2/")
                    credentials {
                        // Read at configuration time; an absent property leaves the credential
                        // null.
                        username = project.findProperty("centralUsername")?.toString()
                        password = project.findProperty("centralPassword")?.toString()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Entry point that runs this class as a compiled script, passing the command-line
         * arguments through.
         */
        @JvmStatic
        fun main(args: Array<String>) = runCompiledScript(Com_isycat_maven_central_publisher_gradle::class.java, *args)
    }
}
