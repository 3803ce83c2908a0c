/*
 * Declares an empty, deprecated fragment with no layout or behavior.
 */
package io.weldaria.softpos.reader_ui.presentation

import androidx.fragment.app.Fragment

@Deprecated("PIN is rendered by reader-core on the secondary display")
class SecondDisplayPinFragment : Fragment()
