import org.gradle.api.Plugin
import org.gradle.api.Project

/** The plugin com.isycat.maven-central-publisher: runs the precompiled script on the project it is applied to. */
class Com_isycat_maven_central_publisherPlugin : Plugin<Project> {
    override fun apply(target: Project) {
        Com_isycat_maven_central_publisher_gradle(target, target)
    }
}
