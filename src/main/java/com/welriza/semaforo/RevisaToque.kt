package com.welriza.semaforo

/** Revisa, cuadro a cuadro, si el toque sobre una fila llegó a abrirla. */
class RevisaToque(
    var msToque: Long,
    val msPrimerToque: Long = msToque
) {
    /** Por qué una revisión siguió o terminó. */
    enum class Paso { ESPERAR, REINTENTAR, ENTRO, NO_ENTRO, SIN_SABER }

    var intentos = 0
        private set
    private var ausentes = 0
    private var ausenteDesde = 0L

    /** Un cuadro de la cascada. [misma]: la fila del toque sigue exactamente
     *  como la dejamos. [boton]: se exhibe la barra de acción. */
    fun cuadro(ahora: Long, misma: Boolean, boton: Boolean): Paso {
        // The limit counts from the first tap, not from msToque, so retries never stretch the
        // overall 12 s window.
        if (ahora - msPrimerToque > LIMITE_MS) return Paso.SIN_SABER
        val desdeMiToque = ahora - msToque
        if (misma) {
            ausentes = 0; ausenteDesde = 0
            if (desdeMiToque < ESPERA_MS) return Paso.ESPERAR
            // The row is still unchanged after ESPERA_MS: tap again up to MAX_EXTRA times (3),
            // then give up with NO_ENTRO.
            if (intentos < MAX_EXTRA) {
                intentos++
                msToque = ahora // cada reintento tiene su propia ventana
                return Paso.REINTENTAR
            }
            return Paso.NO_ENTRO
        }
        if (boton) {
            ausentes = 0; ausenteDesde = 0
            return Paso.ESPERAR
        }
        if (ausentes == 0) ausenteDesde = ahora
        // ENTRO needs two or more absent frames spanning AUSENTE_MS, plus ESPERA_MS since the
        // latest tap. Example: tap at 0, absent at 500 and 1800 gives 1300 ≥ 1200 and 1800 ≥ 1200,
        // so ENTRO.
        ausentes++
        if (ausentes >= 2 &&
            ahora - ausenteDesde >= AUSENTE_MS &&
            desdeMiToque >= ESPERA_MS
        ) return Paso.ENTRO
        return Paso.ESPERAR
    }

    companion object {
        const val MAX_EXTRA = 3
        /** Tiempo mínimo desde el toque antes de reintentar o dar por entrada. */
        const val ESPERA_MS = 1200L
        /** Cuánto tiene que faltar el botón antes de declarar la entrada. */
        const val AUSENTE_MS = 1200L
        const val LIMITE_MS = 12_000L
    }
}
