package mx.com.belvera.app

/** Un recibo de pago del propietario: su folio y los nombres que se imprimen en él. */
data class ReciboPropietario(val folio: String, val propietario: String, val comunidad: String)
