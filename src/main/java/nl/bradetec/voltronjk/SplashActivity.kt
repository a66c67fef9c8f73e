/*
 * Shows a full-screen animated intro before the main screen. onCreate hides the system bars and
 * shows a custom view that draws a centred logo. After 1.5 s it switches that view to a red
 * scanner-bar animation, and at 3.2 s it opens MainActivity and finishes. Both timed steps are
 * posted to one main-looper Handler that onDestroy clears, and the view's repeating animator is
 * cancelled when the view leaves the window.
 */
package nl.bradetec.voltronjk

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import kotlin.math.abs

class SplashActivity : ComponentActivity() {

    /**
     * Bound to the main looper so the delayed steps run on the UI thread and may touch the view.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only show the splash when this activity is the task root
        if (!isTaskRoot) {
            // isTaskRoot is false when another activity lies beneath this one in the task, so
            // finishing here returns to that activity without the intro and without starting a
            // second MainActivity.
            finish()
            return
        }

        // Drawing behind the system bars and hiding them lets the view fill the whole screen; a
        // swipe brings the bars back only briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(window, window.decorView).let {
            it.hide(WindowInsetsCompat.Type.systemBars())
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val splashView = SplashView(this)
        setContentView(splashView)

        // K.I.T.T. kit scanner phase after logo
        handler.postDelayed({
            // Sets kitPhase, so onDraw takes the scanner branch from here on; the animator's
            // update listener supplies the redraws.
            splashView.startKitPhase()
        }, 1500)

        // Go to main after full animation
        handler.postDelayed({
            // Runs 1700 ms after the scanner starts, which is slightly more than one 1600 ms
            // sweep.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, 3200)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A splash left early (Back) opens nothing later and is not kept alive by its callbacks.
        handler.removeCallbacksAndMessages(null)
    }

    private class SplashView(context: Context) : View(context) {

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * decodeResource can return null; onDraw then paints only the background during the logo
         * phase.
         */
        private val logoBitmap: Bitmap? = BitmapFactory.decodeResource(resources, R.drawable.logo_voltron)
        /**
         * Fades the scanner in, gaining 0.06 per animation update up to 1. For example, 16 updates
         * give 0.96, and the 17th clamps it to 1.
         */
        private var kitAlpha = 0f
        private var kitPhase = false
        /**
         * Eye position along the bar, from 0 (left end) to 1 (right end), written by the animator.
         */
        private var scanPos = 0f
        private var animator: ValueAnimator? = null
        private val bgColor = 0xFF060B18.toInt()

