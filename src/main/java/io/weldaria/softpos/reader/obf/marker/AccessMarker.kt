package io.weldaria.softpos.reader.obf.marker

/**
 * Only the constructor that takes a byte can be called from outside; the no-argument one stays
 * private.
 */
internal class AccessMarker private constructor() {

    // The byte parameter only tells this public constructor apart from the private one
    constructor(marker: Byte) : this()
}
