/*
 * Reasons the gate refuses a fix, each paired with a Spanish status message suitable for display
 * while waiting for a better measurement.
 */
package com.bravatro.delivery.location

internal enum class LocationQualityRejection(val message: String) {
    INVALID_FIX("Esperando una medición de ubicación con precisión y hora válidas."),
    OLDER_FIX("Esperando una medición de ubicación más reciente."),
    LESS_PRECISE("Comprobando la precisión GPS · se conserva la última medición precisa, sin cambiar su hora."),
    IMPLAUSIBLE_JUMP("Comprobando un cambio de ubicación · esperando mediciones coherentes; la última posición no se ha renovado."),
}
