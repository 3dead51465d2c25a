package gradle.kotlin.dsl.plugins._474a10f0163a3e69d763f905a0597724

import org.gradle.api.Generated
import org.gradle.plugin.use.PluginDependenciesSpec

/**
 * Allows to apply the 'org' plugins to a [PluginDependenciesSpec].
 */
@Generated
class OrgPluginGroup internal constructor(internal val plugins: PluginDependenciesSpec)
