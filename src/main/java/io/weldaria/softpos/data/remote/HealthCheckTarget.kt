package io.weldaria.softpos.data.remote

import kotlinx.coroutines.coroutineScope

// Runs the probe for the given target inside its own coroutine scope.
internal suspend fun healthCheckTarget(target: Any?): Any? = coroutineScope { probeTarget(target) }
