// Stand-in for the Gradle Kotlin DSL's base class of precompiled project scripts, which no registry
// here serves: only the members that the plugin's compiled script calls. Not part of the plugin jar.
package org.gradle.kotlin.dsl.precompile.v1

import org.gradle.api.Project
import org.gradle.plugin.use.PluginDependenciesSpec
import org.gradle.plugin.use.PluginDependencySpec

abstract class PrecompiledProjectScript(private val target: Project) {
    /** Applies the plugins that [block] asks for by id to the target project. */
    fun plugins(block: PluginDependenciesSpec.() -> Unit) {
        val applied = linkedMapOf<String, Boolean>()
        PluginDependenciesSpec { id ->
            applied[id] = true
            object : PluginDependencySpec {
                override fun version(version: String?) = this
                override fun apply(apply: Boolean) = also { applied[id] = apply }
            }
        }.block()
        applied.filterValues { it }.keys.forEach(target.pluginManager::apply)
    }

    fun uri(path: Any) = target.uri(path)
}
