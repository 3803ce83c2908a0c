/*
 * Calls terminal methods by name through reflection and reports each outcome as a map through one
 * response callback. Each public entry point looks for a public method whose last parameter is an
 * interface and whose other parameters fit a JSON object, a single String, or two ints. If none
 * fits, it answers METHOD_NOT_AVAILABLE; otherwise it passes the call to invokeResolved.
 * invokeResolved builds a dynamic proxy for the listener, sorts its callbacks by name, and
 * converts payloads into maps, lists and scalars. One Gson instance is shared by parameter parsing
 * and payload conversion.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean

object CashierReflectionInvoker {
    private val gson = Gson()

    fun invokeWithJsonParam(
        terminal: Any,
        methodName: String,
        paramsJson: String,
        failureCode: String,
        response: (Map<String, Any?>) -> Unit,
    ) {
        // The arity counts only the parameters before the trailing listener, so foo(Params,
        // Listener) matches with arity 1. When several overloads match, the first one returned by
        // getMethods is used, and that order is not specified.
        val method = findMethodByArity(terminal, methodName, 1)
        if (method == null) {
            response(
                ResponseHandler.error(
                    code = "METHOD_NOT_AVAILABLE",
                    message = "$methodName is not available in this Terminal SDK version",
                ),
            )
            return
        }
        // Because the method has arity 1, its first parameter is the data argument, and Gson
        // deserializes the JSON straight into that declared type.
        val paramType = method.parameterTypes.first()
        val params = try {
            gson.fromJson(paramsJson, paramType)
        } catch (e: Exception) {
            // A parse failure is reported without calling the terminal.
            response(ResponseHandler.error("INVALID_PARAMS", "Invalid $methodName params: ${e.message}"))
            return
        }
        invokeResolved(terminal, method, listOf(params), failureCode, response)
    }

    fun invokeWithStringParam(
        terminal: Any,
        methodName: String,
        value: String,
        failureCode: String,
        response: (Map<String, Any?>) -> Unit,
    ) {
        // The leading parameter must be exactly String, so an overload taking CharSequence or
        // Object is skipped.
        val method = findMethod(terminal, methodName) { params ->
            params.size == 1 && params[0] == String::class.java
        }
        if (method == null) {
            response(
                ResponseHandler.error(
                    code = "METHOD_NOT_AVAILABLE",
                    message = "$methodName is not available in this Terminal SDK version",
                ),
            )
            return
        }
        invokeResolved(terminal, method, listOf(value), failureCode, response)
    }

    fun invokeWithPagination(
        terminal: Any,
        methodName: String,
        page: Int,
        limit: Int,
        failureCode: String,
        response: (Map<String, Any?>) -> Unit,
    ) {
        // Both leading parameters must be int or Integer, and they receive page and then limit in
        // that order.
        val method = findMethod(terminal, methodName) { params ->
            params.size == 2 && params.all { it.isIntLike() }
        }
        if (method == null) {
            response(
                ResponseHandler.error(
                    code = "METHOD_NOT_AVAILABLE",
                    message = "$methodName is not available in this Terminal SDK version",
                ),
            )
            return
        }
        invokeResolved(terminal, method, listOf(page, limit), failureCode, response)
    }

    private fun invokeResolved(
        terminal: Any,
        method: Method,
        args: List<Any?>,
        failureCode: String,
        response: (Map<String, Any?>) -> Unit,
    ) {
        // Proxy.newProxyInstance needs an interface here, and findMethod only returns methods
        // whose last parameter is one.
        val listenerType = method.parameterTypes.lastOrNull()
        if (listenerType == null) {
            response(ResponseHandler.error("METHOD_NOT_AVAILABLE", "Listener for ${method.name} is missing"))
            return
        }

        // This flag lets the listener send at most one response, even when callbacks repeat or
        // both success and failure fire. compareAndSet keeps that true across threads.
        val resultLock = AtomicBoolean(false)
        // Listener proxy: callbacks are classified by name, and only the first result is reported.
        val callback = Proxy.newProxyInstance(
            listenerType.classLoader,
            arrayOf(listenerType),
        ) { _, proxyMethod, values ->
            val methodName = proxyMethod.name.lowercase()
            // Names are matched by lowercase substring, so onSuccess, onCompleted and onError all
            // match. Success is checked first, so a name containing both words counts as success.
            // Any other callback produces no response.
            if (methodName.contains("success") || methodName.contains("completed")) {
                if (resultLock.compareAndSet(false, true)) {
                    response(
                        ResponseHandler.success(
                            message = "${method.name} completed",
                            data = values?.firstOrNull().toBridgePayload(),
                        ),
                    )
                }
            } else if (methodName.contains("failure") || methodName.contains("error")) {
                if (resultLock.compareAndSet(false, true)) {
                    response(
                        ResponseHandler.errorFromFailure(
                            code = failureCode,
                            failure = values?.firstOrNull(),
                            fallbackMessage = "${method.name} failed",
                        ),
                    )
                }
            }
            // Returning null suits listener methods declared void.
            null
        }

        try {
            // The listener is appended last, which is the position findMethod required.
            val invokeArgs = args.toMutableList()
            invokeArgs.add(callback)
            method.invoke(terminal, *invokeArgs.toTypedArray())
        } catch (e: InvocationTargetException) {
            // Reflection wraps exceptions thrown inside the target method, so the cause is
            // unwrapped to report the real error.
            val error = e.targetException ?: e
            response(
                ResponseHandler.errorFromFailure(
                    code = failureCode,
                    failure = error,
                    fallbackMessage = error.message ?: "${method.name} invocation failed",
                ),
            )
        } catch (e: Exception) {
            // This branch catches reflection failures themselves, such as illegal access or
            // argument mismatch.
            response(
                ResponseHandler.errorFromFailure(
                    code = failureCode,
                    failure = e,
                    fallbackMessage = e.message ?: "${method.name} invocation failed",
                ),
            )
        }
    }

    private fun findMethodByArity(
        terminal: Any,
        methodName: String,
        arity: Int,
    ): Method? {
        return findMethod(terminal, methodName) { params ->
            params.size == arity
        }
    }

    private fun findMethod(
        terminal: Any,
        methodName: String,
        paramsPredicate: (Array<Class<*>>) -> Boolean,
    ): Method? {
        // getMethods lists public methods only, inherited ones included.
        return terminal.javaClass.methods.firstOrNull { method ->
            method.name == methodName &&
                method.parameterTypes.isNotEmpty() &&
                method.parameterTypes.last().isInterface &&
                paramsPredicate(method.parameterTypes.copyOfRange(0, method.parameterTypes.size - 1))
        }
    }

    private fun Class<*>.isIntLike(): Boolean {
        // Accepts both primitive int and boxed Integer.
        return this == java.lang.Integer.TYPE || this == Int::class.javaObjectType
    }

    private fun Any?.toBridgePayload(): Any? {
        return when (this) {
            // Null or Unit become an empty map, so success data is never null.
            null, Unit -> emptyMap<String, Any?>()
            is String, is Number, is Boolean -> this
            is Map<*, *> -> normalize(this)
            is List<*> -> normalize(this)
            else -> normalize(gson.fromJson(gson.toJson(this), object : TypeToken<Any?>() {}.type))
        }
    }

    private fun normalize(value: Any?): Any? {
        return when (value) {
            // Nested nulls also become empty maps: {"a": null} turns into {"a": {}}. Entries with
            // non-String keys are dropped, and unknown value types fall back to toString.
            null -> emptyMap<String, Any?>()
            is Map<*, *> -> value
                .entries
                .filter { it.key is String }
                .associate { (it.key as String) to normalize(it.value) }
            is List<*> -> value.map { normalize(it) }
            is String, is Number, is Boolean -> value
            else -> value.toString()
        }
    }
}
