/*
 * Reads the raw configuration resource into Properties once per process, kept in the companion and
 * shared by all instances; each Config then reads the debug flag from it.
 */
package io.weldaria.terminalsdk.utils

import android.content.Context
import io.weldaria.weldaria.testing.R
import java.util.Properties

class Config(context: Context) {

    companion object {

        private lateinit var buildProperties: Properties

        private var isInitialized = false

        fun initialize(context: Context) {
            if(!isInitialized) {
                val properties = Properties()
                context.resources.openRawResource(R.raw.configuration)
                    .use { input ->
                        properties.load(input)
                    }
                buildProperties = properties
                isInitialized = true
            }
        }
    }

    val isDebugMode : Boolean

    init {
        initialize(context)
        // A missing debug key or any value other than "true", in any case, gives false.
        isDebugMode = buildProperties.getProperty("debug")?.toBoolean() ?: false
    }

}
