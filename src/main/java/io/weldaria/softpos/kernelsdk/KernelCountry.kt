package io.weldaria.softpos.kernelsdk

/** The regions whose transaction type codes the kernel uses. */
enum class KernelCountry {
    SA,
    EUR,
    USA,
}
