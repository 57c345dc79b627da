package com.beltatia.platform.services.analytics.protobuf

import com.google.protobuf.Descriptors.EnumValueDescriptor
import com.google.protobuf.Descriptors.FieldDescriptor
import com.google.protobuf.MapEntry
import com.google.protobuf.Message

/** The event name of a catalog message: its message type's name, e.g. "AppEnteredForeground". */
val Message.protoName: String
    get() = descriptorForType.name

/**
 * Flattens the fields that are set into string params. Nested fields are joined with dots, e.g.
 * "purchase.product_id"; map entries add their key, e.g. "purchase.custom_params.level".
 */
fun Message.toStringMap(): Map<String, String> {
    val params = LinkedHashMap<String, String>()
    putFields(this, "", params)
    return params
}

private fun putFields(message: Message, prefix: String, params: MutableMap<String, String>) {
    for ((field, value) in message.allFields) {
        val key = prefix + field.name
        when {
            field.isMapField -> (value as List<*>).forEach { entry ->
                val mapEntry = entry as MapEntry<*, *>
                params["$key.${mapEntry.key}"] = mapEntry.value.toString()
            }
            field.isRepeated -> (value as List<*>).forEachIndexed { index, item ->
                putValue(field, item, "$key.$index", params)
            }
            else -> putValue(field, value, key, params)
        }
    }
}

private fun putValue(field: FieldDescriptor, value: Any?, key: String, params: MutableMap<String, String>) {
    when (field.javaType) {
        FieldDescriptor.JavaType.MESSAGE -> putFields(value as Message, "$key.", params)
        FieldDescriptor.JavaType.ENUM -> params[key] = (value as EnumValueDescriptor).name
        else -> params[key] = value.toString()
    }
}
