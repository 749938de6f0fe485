/*
 * Replaces a leading "Camina " with "Dirígete " only when the maneuver type is 11.
 */
package com.bravatro.delivery.core

internal fun drivingInstructionText(instruction: String, maneuverType: Int?): String {
    if (maneuverType != 11 || !instruction.startsWith("Camina ", ignoreCase = true)) {
        return instruction
    }
    return "Dirígete ${instruction.substring(7)}"
}
