/*
 * Lists the two server choices as a plain enum with no data.
 */
package io.weldaria.terminalsdk.data.remote

enum class Server {
    OCI_MTLS,
    GOOGLE
}
