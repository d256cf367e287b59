@file:JvmName("ApiClientKt")

package id.dorlevex.app.data.api

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Unlike obj and array, these primitive readers throw when the key holds an object or array, and a
 * missing key gives null.
 */
fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.content

fun JsonObject.bool(key: String): Boolean? = this[key]?.jsonPrimitive?.booleanOrNull

fun JsonObject.int(key: String): Int? = this[key]?.jsonPrimitive?.intOrNull

fun JsonObject.obj(key: String): JsonObject? = this[key]?.let { runCatching { it.jsonObject }.getOrNull() }

fun JsonObject.array(key: String): JsonArray? = this[key] as? JsonArray
