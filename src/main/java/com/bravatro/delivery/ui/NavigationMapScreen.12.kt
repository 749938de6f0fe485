package com.bravatro.delivery.ui

import androidx.compose.foundation.Canvas
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun ManeuverGlyph(type: Int?, modifier: Modifier = Modifier) {
    // 10: se muestra el icono de ubicación en lugar de una flecha dibujada
    if (type == 10) {
        Icon(
            imageVector = Icons.Default.LocationOn,
            contentDescription = maneuverLabel(type),
            modifier = modifier,
            tint = bandiYellow
        )
        return
    }

    // The Canvas has no content description parameter, so the label goes in through semantics.
    Canvas(
        modifier = modifier.semantics {
            contentDescription = maneuverLabel(type)
        }
    ) {
        // All coordinates are fractions of the canvas size, so the glyph scales with the modifier.
        val w = size.width
        val h = size.height
        val path = Path()

        // A null type is in neither set, so it draws the straight arrow.
        val isLeft = type in setOf(0, 2, 4, 12)
        val isRight = type in setOf(1, 3, 5, 13)

        // 9: giro en U en forma de horquilla
        if (type == 9) {
            path.moveTo(w * 0.25f, h * 0.9f)
            path.lineTo(w * 0.25f, h * 0.4f)
            // Both control points sit on the top edge, yet the curve peaks at 0.1h: (0.4 + 0 + 0 +
            // 0.4) / 8.
            path.cubicTo(w * 0.25f, 0f, w * 0.75f, 0f, w * 0.75f, h * 0.4f)
            path.lineTo(w * 0.75f, h * 0.8f)
            // Cabeza de flecha
            path.moveTo(w * 0.55f, h * 0.6f)
            path.lineTo(w * 0.75f, h * 0.8f)
            path.lineTo(w * 0.95f, h * 0.6f)
        }
        // Giros a izquierda/derecha
        else if (isLeft || isRight) {
            // The arm ends at xJump, which is also the arrow tip. The barbs sit 0.2w back toward
            // the centre, so a left turn has its tip at 0.15w and barbs at 0.35w.
            val xJump = if (isLeft) 0.15f else 0.85f
            val xArrow = if (isLeft) 0.35f else 0.65f

            path.moveTo(w * 0.5f, h * 0.9f)
            path.lineTo(w * 0.5f, h * 0.5f)
            path.quadraticTo(w * 0.5f, h * 0.3f, w * xJump, h * 0.3f)

            // Cabeza de flecha
            path.moveTo(w * xArrow, h * 0.1f)
            path.lineTo(w * xJump, h * 0.3f)
            path.lineTo(w * xArrow, h * 0.5f)
        } else if (type in setOf(7, 8)) {
            // Círculo con flecha de salida hacia arriba a la derecha
            drawCircle(
                color = bandiYellow,
                radius = w * 0.25f,
                center = Offset(w * 0.5f, h * 0.45f),
                style = Stroke(width = 5.dp.toPx())
            )
            // On a square canvas the stem ends at 0.7h, the circle's lowest point.
            path.moveTo(w * 0.5f, h * 0.95f)
            path.lineTo(w * 0.5f, h * 0.7f)
            path.moveTo(w * 0.65f, h * 0.25f)
            path.lineTo(w * 0.9f, h * 0.05f)
            path.moveTo(w * 0.68f, h * 0.05f)
            path.lineTo(w * 0.9f, h * 0.05f)
            path.lineTo(w * 0.9f, h * 0.27f)
        } else {
            // Recto
            path.moveTo(w * 0.5f, h * 0.9f)
            path.lineTo(w * 0.5f, h * 0.15f)
            // Cabeza de flecha
            path.moveTo(w * 0.2f, h * 0.43f)
            path.lineTo(w * 0.5f, h * 0.13f)
            path.lineTo(w * 0.8f, h * 0.43f)
        }

        drawPath(
            path = path,
            color = bandiYellow,
            style = Stroke(
                width = 5.dp.toPx(),
                cap = StrokeCap.Round
            )
        )
    }
}
