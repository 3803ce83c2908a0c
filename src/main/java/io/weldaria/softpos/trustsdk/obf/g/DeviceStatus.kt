/*
 * Declares a class that no outside code can instantiate, because its only constructor is private.
 */
package io.weldaria.softpos.trustsdk.obf.g

internal class DeviceStatus private constructor()
