/*
 * Tracks the resumed activity through lifecycle callbacks, and mostrar builds the dialog on that
 * activity. The callbacks and mostrar share three pieces of state: a weak activity reference, the
 * current dialog and a bounded set of ids already shown. Pausing the tracked activity dismisses
 * the dialog and clears the reference. instalar must run first, because mostrar does nothing while
 * no activity is tracked.
 */
package mx.com.belvera.app

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import java.lang.ref.WeakReference

/**
 * Muestra un aviso de caseta como diálogo sobre la actividad en primer plano, una sola vez por
 * aviso. Tocar el aviso abre la misma ruta que la notificación del sistema.
 */
object AvisoVisualCaseta {
  /**
   * Insertion order lets mostrar trim the oldest ids first, keeping at most 30.
   */
  private val vistos = LinkedHashSet<String>()
  private var dialogo: Dialog? = null
  /**
   * Weak, so tracking an activity does not keep it alive after it is destroyed.
   */
  private var actual = WeakReference<Activity?>(null)

  fun instalar(app: Application) {
    app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityCreated(activity: Activity, estado: Bundle?) = Unit
      override fun onActivityStarted(activity: Activity) = Unit
      override fun onActivityResumed(activity: Activity) { actual = WeakReference(activity) }
      override fun onActivityPaused(activity: Activity) {
        // Only a pause of the tracked activity clears the state, so the dialog is removed whenever
        // its activity leaves the foreground.
        if (actual.get() === activity) { actual.clear(); dialogo?.dismiss(); dialogo = null }
      }
      override fun onActivityStopped(activity: Activity) = Unit
      override fun onActivitySaveInstanceState(activity: Activity, estado: Bundle) = Unit
      override fun onActivityDestroyed(activity: Activity) = Unit
    })
  }

  fun mostrar(id: String, titulo: String, mensaje: String, abrir: Intent) {
    // Posted to the main looper so the views and dialog are built on the UI thread, whatever
    // thread the caller is on.
    Handler(Looper.getMainLooper()).post {
      val activity = actual.get() ?: return@post
      // The id is recorded only after the activity checks pass, so a notice that found no usable
      // activity can still appear on a later call. Once recorded, the same id is refused.
      if (activity.isFinishing || activity.isDestroyed || activity is TelefonoActivity ||
        activity is AccesoSuspendidoActivity || !vistos.add(id)
      ) return@post
      // The 31st id evicts the oldest one, and an evicted id could show again.
      while (vistos.size > 30) vistos.remove(vistos.first())
      // Only one dialog is kept; a new notice replaces the one on screen.
      dialogo?.dismiss()
      fun dp(a: Activity, valor: Int) = Ui.dp(a, valor)
      val popup = Dialog(activity).also { dialogo = it }
      popup.requestWindowFeature(Window.FEATURE_NO_TITLE)
      val panel = Ui.card(activity).apply {
        setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 24))
        addView(Ui.text(activity, "📣  AVISO DE TU COMUNIDAD", 14f, Ui.green, true))
        addView(Ui.text(activity, titulo.take(180), 25f, Ui.ink, true).apply {
          setPadding(0, dp(activity, 18), 0, dp(activity, 14))
        })
        val cuerpo = Ui.text(activity, mensaje.take(4000).ifBlank { "Tienes un nuevo aviso de caseta." }, 19f, Ui.ink).apply {
          setTextIsSelectable(true)
        }
        addView(ScrollView(activity).also {
          it.addView(cuerpo)
          it.isFillViewport = false
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
          // The body height is capped at the smaller of 280dp and a third of the screen height; on
          // a 2400px-tall screen the second limit is 800px.
          it.height = minOf(dp(activity, 280), activity.resources.displayMetrics.heightPixels / 3)
        })
        addView(Ui.button(activity, "Ver aviso completo") {
          popup.dismiss()
          // Copied so each tap starts a fresh Intent instead of the shared instance.
          activity.startActivity(Intent(abrir))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 58)).also { it.topMargin = dp(activity, 20) })
        addView(Ui.button(activity, "Cerrar", true) { popup.dismiss() },
          LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 54)).also { it.topMargin = dp(activity, 8) })
      }
      popup.setContentView(panel)
      popup.show()
      popup.window?.apply {
        setBackgroundDrawableResource(android.R.color.transparent)
        // The width is the smaller of 560dp and the screen width minus 32dp, which leaves a 16dp
        // margin on each side on narrow screens.
        setLayout(minOf(dp(activity, 560), activity.resources.displayMetrics.widthPixels - dp(activity, 32)),
          android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        setDimAmount(0.38f)
      }
    }
  }
}
