/*
 * Supplies RecyclerView rows whose binding, holder and root view are reached only through members
 * that ReflectiveLookup finds at runtime. Each lookup first asks getCached for a keyed entry and
 * calls resolveMember with computed arguments only when that returns null. onCreateViewHolder
 * builds a binding from the parent and then a holder from this adapter and that binding.
 * onBindViewHolder follows holder to binding to root view, and pages decides the row count and
 * each row's visibility.
 */
package io.weldaria.softpos.reader.obf.adapter

import android.graphics.Color
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ExpandableListView
import androidx.recyclerview.widget.RecyclerView
import io.weldaria.softpos.reader.obf.reflect.ReflectiveLookup
import java.lang.reflect.Constructor
import java.lang.reflect.Method

internal class ReflectiveAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row count the caller wants shown; it is not assigned anywhere in this class.
     */
    var pages = 0

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        // Members are resolved reflectively; a cached lookup is used when available
        val binding: Any = try {
            // The member takes a LayoutInflater, a ViewGroup and a boolean and is invoked with a
            // null receiver, so it must be static; false is passed as the boolean.
            val inflate = ReflectiveLookup.getCached(-1360205339) ?: ReflectiveLookup.resolveMember(
                (ExpandableListView.getPackedPositionType(0L) + 6074).toChar(),
                44 - TextUtils.lastIndexOf("", '0', 0),
                View.getDefaultSize(0, 0) + 10497,
                -1976504128,
                false,
                "rs_a7a9f1f6",
                arrayOf<Class<*>>(LayoutInflater::class.java, ViewGroup::class.java, java.lang.Boolean.TYPE)
            )
            (inflate as Method).invoke(null, inflater, viewGroup, false)
        } catch (e: Throwable) {
            // Reflective invocation wraps whatever the target throws, so the cause is rethrown
            // when there is one; each reflective block here unwraps the same way.
            throw e.cause ?: e
        }
        val holder = try {
            // The constructor's parameters are this adapter's class and a class resolved at
            // runtime, matching the adapter and binding passed to newInstance.
            val constructor = ReflectiveLookup.getCached(-2086131282) ?: ReflectiveLookup.resolveMember(
                (ViewConfiguration.getTouchSlop() shr 8).toChar(),
                (ViewConfiguration.getLongPressTimeout() shr 16) + 83,
                View.MeasureSpec.makeMeasureSpec(0, 0) + 12270,
                -1485557621,
                false,
                null,
                arrayOf<Class<*>>(
                    ReflectiveAdapter::class.java,
                    ReflectiveLookup.resolveClass(
                        (Color.red(0) + 6074).toChar(),
                        45 - (ViewConfiguration.getKeyRepeatDelay() shr 16),
                        View.combineMeasuredStates(0, 0) + 10497
                    ) as Class<*>
                )
            )
            (constructor as Constructor<*>).newInstance(this, binding)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        return holder as RecyclerView.ViewHolder
    }

    /**
     * With pages = 0, getItemCount still reports one row, and position 0 gives 1 > 0, so that row
     * becomes INVISIBLE (4) and keeps its space; rows below pages get VISIBLE (0).
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val root: Any = try {
            val bindingGetter = ReflectiveLookup.getCached(-1851822225) ?: ReflectiveLookup.resolveMember(
                (android.os.Process.myTid() shr 22).toChar(),
                View.resolveSize(0, 0) + 83,
                12270 - KeyEvent.keyCodeFromString(""),
                -1253870006,
                false,
                "rs_a7a9f1f6",
                arrayOf<Class<*>>()
            )
            // The first getter runs on the holder, the second on its result, and that value is
            // cast to the row's View.
            val binding = (bindingGetter as Method).invoke(viewHolder)
            val rootGetter = ReflectiveLookup.getCached(-2309971) ?: ReflectiveLookup.resolveMember(
                (6074 - (ViewConfiguration.getLongPressTimeout() shr 16)).toChar(),
                (ViewConfiguration.getDoubleTapTimeout() shr 16) + 45,
                10497 - (ViewConfiguration.getJumpTapTimeout() shr 16),
                -620701304,
                false,
                "rs_6bf4e3ec",
                arrayOf<Class<*>>()
            )
            (rootGetter as Method).invoke(binding)
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        (root as View).visibility = if (i + 1 > pages) 4 else 0
    }

    override fun getItemCount(): Int {
        return if (pages != 0) pages else 1
    }
}
