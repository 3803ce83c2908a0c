/*
 * Subclasses the base reader fragment without overriding anything.
 */
package io.weldaria.softpos.reader_ui.presentation

class SecondDisplaySplashFragment : BaseSecondDisplayReaderFragment()
