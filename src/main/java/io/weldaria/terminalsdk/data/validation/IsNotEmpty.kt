package io.weldaria.terminalsdk.data.validation

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

/**
 * Kept at runtime so reflection can read it on fields, properties or parameters.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
internal annotation class IsNotEmpty // Represents the annotation for checking if a string is not empty