        fun startKitPhase() {
            kitPhase = true
            // INFINITE with REVERSE sweeps 0→1, then 1→0, indefinitely. Each leg lasts 1600 ms at
            // constant speed because of the linear interpolator.
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 1600
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                interpolator = LinearInterpolator()
                addUpdateListener {
                    scanPos = it.animatedValue as Float
                    // The fade advances once per update, so its length in time depends on the
                    // frame rate.
                    if (kitAlpha < 1f) kitAlpha = (kitAlpha + 0.06f).coerceAtMost(1f)
                    invalidate()
                }
                start()
            }
        }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            val cx = w / 2f
            val cy = h / 2f
            canvas.drawColor(bgColor)

            if (!kitPhase) {
                // Logo
                val bmp = logoBitmap ?: return
                // Scales the logo to 60% of the view width and keeps its aspect ratio. For
                // example, a 500×200 bitmap in a 1000 px wide view gets a scale of 1.2 and is
                // drawn 600×240, centred.
                val maxW = w * 0.6f
                val scale = maxW / bmp.width
                val drawW = bmp.width * scale
                val drawH = bmp.height * scale
                val left = cx - drawW / 2f
                val top = cy - drawH / 2f
                canvas.drawBitmap(bmp,
                    Rect(0, 0, bmp.width, bmp.height),
                    RectF(left, top, left + drawW, top + drawH),
                    paint)
            } else {
                // K.I.T.T. scanner
                val barH = h * 0.055f
                // The bar is 5.5% of the view height, centred vertically, with a 12% margin on
                // each side.
                val barY = cy - barH / 2f
                val barLeft = w * 0.12f
                val barW = w - barLeft * 2f

                // Faint full bar
                paint.color = Color.argb((kitAlpha * 30).toInt(), 255, 0, 0)
                canvas.drawRoundRect(RectF(barLeft, barY, barLeft + barW, barY + barH),
                    barH / 2, barH / 2, paint)

                // LED segments
                val segments = 18
                val segGap = 3f
                // The 18 segments share the bar with 19 gaps of 3 px, one at each end and one
                // between each pair. For example, a 760 px bar gives (760 − 57) / 18 ≈ 39.06 px
                // per segment.
                val segW = (barW - segGap * (segments + 1)) / segments
                val segPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                for (i in 0 until segments) {
                    val x = barLeft + segGap + i * (segW + segGap)
                    segPaint.color = Color.argb((kitAlpha * 15).toInt(), 255, 40, 40)
                    canvas.drawRoundRect(RectF(x, barY + barH * 0.15f, x + segW, barY + barH * 0.85f), 3f, 3f, segPaint)
                }

                // Scanning eye
                val eyeW = barW * 0.12f
                // eyePos is the eye's centre. It runs from barLeft + eyeW/2 at scanPos 0 to
                // barLeft + barW − eyeW/2 at scanPos 1, so the eye stays inside the bar. With barW
                // = 760, eyeW is 91.2 and scanPos 0.5 puts the eye at barLeft + 380.
                val eyePos = barLeft + eyeW / 2f + scanPos * (barW - eyeW)

                // Wide glow
                val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                // The glow, core and dot gradients span 5, 2.4 and 0.7 eye widths, and each is
                // brighter than the last. Each one fills the whole bar shape, but CLAMP repeats
                // the transparent end colours beyond the gradient, so colour appears only around
                // eyePos.
                val glowGrad = LinearGradient(
                    eyePos - eyeW * 2.5f, 0f, eyePos + eyeW * 2.5f, 0f,
                    intArrayOf(
                        Color.TRANSPARENT,
                        Color.argb((kitAlpha * 50).toInt(), 255, 20, 20),
                        Color.argb((kitAlpha * 130).toInt(), 255, 30, 30),
                        Color.argb((kitAlpha * 50).toInt(), 255, 20, 20),
                        Color.TRANSPARENT
                    ),
                    floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
                    Shader.TileMode.CLAMP
                )
                glowPaint.shader = glowGrad
                canvas.drawRoundRect(RectF(barLeft, barY, barLeft + barW, barY + barH), barH / 2, barH / 2, glowPaint)

                // Bright eye core
                val eyePaint = Paint(Paint.ANTI_ALIAS_FLAG)
                val eyeGrad = LinearGradient(
                    eyePos - eyeW * 1.2f, 0f, eyePos + eyeW * 1.2f, 0f,
                    intArrayOf(
                        Color.TRANSPARENT,
                        Color.argb((kitAlpha * 180).toInt(), 255, 40, 40),
                        Color.argb((kitAlpha * 230).toInt(), 255, 60, 50),
                        Color.argb((kitAlpha * 180).toInt(), 255, 40, 40),
                        Color.TRANSPARENT
                    ),
                    floatArrayOf(0f, 0.2f, 0.5f, 0.8f, 1f),
                    Shader.TileMode.CLAMP
                )
                eyePaint.shader = eyeGrad
                canvas.drawRoundRect(RectF(barLeft, barY + barH * 0.1f, barLeft + barW, barY + barH * 0.9f), barH / 2, barH / 2, eyePaint)

                // Hot white center
                val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                val dotGrad = LinearGradient(
                    eyePos - eyeW * 0.35f, 0f, eyePos + eyeW * 0.35f, 0f,
                    intArrayOf(
                        Color.TRANSPARENT,
                        Color.argb((kitAlpha * 220).toInt(), 255, 80, 60),
                        Color.argb((kitAlpha * 255).toInt(), 255, 200, 180),
                        Color.argb((kitAlpha * 220).toInt(), 255, 80, 60),
                        Color.TRANSPARENT
                    ),
                    floatArrayOf(0f, 0.25f, 0.5f, 0.75f, 1f),
                    Shader.TileMode.CLAMP
                )
                dotPaint.shader = dotGrad
                canvas.drawRoundRect(RectF(barLeft, barY + barH * 0.2f, barLeft + barW, barY + barH * 0.8f), barH / 2, barH / 2, dotPaint)

                // LED segments near eye
                for (i in 0 until segments) {
                    val x = barLeft + segGap + i * (segW + segGap)
                    // Segments whose centre lies within 2.5 eye widths of the eye are redrawn
                    // brighter. Their alpha falls linearly with distance, from 200 × kitAlpha at
                    // the eye to 0 at the limit. For example, a distance of 1.25 eyeW gives 100.
                    val dist = abs(x + segW / 2f - eyePos)
                    val maxDist = eyeW * 2.5f
                    if (dist < maxDist) {
                        val intensity = (1f - dist / maxDist) * 200 * kitAlpha
                        segPaint.color = Color.argb(intensity.toInt().coerceIn(0, 255), 255, 50, 40)
                        canvas.drawRoundRect(RectF(x, barY + barH * 0.15f, x + segW, barY + barH * 0.85f), 3f, 3f, segPaint)
                    }
                }

                // "K.I.T.T." label above
                paint.color = Color.argb((kitAlpha * 220).toInt(), 255, 50, 50)
                paint.textSize = h * 0.05f
                paint.textAlign = Paint.Align.CENTER
                paint.typeface = Typeface.create("monospace", Typeface.BOLD)
                paint.letterSpacing = 0.15f
                // The text baseline sits 1.2 bar heights above the top of the bar.
                canvas.drawText("K . I . T . T .", cx, barY - barH * 1.2f, paint)

                // Subtitle below
                paint.color = Color.argb((kitAlpha * 150).toInt(), 80, 120, 180)
                paint.textSize = h * 0.025f
                paint.letterSpacing = 0.25f
                canvas.drawText("VOLTRON SYSTEMS", cx, barY + barH + barH * 2f, paint)
                // paint is shared across frames, so the letter spacing is reset after the text is
                // drawn.
                paint.letterSpacing = 0f
            }
        }

        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            // The animator repeats indefinitely, so it has to be cancelled here, or it would keep
            // invalidating a view that is no longer shown.
            animator?.cancel()
        }
    }
}
