/*
 * Custom view that plots sensor readings as a line over a sliding time window ending at the
 * current clock time. Callers pass readings, a window length and a unit label to render, which
 * stores them and requests a redraw. onDraw then keeps only in-window readings, scales values with
 * padding, and draws a four-line grid, axis labels, and either a single dot or a connected path.
 * All sizes are given in density-independent units and converted through dp.
 */
package com.norlatia.ragiincubator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HistoryGraph(context: Context) : View(context) {
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF26372F.toInt()
        strokeWidth = dp(1f)
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF35E0A5.toInt()
        strokeWidth = dp(2.2f)
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF9AA9A3.toInt()
        textSize = dp(10f)
    }
    /**
     * Last data passed to render; onDraw reads these fields, so they only change through render.
     */
    private var points: List<SensorReading> = emptyList()
    private var rangeMs: Long = 60_000L
    private var unit: String = "°C"
    private var emptyText: String = "Waiting for sensor data"

    fun render(readings: List<SensorReading>, selectedRangeMs: Long, measurementUnit: String) {
        points = readings
        rangeMs = selectedRangeMs
        unit = measurementUnit
        // Schedules onDraw instead of drawing here, so several render calls before a frame cost
        // one draw.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Plot bounds leave a left margin for value labels and a bottom margin for time labels.
        val left = dp(42f)
        val right = width - dp(8f)
        val top = dp(14f)
        val bottom = height - dp(26f)
        // Skips drawing when the view is too small to hold a plot area.
        if (right <= left || bottom <= top) return

        // Four lines at fractions 0, 1/3, 2/3 and 1 of the plot height.
        repeat(4) { index ->
            val y = top + ((bottom - top) * index / 3f)
            canvas.drawLine(left, y, right, y, gridPaint)
        }

        val now = System.currentTimeMillis()
        // The window is recomputed from the clock on every draw, so old points slide out even
        // without new data; timestamps in the future are dropped.
        val visible = points.filter { it.timestamp in (now - rangeMs)..now }
        if (visible.isEmpty()) {
            canvas.drawText(emptyText, left, (top + bottom) / 2f, textPaint)
            canvas.drawText(unit, dp(2f), top + dp(4f), textPaint)
            canvas.drawText("now", right - dp(18f), height - dp(6f), textPaint)
            return
        }
        val minValue = visible.minOf { it.value }
        val maxValue = visible.maxOf { it.value }
        // Humidity uses a wider minimum padding around the value range.
        val pad = maxOf((maxValue - minValue) * 0.12, if (unit == "% RH") 0.5 else 0.1)
        // Example: values 20.0 to 25.0 give pad max(0.6, 0.1) = 0.6, lower 19.4 and range 6.2, so
        // the line never touches the plot edges.
        val lower = minValue - pad
        // The 0.01 floor keeps the division below from dividing by zero.
        val range = maxOf((maxValue - minValue) + pad * 2, 0.01)
        canvas.drawText(unit, dp(2f), top + dp(4f), textPaint)
        // Labels show the raw min and max, not the padded bounds.
        canvas.drawText("%.1f".format(Locale.US, maxValue), dp(2f), top + dp(18f), textPaint)
        canvas.drawText("%.1f".format(Locale.US, minValue), dp(2f), bottom, textPaint)
        canvas.drawText(
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(now - rangeMs)),
            left,
            height - dp(6f),
            textPaint
        )
        canvas.drawText("now", right - dp(18f), height - dp(6f), textPaint)

        if (visible.size == 1) {
            val point = visible.single()
            // Example: with a 60000 ms window, a point 15000 ms old maps to fraction 0.75 of the
            // plot width.
            val x = left + ((point.timestamp - (now - rangeMs)).toFloat() / rangeMs).coerceIn(0f, 1f) * (right - left)
            val y = bottom - (((point.value - lower) / range).toFloat() * (bottom - top))
            // linePaint is shared, so it is switched to FILL for the dot and restored to STROKE
            // for later path draws.
            linePaint.style = Paint.Style.FILL
            canvas.drawCircle(x, y, dp(3f), linePaint)
            linePaint.style = Paint.Style.STROKE
            return
        }

        val path = Path()
        // Points are joined in list order, not sorted by timestamp.
        visible.forEachIndexed { index, point ->
            val x = left + ((point.timestamp - (now - rangeMs)).toFloat() / rangeMs).coerceIn(0f, 1f) * (right - left)
            val y = bottom - (((point.value - lower) / range).toFloat() * (bottom - top))
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        canvas.drawPath(path, linePaint)
    }

    /**
     * Converts density-independent units to pixels using the screen density.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
