/*
 * Builds a complete TerminalProfile from a NullableTerminalProfile, returning null when any of
 * terminal, terminal_hash, merchant or admin_pin_hash is missing; the other fields are passed
 * through unchecked.
 */
package io.weldaria.terminalsdk.data.dto

fun NullableTerminalProfile.getTerminalProfileOrNull(): TerminalProfile? {

    if (this.terminal == null)
        return null
    if (this.terminal_hash == null)
        return null
    if (this.merchant == null)
        return null
    if (this.admin_pin_hash == null)
        return null

    // Branding is rebuilt as a new object from its three fields rather than passed on as it is.
    return TerminalProfile(
        merchant = this.merchant,
        admin_pin_hash = this.admin_pin_hash,
        terminal = this.terminal,
        terminal_hash = this.terminal_hash,
        supportedOperations = this.supportedOperations,
        vasMerchant = this.vasMerchant,
        branding = Branding(
            welcomeScreen = this.branding.welcomeScreen,
            logo = this.branding.logo,
            logoLayout = this.branding.logoLayout
        )
    )
}
/**
 * Returns true only when the receiver is non-null; nothing is loaded.
 */
fun TerminalProfile?.loadTerminalProfile(
): Boolean{
    return this != null
}
