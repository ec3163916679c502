package com.pelvaro.client.Receiver.fcm

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/**
 * Moshi adapter for the push service's booleans, which come either as JSON booleans or as the
 * strings "true" and "false".
 */
object BooleanAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): Boolean = when (reader.peek()) {
        JsonReader.Token.BOOLEAN -> reader.nextBoolean()
        JsonReader.Token.STRING -> when (val text = reader.nextString()) {
            "true" -> true
            "false" -> false
            else -> throw JsonDataException("Expected a boolean but was \"$text\" at ${reader.path}")
        }
        else -> throw JsonDataException("Expected a boolean but was ${reader.peek()} at ${reader.path}")
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: Boolean) {
        writer.value(value)
    }
}
