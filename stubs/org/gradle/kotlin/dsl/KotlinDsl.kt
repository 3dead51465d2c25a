// Stand-in for the Gradle Kotlin DSL extensions (gradle-kotlin-dsl), which no registry here serves:
// only the members that the plugin's compiled script calls. Not part of the plugin jar.
package org.gradle.kotlin.dsl

import org.gradle.api.DomainObjectCollection
import org.gradle.api.NamedDomainObjectCollection
import org.gradle.api.NamedDomainObjectProvider
import org.gradle.api.PolymorphicDomainObjectContainer
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider

inline fun <reified T : Any> Project.configure(noinline configuration: T.() -> Unit) =
    extensions.configure(T::class.java, configuration)

inline fun <reified U : Any> PolymorphicDomainObjectContainer<in U>.create(
    name: String,
    noinline configuration: U.() -> Unit,
): U = create(name, U::class.java, configuration)

operator fun <T : Any> NamedDomainObjectCollection<T>.get(name: String): T = getByName(name)

inline fun <reified T : Any> NamedDomainObjectCollection<in T>.named(name: String): NamedDomainObjectProvider<T> =
    named(name, T::class.java)

inline fun <reified S : Any> DomainObjectCollection<in S>.withType(): DomainObjectCollection<S> = withType(S::class.java)

fun <T> Property<T>.assign(value: Provider<out T?>) = set(value)
