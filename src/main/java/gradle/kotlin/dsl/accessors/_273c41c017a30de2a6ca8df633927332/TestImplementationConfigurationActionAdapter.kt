package gradle.kotlin.dsl.accessors._273c41c017a30de2a6ca8df633927332

import org.gradle.api.Action

/** Implements [org.gradle.api.Action] and calls [block] from [Action.execute]. */
internal class TestImplementationConfigurationActionAdapter<T: Any?>(private val block: T.() -> Unit) : Action<T> { override fun execute(t: T) = block(t) }
