package io.weldaria.terminalsdk.data.dto

import io.weldaria.terminalsdk.data.remote.statusAwareJson
import kotlinx.serialization.json.Json

/** The Json that nested receipt payloads (the raw "data" strings) are decoded with. */
internal val json: Json = statusAwareJson
