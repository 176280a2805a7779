/*
 * Scales the image with pinch gestures and keeps the accumulated factor in a shared zoom holder.
 */
package mx.com.nornelia.publicidad

import android.view.ScaleGestureDetector
import android.widget.ImageView
import kotlin.jvm.internal.Ref

class ZoomFotoGaleria internal constructor(
    private val zoom: Ref.FloatRef,
    private val image: ImageView,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // The factor is kept between 1 and 4. For example, 3.5 × 1.5 = 5.25 becomes 4.
        zoom.element = (zoom.element * detector.scaleFactor).coerceIn(1f, 4f)
        image.scaleX = zoom.element
        image.scaleY = zoom.element
        return true
    }
}
