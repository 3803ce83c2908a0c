package io.weldaria.terminalsdk.data.remote

/**
 * Marks a Retrofit method whose request carries the bearer token; AuthenticatedInterceptor reads
 * it through the request's Invocation tag.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Authenticated
