package mx.com.belvera.app

/**
 * Declaration order fixes each constant's ordinal.
 */
enum class PeriodoAvisos { DIA, MES, TODOS }
