package com.isycat.publishing

/** License metadata for a maven package, set in the `license { }` block of [MavenCentralPublishingExtension]. */
interface MavenLicense {
    var name: String
    var url: String
}
