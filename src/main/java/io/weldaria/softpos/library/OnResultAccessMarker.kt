package io.weldaria.softpos.library

/**
 * Instances carry no state, and the byte argument is ignored.
 */
class OnResultAccessMarker private constructor() {
    // Gives outside callers access to the private constructor.
    constructor(b: Byte) : this()
}
