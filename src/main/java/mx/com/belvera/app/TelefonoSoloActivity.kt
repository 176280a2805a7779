package mx.com.belvera.app

import androidx.activity.ComponentActivity

/** El teléfono administrativo sin sesión de residente (extra "bloqueo"); lo completa el trabajo de llamadas. */
class TelefonoSoloActivity : ComponentActivity()
