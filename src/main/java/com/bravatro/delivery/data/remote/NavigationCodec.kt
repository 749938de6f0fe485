/*
 * Converts navigation results to and from JSON. write emits a fixed provider tag and a limitations
 * block next to the route, and read requires those same markers back before it parses anything
 * else. read checks that the route belongs to the caller's assignment and version, bounds every
 * array and number, and rejects routes stamped too far ahead of now or already expired, unless the
 * caller allows an expired saved route. A null route is a valid payload. write does not emit
 * reason, savedOffline or savedUntil, so those fields do not survive a round trip.
 */
package com.bravatro.delivery.data.remote

import com.bravatro.delivery.core.NavigationRoute
import com.bravatro.delivery.core.NavigationStep
import com.bravatro.delivery.core.RoutePoint
import com.bravatro.delivery.data.remote.RemoteCodec.exactInt
import com.bravatro.delivery.data.remote.RemoteCodec.exactLong
import com.bravatro.delivery.data.remote.RemoteCodec.id
import com.bravatro.delivery.data.remote.RemoteCodec.text
import org.json.JSONArray
import org.json.JSONObject

object NavigationCodec {
    /**
     * Optional fields are written as JSONObject.NULL so their keys stay present.
     */
    fun write(result: NavigationResult): JSONObject {
        val json = JSONObject()
            .put(
                "provider",
                "openrouteservice",
            ).put(
                "limitations",
                JSONObject().put("traffic", false).put("motorcycleProfile", false),
            ).put("arrivedAt", result.arrivedAt ?: JSONObject.NULL)
        val route = result.route
        // Passing JSONObject.NULL instead of Kotlin null keeps the "route" key in the object, and
        // read's has("route") check depends on that key. Geometry is written as [longitude,
        // latitude] pairs, which is the reverse of the RoutePoint field order.
        return json.put(
            "route",
            route?.let { route ->
                JSONObject()
                    .put("id", route.id)
                    .put("assignmentId", route.assignmentId)
                    .put("assignmentVersion", route.assignmentVersion)
                    .put("destinationRevision", route.destinationRevision)
                    .put(
                        "geometry",
                        JSONArray(
                            route.geometry.map { point ->
                                JSONArray().put(point.longitude).put(point.latitude)
                            },
                        ),
                    ).put(
                        "steps",
                        JSONArray(
                            route.steps.map { step ->
                                JSONObject()
                                    .put("instruction", step.instruction)
                                    .put("distanceMeters", step.distanceMeters)
                                    .put("durationSeconds", step.durationSeconds)
                                    .put("wayPoints", JSONArray().put(step.from).put(step.to))
                                    .put("maneuverType", step.maneuverType ?: JSONObject.NULL)
                                    .put("streetName", step.streetName ?: JSONObject.NULL)
                                    .put("exitNumber", step.exitNumber ?: JSONObject.NULL)
                            },
                        ),
                    ).put("distanceMeters", route.distanceMeters)
                    .put("durationSeconds", route.durationSeconds)
                    .put("calculatedAt", route.calculatedAt)
                    .put("expiresAt", route.expiresAt)
            } ?: JSONObject.NULL,
        )
    }

