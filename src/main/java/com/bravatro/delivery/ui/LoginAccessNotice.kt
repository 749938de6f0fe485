/*
 * Picks from a list of problems the first one that should be shown as a login notice.
 */
package com.bravatro.delivery.ui

fun loginAccessNotice(problems: List<String>): String? {
    return problems.firstOrNull {
        // Matching is exact and case-sensitive; an empty list or no match gives null.
        it in setOf(
            "La sesión caducó. Inicia sesión de nuevo.",
            "La sesión caducó. Inicia sesión de nuevo para confirmar tus pendientes.",
            "La sesión terminó. Inicia sesión de nuevo.",
            "La sesión caducó o fue revocada. Inicia sesión de nuevo.",
            "No se pudo abrir la sesión protegida. Inicia sesión de nuevo; tus pendientes se conservan por cuenta.",
            "Usuario o contraseña incorrectos.",
        )
    }
}
