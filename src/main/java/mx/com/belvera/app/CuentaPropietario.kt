/*
 * Pairs untyped per-month entry maps with one exact decimal balance, saldoFavor.
 */
package mx.com.belvera.app

import java.math.BigDecimal

data class CuentaPropietario(
    val meses: List<Map<String, Any>>,
    val saldoFavor: BigDecimal,
)
