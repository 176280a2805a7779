/*
 * At process start, installs app-wide helpers, then initializes Firebase from a JSON file in the
 * assets, then calls each canales method. The canales calls run only after FirebaseApp is
 * initialized.
 */
package mx.com.belvera.app

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import mx.com.nornelia.inmueblespush.InmueblesPush
import mx.com.nornelia.serviciospush.ServiciosPush
import org.json.JSONObject

open class CotoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        EstrellaDocumentos.instalar(this)
        EmergenciaAvisos.instalar(this)
        VigilanciaAccesoCoto.instalar(this)
        AvisoVisualCaseta.instalar(this)
        IdiomaCoto.instalar(this)
        // Firebase se inicializa a mano con los datos de google-services.json de los assets
        val raiz = JSONObject(assets.open("google-services.json").bufferedReader().use { it.readText() })
        val proyecto = raiz.getJSONObject("project_info")
        val clientes = raiz.getJSONArray("client")
        // single throws unless exactly one client entry has this app's package name.
        val app = (0 until clientes.length())
            .map { clientes.getJSONObject(it) }
            .single { it.getJSONObject("client_info").getJSONObject("android_client_info").getString("package_name") == packageName }
        // Only the first api_key entry is used.
        FirebaseApp.initializeApp(
            this,
            FirebaseOptions.Builder()
                .setApplicationId(app.getJSONObject("client_info").getString("mobilesdk_app_id"))
                .setApiKey(app.getJSONArray("api_key").getJSONObject(0).getString("current_key"))
                .setProjectId(proyecto.getString("project_id"))
                .setGcmSenderId(proyecto.getString("project_number"))
                .build()
        )
        TelefonoPush.canales(this)
        AvisoCasetaPush.canales(this)
        EmergenciaAvisos.canales(this)
        ServiciosPush.canales(this)
        InmueblesPush.canales(this)
    }
}
