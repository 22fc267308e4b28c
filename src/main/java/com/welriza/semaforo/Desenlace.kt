package com.welriza.semaforo

import java.text.Normalizer

/**
 * Infiere qué pasó con una oferta leyendo el texto de la pantalla de la app de transporte:
 * la pantalla de viaje activo y la de buscar solicitudes se delatan con palabras distintas.
 * La función pura [Desenlace.pantalla] clasifica un volcado de texto; [Desenlace.Seguimiento]
 * cuenta los cuadros vistos de cada pantalla para decidir el desenlace.
 */
object Desenlace {
    /** Vigencia de un seguimiento. */
    const val LIMITE_MS = 45_000L
    /** Cuadros en que debe verse una pantalla antes de contarla. */
    private const val VISTAS = 2

    // Pantalla de BUSCAR/RECIBIR solicitudes (en línea, sin viaje activo).
    private val BUSCANDO = listOf(
        "buscando solicitud", "buscando solicitudes", "buscando viajes", "buscando pedidos",
        "esperando solicitudes", "esperando pedidos", "recibiendo pedidos", "estas en linea",
        "estas conectado",
    )
    // Pantalla de VIAJE activo. "recoger a "/"recoge a " llevan el espacio final a propósito.
    private val VIAJE = listOf(
        "recoger a ", "recoge a ",
        "recogiendo a", "ir a recoger", "ve a recoger", "ir al punto de recogida", "rumbo al punto",
        "llegaste", "llegue", "ya llegue", "iniciar viaje", "comenzar viaje", "empezar viaje",
        "desliza para", "deslizar para", "esperando al pasajero", "esperando a tu pasajero",
        "pasajero a bordo", "finalizar viaje", "terminar viaje", "completar viaje",
        "dejar a ", "deja a ", "en camino a recoger", "llegando al destino de",
        "esperando al usuario", "se notifico al usuario", "pagara en efectivo en el destino",
        "iniciar uber", "finalizar uber", "llegando al punto de", "recogiendo a",
    )

    fun normal(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace("\\p{Mn}+".toRegex(), "")

    /** Qué pantalla delata un volcado de texto: `null` = ninguna reconocible. */
    fun pantalla(texto: String): String? {
        val t = normal(texto)
        // La pantalla de viaje gana si aparecen las dos: tomaste un viaje y sigues online.
        if (VIAJE.any { it in t }) return "viaje"
        if (BUSCANDO.any { it in t }) return "buscando"
        return null
    }

    /** Lo que la app puede DECIR que pasó con una oferta. */
    enum class Paso { ESPERAR, TOMADA, DEJADA, SIN_SABER }

    /**
     * Seguimiento de UNA oferta, avanzado por los cuadros de pantalla.
     * Cuenta en cuántos cuadros se vio cada pantalla; pasado [LIMITE_MS] decide con lo visto.
     */
    class Seguimiento(val desdeMs: Long, val enViaje: Boolean = false) {
        var buscando = 0
            private set
        var viaje = 0
            private set
        fun cuadro(ahora: Long, texto: String, hayOferta: Boolean): Paso {
            if (!hayOferta) {
                when (pantalla(texto)) {
                    // Ya estabas llevando un viaje antes de la oferta: esta pantalla NO
                    // prueba que la tomaste, solo que sigues atendiendo otro.
                    "viaje" -> if (!enViaje) viaje++
                    "buscando" -> buscando++
                }
            }
            if (viaje >= VISTAS) return Paso.TOMADA
            if (buscando >= VISTAS && viaje == 0) return Paso.DEJADA
            if (ahora - desdeMs > LIMITE_MS) return cierre()
            return Paso.ESPERAR
        }

        /** Desenlace con lo visto hasta ahora: tomada si se vio viaje, dejada si solo se vio
         *  buscando, y sin saber si no se vio ninguna. */
        fun cierre(): Paso = when {
            viaje > 0 -> Paso.TOMADA
            buscando > 0 -> Paso.DEJADA
            else -> Paso.SIN_SABER
        }
    }

    fun palabra(p: Paso) = when (p) {
        Paso.TOMADA -> "tomada"; Paso.DEJADA -> "dejada"; else -> "sin_saber"
    }
}
