package mx.com.nornelia.publicidad

/**
 * f runs inline on the caller's context, with no dispatcher switch, so blocking work blocks the
 * caller.
 */
internal suspend fun <T> ejecutarTrabajo(f: () -> T): T = f()
