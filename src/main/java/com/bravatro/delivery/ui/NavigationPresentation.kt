/*
 * Turns a route, its latest progress and the guidance state flags into the display strings and
 * flags of a NavigationPresentation. navigationPresentation first checks GPS accuracy through
 * navigationGpsIsPrecise. It then decides whether guidance is active, paused or only a preview,
 * and picks one instruction by a fixed priority. Distances are formatted by navigationDistance and
 * instructions by drivingInstructionText. The result depends only on the arguments, with `now` in
 * milliseconds as the clock.
 */
package com.bravatro.delivery.ui

import com.bravatro.delivery.core.MAX_GUIDANCE_ACCURACY_METERS
import com.bravatro.delivery.core.NavigationRoute
import com.bravatro.delivery.core.RouteProgress
import com.bravatro.delivery.core.drivingInstructionText
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * Text fields are already formatted for display, while remainingSeconds keeps the raw number
 * behind `minutes`.
 */
data class NavigationPresentation(
    val instruction: String,
    val maneuverDistance: String?,
    val street: String?,
    val maneuverType: Int?,
    val exitNumber: Int?,
    val minutes: String,
    val distance: String,
    val arrivalTime: String?,
    val remainingSeconds: Double?,
    val isPaused: Boolean,
    val isOffRoute: Boolean,
    val isOffline: Boolean,
    val followingInstruction: String?,
    val followingManeuverType: Int?,
    val isGpsApproximate: Boolean,
    val isForegroundPaused: Boolean,
    val isPreview: Boolean,
    val isPreparing: Boolean,
    val isGpsStale: Boolean
)

/**
 * Defaults take accuracyMeters from the progress and navigationRequested from guiding, so a call
 * with only the first five arguments treats requesting and guiding as the same thing.
 */
