/*
 * Defines the single Json setup for the models, so snake_case keys and lenient null handling apply
 * alike when reading and writing.
 */
package app.creator.luups.models

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

/**
 * Shared JSON configuration. Property names are mapped to snake_case keys by the
 * [JsonNamingStrategy], for both decoding and encoding.
 *
 * `ignoreUnknownKeys` keeps decoding forward-compatible with fields added on the server.
 */
@OptIn(ExperimentalSerializationApi::class)
val LuupsJson = Json {
    ignoreUnknownKeys = true
    namingStrategy = JsonNamingStrategy.SnakeCase
    // Null properties are omitted on encode, and absent nullable keys decode as null.
    explicitNulls = false
    encodeDefaults = true
    coerceInputValues = true // e.g. a null where a defaulted value is expected
}
