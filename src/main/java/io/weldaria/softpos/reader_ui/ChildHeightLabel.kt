/*
 * Labels a view by class simple name and measured height, e.g. "TextView:48".
 */
package io.weldaria.softpos.reader_ui

import android.view.View

private object ChildHeightLabel : (View) -> CharSequence {
    override fun invoke(p1: View): CharSequence =
        "${p1::class.simpleName}:${p1.measuredHeight}"
}
