package com.isycat.publishing

import org.gradle.api.Action
import org.gradle.api.provider.Property

/** The `mavenCentralPublishing { }` block: the maven metadata that the plugin publishes. */
interface MavenCentralPublishingExtension {
    var groupId: String
    var artifactId: String
    var name: String
    var description: String
    var url: String
    var developerId: String
    val developerName: Property<String>
    val scmUrl: Property<String>
    val scmDevUrl: Property<String>

    fun license(action: Action<in MavenLicense>)
}
