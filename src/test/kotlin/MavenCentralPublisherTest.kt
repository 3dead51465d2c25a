/*
 * Tests the plugin by writing a build.gradle into a fresh temp directory, configuring it with
 * Gradle.project and running tasks with Gradle.run, which runs each task's dependencies first. The
 * tests check the generated POMs, the single error for missing values, which sign tasks exist and
 * what publishing waits on, and a full publish to a local CentralStaging server that checks
 * credentials.
 */
import java.io.File
import org.gradle.api.Project
import org.gradle.api.plugins.BasePluginExtension
import org.gradle.api.publish.maven.tasks.PublishToMavenRepository
import org.gradle.plugins.signing.Sign
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.CentralStaging
import stubs.Gradle

class MavenCentralPublisherTest {
    @TempDir
    lateinit var dir: File

    /**
     * Sets every required value but leaves out developerName and the scm URLs; the first test
     * expects those to be filled from developerId and url. Other tests build broken variants by
     * text replacement on this string.
     */
    private val block = """
        mavenCentralPublishing {
            groupId = 'com.example'
            artifactId = 'hello'
            name = 'Hello'
            description = 'Says hello.'
            url = 'https://github.com/example/hello'
            developerId = 'dev'
            license { name = 'MIT'; url = 'https://opensource.org/licenses/MIT' }
        }
    """

    /** Configures a build that applies the plugin by its id, with [script] after it. */
    private fun build(script: String = block, properties: Map<String, String> = emptyMap()): Project {
        // Sets the version before the script runs, so every POM in these tests carries 1.2.3.
        File(dir, "build.gradle").writeText("apply plugin: 'com.isycat.maven-central-publisher'\nversion = '1.2.3'\n$script")
        return Gradle.project(dir, properties)
    }

    private fun Project.run(task: String) = Gradle.run(tasks.getByName(task))

    /**
     * Walks the cause chain from the outermost exception to the root, so last() gives the root
     * cause's message.
     */
    private fun Throwable.messages() = generateSequence(this) { it.cause }.map { it.message }.toList()

    /**
     * Drops the POM header through modelVersion and strips all whitespace, so comparisons ignore
     * formatting. That is why the expected text reads "Sayshello.".
     */
    private fun pom(publication: String) = File(dir, "build/publications/$publication/pom-default.xml").readText()
        .substringAfter("<modelVersion>4.0.0</modelVersion>").replace(Regex("\\s+"), "")

    @Test
    fun `fills the POM of the maven publication and versions every other`() {
        // The second publication shows that its own groupId and artifactId survive and only the
        // project version is applied to it.
        val project = build("$block\npublishing.publications.create('other', MavenPublication) { groupId = 'org.other'; artifactId = 'other' }")
        project.run("generatePomFileForMavenPublication")
        project.run("generatePomFileForOtherPublication")
        assertEquals(
            "<groupId>com.example</groupId><artifactId>hello</artifactId><version>1.2.3</version>" +
                "<name>Hello</name><description>Sayshello.</description><url>https://github.com/example/hello</url>" +
                "<licenses><license><name>MIT</name><url>https://opensource.org/licenses/MIT</url></license></licenses>" +
                "<developers><developer><id>dev</id><name>dev</name></developer></developers>" +
                "<scm><connection>scm:git:git://github.com/example/hello.git</connection>" +
                "<developerConnection>scm:git:ssh://github.com/example/hello.git</developerConnection>" +
                "<url>https://github.com/example/hello</url></scm></project>",
            pom("maven"),
        )
        assertEquals("<groupId>org.other</groupId><artifactId>other</artifactId><version>1.2.3</version>", pom("other").substringBefore("<packaging>"))
        assertEquals("com.example", project.group)
        assertEquals("hello", project.extensions.getByType(BasePluginExtension::class.java).archivesName.get())
    }

    @Test
    fun `names every missing value in one error`() {
        val error = assertThrows<Exception> {
            // The regex removes the whole license line, because . does not match a newline, so
            // both license values go missing. Listing all four names shows validation collects
            // every gap before failing.
            build(block.replace("groupId = 'com.example'", "").replace("'Hello'", "''").replace(Regex("license .*"), ""))
        }
        assertEquals(
            "mavenCentralPublishing { ... } is missing required properties in :: groupId, name, license.name, license.url",
            error.messages().last(),
        )
    }

    @Test
    fun `signs every publication with a key that has no passphrase, and publishing waits for it`() {
        val key = javaClass.getResource("/plain-key.asc")!!.readText()
        // The key is passed as an extra property. The second publication checks that a sign task
        // is made for each publication, not only maven.
        val project = build("$block\npublishing.publications.create('other', MavenPublication)", mapOf("gpgKey" to key))
        val signTasks = project.tasks.withType(Sign::class.java).map { it.name }.toSet()
        assertEquals(setOf("signMavenPublication", "signOtherPublication"), signTasks)
        // Each publish task must depend on both sign tasks, so nothing is uploaded unsigned.
        project.tasks.withType(PublishToMavenRepository::class.java).toList().forEach { publish ->
            assertEquals(signTasks, publish.taskDependencies.getDependencies(publish).map { it.name }.filter { it in signTasks }.toSet())
        }
        project.run("signMavenPublication")
        listOf("libs/hello-1.2.3.jar", "libs/hello-1.2.3-sources.jar", "libs/hello-1.2.3-javadoc.jar", "publications/maven/pom-default.xml")
            .forEach { assertTrue(File(dir, "build/$it.asc").isFile, it) }
    }

    @Test
    fun `signs nothing without gpgKey`() {
        assertTrue(build().tasks.withType(Sign::class.java).isEmpty())
    }

    @Test
    fun `publishes the example to SonatypeCentral with the credentials`() {
        // Port 0 picks a free port. The server rejects any request whose Basic credentials are not
        // user and pass.
        val staging = CentralStaging.start(0, File(dir, "staging"), "user", "pass")
        File("example/build.gradle").copyTo(File(dir, "build.gradle"))
        fun publish(password: String) = Gradle.project(dir, mapOf(
            "centralPort" to "${staging.address.port}", "centralUsername" to "user", "centralPassword" to password,
            "gpgKey" to javaClass.getResource("/passphrase-key.asc")!!.readText(), "gpgPassphrase" to "secret",
        )).run("publish")
        try {
            // The wrong password must fail with a 401 somewhere in the cause chain before the
            // right one succeeds.
            assertTrue(assertThrows<Exception> { publish("wrong") }.messages().any { "status code 401" in "$it" })
            publish("pass")
        } finally {
            staging.stop(0)
        }
        // The example build publishes com.example:hello at 1.0.0, so the files land under that
        // path in the staging directory.
        val uploaded = File(dir, "staging/com/example/hello/1.0.0/hello-1.0.0.pom")
        assertTrue(uploaded.readText().contains("<groupId>com.example</groupId>\n  <artifactId>hello</artifactId>"))
        assertTrue(File("$uploaded.asc").isFile)
    }
}
