/*
 * Converts a delivery destination to and from org.json objects. write returns JSONObject.NULL for
 * a null destination, so its result can be put directly as a field value. read looks for a
 * "destination" key in a parent object and throws on malformed fields. The lowercase source name
 * that write stores matches the "device" and "pin" cases that read accepts.
 */
package com.bravatro.delivery.data

import com.bravatro.delivery.core.DeliveryDestination
import com.bravatro.delivery.core.DestinationSource
import org.json.JSONObject

internal object DestinationCodec {
    fun write(destination: DeliveryDestination?): Any = destination?.let {
        JSONObject()
            .put("latitude", it.latitude)
            .put("longitude", it.longitude)
            .put("accuracyMeters", it.accuracyMeters ?: JSONObject.NULL)
            .put("source", it.source.name.lowercase())
            .put("capturedAt", it.capturedAt ?: JSONObject.NULL)
            .put("confirmedAt", it.confirmedAt)
    } ?: JSONObject.NULL

    /**
     * A missing key and a JSON null both yield null; any other value must be an object, or
     * getJSONObject throws.
     */
    fun read(json: JSONObject): DeliveryDestination? = if (!json.has("destination") || json.isNull("destination")) null else {
        val value = json.getJSONObject("destination")
        fun number(key: String): Double {
            // Any JSON number, whole or decimal, becomes a Double; a string such as "1.5" fails
            // the cast and errors.
            val number = (value.get(key) as? Number)?.toDouble()
                ?: error("Invalid destination coordinate")
            // Rejects NaN and infinite values with IllegalArgumentException.
            require(number.isFinite())
            return number
        }
        // Timestamps must arrive as Int or Long, and any other type, such as Double or String,
        // errors.
        fun time(key: String): Long = when (val raw = value.get(key)) {
            is Int -> raw.toLong()
            is Long -> raw
            else -> error("Invalid destination timestamp")
        }
        DeliveryDestination(
            latitude = number("latitude"),
            longitude = number("longitude"),
            accuracyMeters = if (value.isNull("accuracyMeters")) null else number("accuracyMeters"),
            source = when (value.get("source")) {
                "device" -> DestinationSource.DEVICE
                "pin" -> DestinationSource.PIN
                else -> error("Unknown destination source")
            },
            capturedAt = if (value.isNull("capturedAt")) null else time("capturedAt"),
            confirmedAt = time("confirmedAt")
        )
    }
}
