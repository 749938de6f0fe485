/*
 * Draws the rider's motorcycle marker into a fixed 112 by 128 bitmap using plain canvas calls.
 * Three local helpers share one Paint and one Canvas. shape draws an optional white shadowed halo,
 * then a fill, then an ink outline. round and line build paths and draw with that same paint.
 * Later parts paint over earlier ones, so the drawing order sets what shows. Because the paint is
 * reused, each helper sets the style, color and shadow it needs before drawing.
 */
package com.bravatro.delivery.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.DisplayMetrics

const val BANDI_MOTORCYCLE_MARKER_ICON_SIZE = 0.375f

/**
 * Marcador propio del repartidor en moto, dibujado de forma nativa en un bitmap.
 */
fun bandiMotorcycleMarker(): Bitmap {
    val width = 112
    val height = 128
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
        // With the bitmap marked at the baseline 160 dpi, density-aware drawing scales it from
        // there, for example by 3 on a 480 dpi canvas.
        density = DisplayMetrics.DENSITY_DEFAULT
    }.also { bitmap ->
        val canvas = Canvas(bitmap)
        val ink = Color.rgb(22, 24, 25)
        val yellow = Color.rgb(255, 202, 24)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        fun shape(path: Path, fill: Int, outline: Float = 3f, halo: Boolean = true) {
            // This clear keeps a shadow set earlier off the fill and outline.
            paint.clearShadowLayer()
            // Halo blanco con sombra alrededor de la figura.
            if (halo) {
                paint.style = Paint.Style.STROKE
                paint.color = Color.WHITE
                // The halo stroke is centred on the same path as the outline and is 6 wider. With
                // the default 3 it is 9 wide, so white shows 3 pixels beyond the ink on each side.
                paint.strokeWidth = 6f + outline
                paint.setShadowLayer(3f, 0f, 2f, Color.argb(100, 0, 0, 0))
                canvas.drawPath(path, paint)
                paint.clearShadowLayer()
            }
            paint.style = Paint.Style.FILL
            paint.color = fill
            canvas.drawPath(path, paint)
            // An outline of 0 skips the ink stroke and leaves a plain filled shape.
            if (outline > 0f) {
                paint.style = Paint.Style.STROKE
                paint.color = ink
                paint.strokeWidth = outline
                canvas.drawPath(path, paint)
            }
        }

        fun round(left: Float, top: Float, right: Float, bottom: Float, radius: Float, color: Int, outline: Float = 3f, halo: Boolean = true) {
            shape(Path().apply { addRoundRect(RectF(left, top, right, bottom), radius, radius, Path.Direction.CW) }, color, outline, halo)
        }

        // Coordinates come as x,y pairs. The first pair starts the path and each later pair adds a
        // segment, so at least two values and an even count are needed.
        fun line(color: Int, width: Float, vararg xy: Float) {
            paint.clearShadowLayer()
            paint.color = color
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = width
            canvas.drawPath(Path().apply {
                moveTo(xy[0], xy[1])
                for (index in 2 until xy.size step 2) lineTo(xy[index], xy[index + 1])
            }, paint)
        }

        // The two rounded tyres come first so that every later part covers them. Each gets a grey
        // tread line on top.
        round(48f, 8f, 64f, 37f, 7f, ink)
        round(48f, 94f, 64f, 118f, 7f, ink)
        line(Color.rgb(106, 111, 113), 3f, 56f, 10f, 56f, 31f)
        line(Color.rgb(106, 111, 113), 3f, 56f, 108f, 56f, 117f)

        shape(Path().apply {
            moveTo(48f, 29f); quadTo(56f, 24f, 64f, 29f); lineTo(69f, 72f); lineTo(66f, 108f)
            lineTo(46f, 108f); lineTo(43f, 72f); close()
        }, ink)
        // This band is drawn without a halo and after the body, so it sits on top of the body's
        // upper end.
        round(44f, 16f, 68f, 36f, 10f, yellow, 2.5f, halo = false)

        // Manubrio y extremos de hule.
        line(Color.WHITE, 12f, 25f, 34f, 39f, 29f, 73f, 29f, 87f, 34f)
        // line draws no halo. This 6-wide ink stroke therefore lies on a 12-wide white one with
        // the same points, which leaves 3 of white on each side.
        line(ink, 6f, 25f, 34f, 39f, 29f, 73f, 29f, 87f, 34f)
        line(yellow, 5f, 25f, 34f, 34f, 31f)
        line(yellow, 5f, 78f, 31f, 87f, 34f)
        round(19f, 23f, 29f, 30f, 3f, Color.rgb(194, 207, 211), 2f)
        round(83f, 23f, 93f, 30f, 3f, Color.rgb(194, 207, 211), 2f)

        // Brazos, escudo y eje.
        line(Color.WHITE, 13f, 29f, 36f, 39f, 53f, 45f, 58f)
        line(Color.WHITE, 13f, 83f, 36f, 73f, 53f, 67f, 58f)
        // The ink arms go over the white strokes drawn just before them, which gives the same halo
        // effect as the handlebar.
        line(ink, 8f, 29f, 36f, 39f, 53f, 45f, 58f)
        line(ink, 8f, 83f, 36f, 73f, 53f, 67f, 58f)
        round(40f, 49f, 72f, 86f, 12f, ink)
        // The yellow insert has no outline and no halo, so only the dark plate beneath frames it.
        round(47f, 57f, 65f, 77f, 5f, yellow, 0f, halo = false)
        line(Color.rgb(255, 241, 161), 2f, 50f, 61f, 50f, 72f)
        round(30f, 78f, 82f, 109f, 7f, yellow)
        line(Color.rgb(224, 161, 0), 2f, 35f, 104f, 77f, 104f)

        // Casco y carita.
        val helmet = Path().apply {
            moveTo(44f, 91f); cubicTo(44f, 81f, 68f, 81f, 68f, 91f); close()
        }
        // The helmet dome closes back along its flat base and is filled without an outline.
        shape(helmet, ink, 0f, halo = false)
        line(ink, 3f, 44f, 95f, 68f, 95f)
        round(45f, 99f, 67f, 102f, 1.5f, ink, 0f, halo = false)
        // drawOval does not go through the helpers, so the fill style and color are set here. The
        // last helper call has already cleared the shadow.
        paint.style = Paint.Style.FILL
        paint.color = yellow
        canvas.drawOval(48f, 86f, 51f, 87.5f, paint)
        canvas.drawOval(55f, 84.5f, 58f, 86f, paint)
        canvas.drawOval(62f, 86f, 65f, 87.5f, paint)

        val glasses = Path().apply { addOval(RectF(42f, 38f, 70f, 64f), Path.Direction.CW) }
        // The glasses come after the arms and the shield, so they cover those parts' upper ends.
        shape(glasses, yellow, 2.5f)
        val visor = Path().apply { moveTo(46f, 45f); quadTo(56f, 40f, 66f, 45f); lineTo(64f, 51f); quadTo(56f, 48f, 48f, 51f); close() }
        shape(visor, ink, 0f, halo = false)
        line(Color.rgb(255, 245, 185), 2f, 47f, 55f, 48f, 59f)
    }
}
