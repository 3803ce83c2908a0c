/*
 * Converts this SDK's country codes into the softpos library's Country enum.
 */
package io.weldaria.terminalsdk.data.dto

enum class Country {
    SA,
    TR,
    USA,
    JO,
    UAE;



    fun getCountry(): io.weldaria.softpos.library.Country {
        return when (this) {

            SA -> io.weldaria.softpos.library.Country.SA
            USA -> io.weldaria.softpos.library.Country.USA
            TR -> io.weldaria.softpos.library.Country.TR
            // JO and UAE both map to the library's SA value rather than to a value of their own.
            JO -> io.weldaria.softpos.library.Country.SA
            UAE -> io.weldaria.softpos.library.Country.SA
        }
    }
}
