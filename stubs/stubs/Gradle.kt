// Stand-in for the gradle command, which no registry here serves: `stubs/gradle` runs a build's
// build.gradle (Groovy DSL) on Gradle's ProjectBuilder, then the named tasks. Not part of the plugin jar.
package stubs

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

object Gradle {
    /** Configures the project in [dir] with the project [properties], as Gradle does before it runs tasks. */
    fun project(dir: File, properties: Map<String, String> = emptyMap()): Project {
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        properties.forEach { (name, value) -> project.extensions.extraProperties[name] = value }
        project.apply(mapOf("from" to "build.gradle"))
        (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        return project
    }

    /** Runs [task] after the tasks it depends on, skipping tasks whose sources are empty as Gradle does. */
    fun run(task: Task, done: MutableSet<Task> = mutableSetOf()) {
        if (!done.add(task)) return
        task.taskDependencies.getDependencies(task).forEach { run(it, done) }
        if (task.inputs.hasSourceFiles && task.inputs.sourceFiles.isEmpty) {
            println("> Task ${task.path} NO-SOURCE")
            return
        }
        println("> Task ${task.path}")
        task.outputs.files.forEach { it.parentFile.mkdirs() }
        task.actions.forEach { it.execute(task) }
    }

    /** `gradle -p DIR [-Pname=value]... TASK...` */
    @JvmStatic
    fun main(args: Array<String>) {
        val dir = File(args[args.indexOf("-p") + 1])
        val properties = args.filter { it.startsWith("-P") }
            .associate { it.removePrefix("-P").substringBefore('=') to it.substringAfter('=') }
        val tasks = args.filterIndexed { i, arg -> !arg.startsWith("-") && args.getOrNull(i - 1) != "-p" }
        val exitCode = try {
            val project = project(dir, properties)
            val done = mutableSetOf<Task>()
            tasks.forEach { run(project.tasks.getByName(it), done) }
            println("BUILD SUCCESSFUL")
            0
        } catch (e: Exception) {
            System.err.println("FAILURE: " + generateSequence<Throwable>(e) { it.cause }.joinToString("\n> ") { "${it.message}" })
            System.err.println("BUILD FAILED")
            1
        }
        exitProcess(exitCode)
    }
}
