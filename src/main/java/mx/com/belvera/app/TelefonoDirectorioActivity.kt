/*
 * Builds a scrollable contact screen with a header, a card that fills in after a background load,
 * a notice and a back button. On the IO dispatcher it gets the resident repository, prepares it,
 * and reads the directory (a coto id and a house list) plus the administrative phone entries for
 * that coto. Back on the main thread it adds call and chat buttons per entry, caseta buttons when
 * needed, and a house selector with call, chat and block actions. Calls start TelefonoActivity
 * through llamar, chats start TelefonoChatActivity, and any load error replaces the status text.
 */
package mx.com.belvera.app

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TelefonoDirectorioActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); window.statusBarColor = Ui.dark; window.navigationBarColor = Ui.bg
        // The insets listener adds the system bar insets to the base 16/14 dp padding so content
        // stays clear of the bars, and returns the insets unchanged.
        val root = Ui.col(this).apply { setBackgroundColor(Ui.bg); ViewCompat.setOnApplyWindowInsetsListener(this) { v, i -> val b=i.getInsets(WindowInsetsCompat.Type.systemBars()); v.setPadding(dp(16)+b.left,dp(14)+b.top,dp(16)+b.right,dp(14)+b.bottom); i } }
        // The root column sits inside a ScrollView, and isFillViewport stretches it to at least
        // the screen height.
        val scroller = ScrollView(this).apply { setBackgroundColor(Ui.bg); isFillViewport = true; addView(root) }; setContentView(scroller)
        val portada = Ui.col(this).apply { background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Ui.dark, Ui.green)).apply { cornerRadius = dp(22).toFloat() }; setPadding(dp(22),dp(24),dp(22),dp(24)) }
        portada.addView(Ui.text(this, "☎  TELÉFONO PLAZAVERDE", 15f, Color.WHITE, true))
        portada.addView(Ui.text(this, "Mi comunidad", 29f, Color.WHITE, true).apply { setPadding(0,dp(12),0,dp(8)) })
        portada.addView(Ui.text(this, "Habla con caseta o con otra casa", 16f, Color.rgb(224,243,231)))
        root.addView(portada, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT))
        val card = Ui.card(this).apply { background = Ui.shape(Color.rgb(235,246,239), dp(22), Color.rgb(157,197,170)) }
        root.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(16)})
        val status = Ui.text(this, "Consultando casas…", 16f, Ui.dark); card.addView(status)
        val aviso = Ui.text(this, "Al llamar a una casa, suenan los teléfonos registrados del propietario y sus familiares. Atiende el primero que contesta; los demás dejan de sonar. No es una llamada grupal.", 16f, Ui.dark).apply { setPadding(dp(16),dp(16),dp(16),dp(16)); background = Ui.shape(Color.WHITE, dp(16), Ui.line) }
        root.addView(aviso, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(16)})
        root.addView(Ui.text(this, "Comunicación por Internet · Tu número personal no se muestra", 13f, Ui.muted).apply { setPadding(dp(6),dp(16),dp(6),dp(16)) })
        root.addView(Ui.button(this, "Volver", true){finish()}, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(56)))
        lifecycleScope.launch {
            try {
                val (coto, casas, tels) = withContext(Dispatchers.IO){
                    // preparar runs before directorio on the same repository; d.first is the coto
                    // id, which is also passed to the administrative lookup.
                    val r=TelefonoRepo.residente(this@TelefonoDirectorioActivity); r.preparar(this@TelefonoDirectorioActivity); val d=r.directorio(); Triple(d.first,d.second,TelefonoAdministrativo.directorio(r,d.first))
                }
                // If the activity is already finishing when the load returns, no views are added.
                if(isFinishing) return@launch; status.text="¿Con quién quieres comunicarte?"
                // esAdmin is true only when a mobile number is stored and its loaded access has
                // administracion set; a null at either step gives false.
                val vault=Vault(this@TelefonoDirectorioActivity); val movil=vault.cargar(); val esAdmin=movil?.let{vault.cargarAcceso(it)}?.administracion == true
                tels.forEach { tel ->
                    val tc=tel.texto("id").toLong()
                    card.addView(Ui.text(this@TelefonoDirectorioActivity,tel.texto("nombre"),19f,Ui.ink,true))
                    // Only entries with llamadas == 1 get a call button, and only entries with
                    // chat == 1 get a message button.
                    if(tel.entero("llamadas")==1) card.addView(Ui.button(this@TelefonoDirectorioActivity,"☎ Llamar a ${tel.texto("nombre")}"){llamar(coto,-tc,tel.texto("nombre"))})
                    if(tel.entero("chat")==1) card.addView(Ui.button(this@TelefonoDirectorioActivity,"💬 Mensaje a ${tel.texto("nombre")}",true){startActivity(Intent(this@TelefonoDirectorioActivity,TelefonoChatActivity::class.java).putExtra("coto",coto).putExtra("casa",-tc))})
                }
                // The generic caseta button appears only for non-admins and only when no entry
                // already has the CASETA role.
                if(!esAdmin && tels.none{it.texto("rol") == "CASETA"}) card.addView(Ui.button(this@TelefonoDirectorioActivity,"☎  Llamar a caseta"){llamar(coto,0L,"Caseta")},LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(60)).apply{topMargin=dp(16);bottomMargin=dp(22)})
                card.addView(Ui.text(this@TelefonoDirectorioActivity,"LLAMAR A UNA CASA",13f,Ui.green,true))
                val spinner=SelectorTarjetas(this@TelefonoDirectorioActivity).apply{background=Ui.shape(Color.WHITE,dp(14),Ui.line);setPadding(dp(12),dp(8),dp(12),dp(8));contentDescription="Casa a la que deseas llamar"}
                // The labels keep the order of casas, so selectedItemPosition indexes straight
                // into casas.
                spinner.adapter=ArrayAdapter(this@TelefonoDirectorioActivity,android.R.layout.simple_spinner_dropdown_item,casas.map{"Casa ${it.texto("numero_casa")}"})
                card.addView(spinner,LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(58)).apply{topMargin=dp(10)})
                // getOrNull makes an out-of-range selection do nothing instead of throwing.
                val llamar=Ui.button(this@TelefonoDirectorioActivity,"☎  Llamar a la casa seleccionada"){casas.getOrNull(spinner.selectedItemPosition)?.let{llamar(coto,it.texto("id").toLong(),"Casa ${it.texto("numero_casa")}")}}
                llamar.isEnabled=casas.isNotEmpty(); card.addView(llamar,LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(12)})
                if(!esAdmin && tels.none{it.texto("rol") == "CASETA"}) card.addView(Ui.button(this@TelefonoDirectorioActivity,"💬 Mensaje a caseta",true){startActivity(Intent(this@TelefonoDirectorioActivity,TelefonoChatActivity::class.java).putExtra("coto",coto).putExtra("casa",0L))},LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(58)).apply{topMargin=dp(16)})
                if(!esAdmin) card.addView(Ui.button(this@TelefonoDirectorioActivity,"💬 Mensaje a la casa seleccionada",true){casas.getOrNull(spinner.selectedItemPosition)?.let{startActivity(Intent(this@TelefonoDirectorioActivity,TelefonoChatActivity::class.java).putExtra("coto",coto).putExtra("casa",it.texto("id").toLong()))}}.apply{isEnabled=casas.isNotEmpty()},LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(8)})
                // The toggle reads the current block state first, then offers the opposite action;
                // confirming writes !bloqueada.
                val block = Ui.button(this@TelefonoDirectorioActivity,"⛔ Bloquear / desbloquear llamadas de esta casa",true){
                    val casa=casas.getOrNull(spinner.selectedItemPosition)?:return@button
                    val destino=casa.texto("id").toLong()
                    lifecycleScope.launch{try{
                        // The repository is fetched again on IO for each tap, because the one from
                        // the initial load is not kept.
                        val r=withContext(Dispatchers.IO){TelefonoRepo.residente(this@TelefonoDirectorioActivity)}
                        val bloqueada=withContext(Dispatchers.IO){r.casaBloqueada(coto,destino)}
                        DialogoTarjetas(this@TelefonoDirectorioActivity).setTitle(if(bloqueada)"Permitir llamadas de Casa ${casa.texto("numero_casa")}" else "Bloquear llamadas de Casa ${casa.texto("numero_casa")}")
                            .setMessage("Este cambio se aplica a tu cuenta. Otros miembros de tu casa mantienen sus preferencias. Caseta siempre puede llamarte. El chat se conserva.")
                            .setPositiveButton(if(bloqueada)"Desbloquear" else "Bloquear"){_,_->lifecycleScope.launch{try{withContext(Dispatchers.IO){r.bloquearCasa(coto,destino,!bloqueada)};Toast.makeText(this@TelefonoDirectorioActivity,if(bloqueada)"Llamadas permitidas" else "Llamadas bloqueadas para tu cuenta",Toast.LENGTH_LONG).show()}catch(e:Exception){status.text=e.message}}}
                            .setNegativeButton("Cancelar",null).show()
                    }catch(e:Exception){status.text=e.message}}
                }
                // The block button is always created and disabled when there are no houses, but it
                // is added only for non-admins.
                block.isEnabled=casas.isNotEmpty(); if(!esAdmin) card.addView(block,LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply{topMargin=dp(14)})
                // With an empty house list, the selector and its buttons stay visible but
                // disabled, and this hint points to caseta.
                if(casas.isEmpty()) card.addView(Ui.text(this@TelefonoDirectorioActivity,"No hay otras casas disponibles. Puedes llamar a caseta.",15f,Ui.muted))
            }catch(e:Exception){status.text=e.message}
        }
    }
    /**
     * casa_destino follows the same scheme as the buttons: 0 for caseta, negative for
     * administrative entries, and a positive house id otherwise. saliente_residente is always true
     * here.
     */
    private fun llamar(coto:Long,casaDestino:Long,nombre:String){startActivity(Intent(this,TelefonoActivity::class.java).putExtra("saliente_residente",true).putExtra("coto",coto).putExtra("casa_destino",casaDestino).putExtra("destino_nombre",nombre))}
    /**
     * Converts dp to pixels for this activity through Ui.dp.
     */
    private fun dp(v:Int)=Ui.dp(this,v)
}