internal fun navigationPresentation(
    route: NavigationRoute?,
    progress: RouteProgress?,
    guiding: Boolean,
    fresh: Boolean,
    now: Long,
    offline: Boolean = false,
    accuracyMeters: Double? = progress?.positionAccuracyMeters,
    foreground: Boolean = true,
    navigationRequested: Boolean = guiding,
    preparing: Boolean = false,
    statusMessage: String? = null
): NavigationPresentation {
    /**
     * A route whose navigationExpiresAt is not after `now` counts as no route at all, for both
     * active guidance and preview.
     */
    val liveRoute = route?.takeIf { it.navigationExpiresAt > now }
    val accurate = navigationGpsIsPrecise(accuracyMeters)
    /**
     * Progress is used only when both the given accuracy and the progress's own accuracy pass the
     * gate; with the default accuracyMeters both checks read the same value.
     */
    val preciseProgress = progress?.takeIf { accurate && navigationGpsIsPrecise(it.positionAccuracyMeters) }
    val active = preciseProgress?.takeIf {
        guiding && foreground && fresh && liveRoute != null && !it.isOffRoute && !preparing
    }
    /**
     * Any single failed condition for `active` while navigation is requested makes guidance
     * paused.
     */
    val paused = navigationRequested && active == null
    val pausedInBackground = navigationRequested && !foreground
    val gpsBlocked = navigationRequested && foreground && fresh && !accurate
    /**
     * A preview exists only when navigation is not requested, so displayed time and distance come
     * from active progress or from the whole route, never a mix.
     */
    val preview = liveRoute?.takeIf { !navigationRequested }
    val displayedSeconds = active?.remainingSeconds ?: preview?.durationSeconds
    val displayedMeters = active?.remainingMeters ?: preview?.distanceMeters
    val nextStep = preview?.steps?.firstOrNull()
    /**
     * For example, 15.0 m remaining counts as arrived whatever the maneuver type, which clears the
     * turn distance and the following step and forces maneuver type 10.
     */
    val arrived = active?.maneuverType == 10 || (active?.remainingMeters?.let { it <= 20.0 } == true)
    val nextIndex = active?.nextStepIndex
    /**
     * During guidance, the following step is the one after nextStepIndex. In preview it is the
     * second step, since the first is already the main instruction.
     */
    val nextPreviewStep = when {
        arrived -> null
        nextIndex != null -> liveRoute?.steps?.getOrNull(nextIndex + 1)
        nextStep != null -> preview?.steps?.getOrNull(1)
        else -> null
    }
    /**
     * The first matching branch wins, so a backgrounded screen hides GPS, freshness and off-route
     * states; statusMessage is shown only in the preparing, off-route or paused branches.
     */
    val instruction = when {
        pausedInBackground -> "Vuelve a esta pantalla para continuar la guía"
        gpsBlocked -> "GPS aproximado · esperando mejor precisión"
        navigationRequested && !fresh -> "Esperando una posición reciente"
        navigationRequested && preparing -> statusMessage ?: if (liveRoute == null) "Preparando tu navegación" else "Actualizando la ruta"
        preciseProgress?.isOffRoute == true && navigationRequested && fresh && offline ->
            "Necesitas conexión para recalcular"
        preciseProgress?.isOffRoute == true && navigationRequested && fresh ->
            statusMessage ?: "Comprobando la ruta"
        !paused -> when {
            arrived -> "Destino cercano: comprueba la dirección"
            active != null -> active.nextInstruction ?: "Sigue el recorrido hasta el punto de entrega"
            nextStep != null -> nextStep.instruction
            else -> "Prepara tu recorrido"
        }
        statusMessage != null -> statusMessage
        liveRoute == null -> "Esperando una ruta para continuar"
        else -> "Preparando las indicaciones"
    }
    val instructionManeuver = active?.maneuverType ?: nextStep?.maneuverType
    val spokenInstruction = drivingInstructionText(
        instruction = instruction,
        maneuverType = instructionManeuver
    )
    val turnDistance = if (arrived) null else active?.distanceToManeuverMeters?.let(::navigationDistance)
    val turnStreet = active?.streetName ?: nextStep?.streetName
    val turnManeuver = if (arrived) 10 else active?.maneuverType ?: nextStep?.maneuverType
    val turnExit = active?.exitNumber ?: nextStep?.exitNumber
    /**
     * 61 s gives ceil(61/60) = 2, shown as "2 min", and 0 s is raised to "1 min"; a null, negative
     * or non-finite value shows a dash.
     */
    val remaining = displayedSeconds
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?.let { seconds -> "${maxOf(1, kotlin.math.ceil(seconds / 60.0).toInt())} min" }
        ?: "—"
    val distance = displayedMeters?.let(::navigationDistance) ?: "Sin estimación"
    // Arrival time is only shown for at most a week ahead, keeping the timestamp sum from overflowing.
    val arrivalAt = active?.remainingSeconds
        ?.takeIf { it.isFinite() && it >= 0.0 && it <= 604_800.0 && now >= 0L && now < Long.MAX_VALUE - 604_800_000L }
        ?.let { seconds ->
            DateFormat.getTimeInstance(DateFormat.SHORT, Locale("es", "DO"))
                .format(Date(now + (1000 * seconds).toLong()))
        }
    /**
     * Unlike the off-route instruction branch, this flag also requires the screen to be in the
     * foreground.
     */
    val visibleReroute = navigationRequested && foreground && fresh && preciseProgress?.isOffRoute == true
    val nextSpokenInstruction = nextPreviewStep?.let {
        drivingInstructionText(
            instruction = it.instruction,
            maneuverType = it.maneuverType
        )
    }
    val nextManeuver = nextPreviewStep?.maneuverType
    /**
     * Follows the preparing flag only while navigation is requested, so a preview never reports
     * preparing.
     */
    val routeRecovering = navigationRequested && preparing
    val waitingForFix = navigationRequested && foreground && !fresh
    return NavigationPresentation(
        instruction = spokenInstruction,
        maneuverDistance = turnDistance,
        street = turnStreet,
        maneuverType = turnManeuver,
        exitNumber = turnExit,
        minutes = remaining,
        distance = distance,
        arrivalTime = arrivalAt,
        remainingSeconds = displayedSeconds,
        isPaused = paused,
        isOffRoute = visibleReroute,
        isOffline = offline,
        followingInstruction = nextSpokenInstruction,
        followingManeuverType = nextManeuver,
        isGpsApproximate = gpsBlocked,
        isForegroundPaused = pausedInBackground,
        isPreview = !navigationRequested,
        isPreparing = routeRecovering,
        isGpsStale = waitingForFix
    )
}

/**
 * Navigation accuracy gate: only a finite, positive accuracy of at most
 * 50 metres counts as precise. A missing accuracy value is not precise.
 */
internal fun navigationGpsIsPrecise(accuracyMeters: Double?): Boolean =
    accuracyMeters?.isFinite() == true &&
        accuracyMeters > 0.0 &&
        accuracyMeters <= MAX_GUIDANCE_ACCURACY_METERS

/**
 * Distances under a kilometre are rounded up to the next 10 metres; longer
 * distances are shown in kilometres with one decimal. Invalid values show a dash.
 */
internal fun navigationDistance(meters: Double): String =
    if (meters.isFinite() && meters >= 0.0) {
        if (meters < 1_000.0) {
            // 123.4 m becomes ceil(12.34) × 10 = 130 m, and 995 m rounds up to "1000 m" even
            // though it is under a kilometre.
            val metres = kotlin.math.ceil(meters / 10.0) * 10.0
            "${metres.toInt().coerceAtLeast(0)} m"
        } else {
            // Locale.ROOT keeps a dot as the decimal mark whatever the device locale, for example
            // 1234 m gives "1.2 km".
            String.format(Locale.ROOT, "%.1f km", meters / 1_000.0)
        }
    } else {
        "—"
    }
