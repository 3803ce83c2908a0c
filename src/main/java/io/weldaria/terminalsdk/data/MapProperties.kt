package io.weldaria.terminalsdk.data

import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible

/**
 * Builds a T from source by name: each primary-constructor parameter takes the same-named source
 * property. Afterwards, every mutable target property with a matching source property is set
 * again.
 */
inline fun <reified T : Any, S : Any> mapProperties(source: S): T {
    val targetConstructor = T::class.primaryConstructor
        ?: throw IllegalArgumentException("Target class must have a primary constructor")

    // Index the properties of the source by name
    val sourceProperties =
        source::class.memberProperties.filterIsInstance<KProperty1<Any, *>>().associateBy { it.name }

    // Every parameter is put in the map, so a missing source property passes null rather than
    // using the parameter's default value. A non-nullable parameter then makes callBy throw.
    val constructorArgs = targetConstructor.parameters.associateWith { parameter ->
        val property = sourceProperties[parameter.name]
        var value = property?.get(source)

        // If value is a data class in the source, and parameter requires a data class, recursively map
        if (value != null && parameter.type.classifier is KClass<*>) {
            val parameterClass = parameter.type.classifier as KClass<*>
            // Recursion happens only when both sides are data classes. Any other value is passed
            // through unchanged, so its type must already fit.
            if (parameterClass.isData && value::class.isData) {
                value = mapProperties(parameterClass, value)
            }
        }
        value
    }

    // Create the target instance using the constructor
    val targetInstance = targetConstructor.callBy(constructorArgs)

    // Set every mutable member property in the target that has a matching source property
    T::class.memberProperties.forEach { targetProp ->
        if (targetProp is KMutableProperty1<*, *>) {
            // Constructor var properties are written a second time here with the same source
            // value.
            val sourceProp = sourceProperties[targetProp.name]
            if (sourceProp != null) {
                sourceProp.isAccessible = true
                var value = sourceProp.get(source)

                // If value is a data class in the source, and target property is a data class, recursively map
                if (value != null && targetProp.returnType.classifier is KClass<*>) {
                    val propClass = targetProp.returnType.classifier as KClass<*>
                    if (propClass.isData && value::class.isData) {
                        value = mapProperties(propClass, value)
                        (targetProp as KMutableProperty1<Any, Any?>).setter.call(
                            targetInstance,
                            value
                        )
                    } else {
                        (targetProp as KMutableProperty1<Any, Any?>).setter.call(
                            targetInstance,
                            value
                        )
                    }
                } else {
                    (targetProp as KMutableProperty1<Any, Any?>).setter.call(targetInstance, value)
                }
            }
        }
    }

    return targetInstance
}

/**
 * Used for nested values. Only constructor parameters are filled; mutable body properties keep
 * their constructed values.
 */
fun <T : Any> mapProperties(targetClass: KClass<T>, source: Any): T {
    // Index the properties of the source by name
    val sourceProperties =
        source::class.memberProperties.filterIsInstance<KProperty1<Any, *>>().associateBy { it.name }

    val targetConstructor = targetClass.primaryConstructor
        ?: throw IllegalArgumentException("Target class must have a primary constructor")

    val constructorArgs = targetConstructor.parameters.associateWith { parameter ->
        val property = sourceProperties[parameter.name]
        var value = property?.apply { isAccessible = true }?.get(source)

        // If value is a data class in the source, and parameter requires a data class, recursively map
        if (value != null && parameter.type.classifier is KClass<*>) {
            val parameterClass = parameter.type.classifier as KClass<*>
            if (parameterClass.isData && value::class.isData) {
                value = mapProperties(parameterClass, value)
            }
        }
        value
    }

    // Create the target instance using the constructor
    val targetInstance = targetConstructor.callBy(constructorArgs)

    return targetInstance
}