    /**
     * assignmentId and version are the values the payload must match, and now is in milliseconds.
     * Any mismatch throws instead of returning a partial result.
     */
    fun read(
        json: JSONObject,
        assignmentId: String,
        version: Int,
        now: Long,
        allowExpiredSavedRoute: Boolean = false,
    ): NavigationResult {
        require(json.text("provider", 40) == "openrouteservice")
        val limitations = json.getJSONObject("limitations")
        // get plus a comparison with false means a missing key throws, and a value of 0 or the
        // string "false" fails the check.
        require(limitations.get("traffic") == false && limitations.get("motorcycleProfile") == false)
        // A missing "route" key is rejected. An explicit null is accepted and handled below.
        require(json.has("route"))
        val arrivedAt =
            if (json.has("arrivedAt") && !json.isNull("arrivedAt")) {
                // arrivedAt must be positive and no more than one minute past now. For example,
                // with now 1_000_000 the largest accepted value is 1_060_000.
                json.exactLong("arrivedAt").also { value ->
                    require(value > 0L && value <= now + MAX_CLOCK_SKEW_MS)
                }
            } else {
                null
            }
        // A null route returns early with an optional reason, so the assignment and version checks
        // apply only when a route is present.
        if (json.isNull("route")) {
            return NavigationResult(
                null,
                if (json.has("reason")) json.text("reason", 300) else null,
                arrivedAt,
            )
        }
        val route = json.getJSONObject("route")
        // The parsed route takes assignmentId and version from the parameters, which equal the
        // payload values after this check.
        require(
            route.id("assignmentId") == assignmentId &&
                route.exactInt("assignmentVersion") == version,
        )
        val geometry = route.getJSONArray("geometry")
        // At least two points are needed to form a line, and the maximum is 50,000.
        require(geometry.length() in MIN_ROUTE_POINTS..50_000)
        val points =
            List(geometry.length()) { index ->
                val point = geometry.getJSONArray(index)
                require(point.length() == 2)
                // Index 0 is longitude and index 1 is latitude, matching write's order. A
                // non-numeric entry throws.
                val longitude = point.get(0) as? Number ?: error("Invalid longitude")
                val latitude = point.get(1) as? Number ?: error("Invalid latitude")
                RoutePoint(
                    latitude = latitude.toDouble(),
                    longitude = longitude.toDouble(),
                )
            }
        val stepArray = route.getJSONArray("steps")
        // A route must have between 1 and 2000 steps.
        require(stepArray.length() in 1..2000)
        val parsed =
            NavigationRoute(
                id = route.id("id"),
                assignmentId = assignmentId,
                assignmentVersion = version,
                destinationRevision = route.exactLong("destinationRevision"),
                geometry = points,
                steps =
                    List(stepArray.length()) { index ->
                        val step = stepArray.getJSONObject(index)
                        val wayPoints = step.getJSONArray("wayPoints")
                        // wayPoints must hold exactly two entries, which become the step's from
                        // and to.
                        require(wayPoints.length() == 2)
                        // maneuverType is optional but must be in 0..13 when present. exitNumber
                        // below uses 1..100 in the same way.
                        val maneuverType = step.integerOrNull("maneuverType", 0..13)
                        val streetName =
                            if (step.has("streetName") && !step.isNull("streetName")) {
                                // A present streetName must be non-blank. An absent or null value
                                // becomes null.
                                step.text("streetName", 300).also { require(it.isNotBlank()) }
                            } else {
                                null
                            }
                        val exitNumber = step.integerOrNull("exitNumber", 1..100)
                        NavigationStep(
                            instruction = step.text("instruction", 2000),
                            distanceMeters = step.number("distanceMeters"),
                            durationSeconds = step.number("durationSeconds"),
                            from = readInteger(wayPoints, 0),
                            to = readInteger(wayPoints, 1),
                            maneuverType = maneuverType,
                            streetName = streetName,
                            exitNumber = exitNumber,
                        )
                    },
                distanceMeters = route.number("distanceMeters"),
                durationSeconds = route.number("durationSeconds"),
                calculatedAt = route.exactLong("calculatedAt"),
                expiresAt = route.exactLong("expiresAt"),
            )
        // calculatedAt may be at most one minute ahead of now. expiresAt must be strictly after
        // now, so expiresAt equal to now is rejected, unless allowExpiredSavedRoute is set.
        require(parsed.calculatedAt <= now + MAX_CLOCK_SKEW_MS && (allowExpiredSavedRoute || parsed.expiresAt > now))
        return NavigationResult(parsed, arrivedAt = arrivedAt)
    }

    private fun JSONObject.number(property: String): Double {
        // Accepts any JSON Number. The finiteness check rejects NaN and infinite values.
        val number = get(property) as? Number ?: error("Expected finite route number")
        return number.toDouble().also { value -> require(value.isFinite()) }
    }

    private fun JSONObject.integerOrNull(
        property: String,
        range: IntRange,
    ): Int? {
        // A missing or null value yields null, and a present value outside range throws.
        if (!has(property) || isNull(property)) return null
        return exactInt(property).also { value -> require(value in range) }
    }

    // Way point indices may arrive as Int or Long; both must fit a non-negative Int.
    private fun readInteger(
        array: JSONArray,
        index: Int,
    ): Int =
        when (val value = array.get(index)) {
            is Int -> value
            is Long -> value.also { require(it in 0L..Int.MAX_VALUE.toLong()) }.toInt()
            else -> error("Invalid range")
        }

    private const val MIN_ROUTE_POINTS = 2
    /**
     * One minute of clock-skew tolerance, applied to both arrivedAt and calculatedAt.
     */
    private const val MAX_CLOCK_SKEW_MS = 60_000L
}
