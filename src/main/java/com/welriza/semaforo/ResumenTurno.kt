/*
 * Builds the end-of-shift summary from logged JSON lines. Repetidas.distintas first removes
 * repeated offers. Outcome lines (a desenlace, or a verificacion whose resultado is entró) are
 * then matched to the nearest offer by app, time and payment. Each offer is counted by its color
 * and its strongest matched outcome. The resulting Resumen feeds renglones for the card text and
 * frase for speech, and both use pesos, the time formatters and the per-hour rate.
 */
package com.welriza.semaforo

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong

import org.json.JSONObject

/**
 * Cierre de turno: cuenta pura sobre las lineas ya registradas.
 *
 *  - Numeros "limpios" = neto de cada oferta.
 *  - Tiempo: min_rec/min_viaje si los hubo; si no, estimado por km a
 *    VEL_KM_MIN km por minuto.
 */
object ResumenTurno {

    const val LEYENDA = "Estimado de Semáforo con gasolina y desgaste. No es tu pago de Uber."

    /**
     * Used only when captured minutes are absent: 4 km with no min_viaje gives 4 / 0.4 = 10
     * minutes.
     */
    private const val VEL_KM_MIN = 0.4

    data class Resumen(
        val ofertas: Int,
        val verdesTomadas: Int,
        val netoVerdes: Double,
        val malasTomadas: Int,
        val netoMalas: Double,
        val minMalas: Double,
        val rojasDejadas: Int,
        val netoRojas: Double,
        val minRojas: Double,
        val sinSaber: Int,
    ) {
        /** True si hubo verdes o rojas tomadas, o rojas dejadas. */
        val hayAlgo: Boolean get() = verdesTomadas + malasTomadas + rojasDejadas > 0
    }

    /**
     * Returns null for a missing key, a JSON null or a value that doesn't parse to a number, so
     * callers can fall back with ?:.
     */
    private fun num(o: JSONObject, k: String): Double? =
        if (o.has(k) && !o.isNull(k)) o.optDouble(k, Double.NaN).takeIf { !it.isNaN() } else null

    /** Minutos de una linea: tiempo real si el lector lo capturo, si no por km. */
    fun minutos(o: JSONObject): Double {
        // Each leg falls back on its own: min_rec = 3 with only km_viaje = 2 gives 3 + 5 = 8
        // minutes. A line with neither gives the 1-minute floor.
        val rec = num(o, "min_rec") ?: (num(o, "km_rec") ?: 0.0) / VEL_KM_MIN
        val viaje = num(o, "min_viaje") ?: (num(o, "km_viaje") ?: 0.0) / VEL_KM_MIN
        return maxOf(rec + viaje, 1.0)
    }

    /** Las lineas de verificacion y desenlace no son ofertas. */
    private fun esOferta(o: JSONObject) = o.optString("decision", "") !in setOf("verificacion", "desenlace")

    /** Cruza decisiones + desenlaces con las ofertas y cuenta. */
    fun calcular(lineas: List<JSONObject>): Resumen {
        // The cruce map is keyed by indices into this de-duplicated list, so outcome lines must be
        // matched against it. The outcome lines themselves are read from the unfiltered lineas.
        val base = Repetidas.distintas(lineas.filter { esOferta(it) })
        var ofertas = 0
        // 1) cruzar por desambiguacion + tolerancia de instante
        val rang = mapOf("tomada" to 3, "dejada" to 2, "sin_saber" to 1)
        val cruce = HashMap<Int, String>() // índice de oferta -> eleccion
        for (l in lineas) {
            // Plain offers and any verificacion with another resultado are skipped here.
            val ev: String = when {
                l.optString("decision") == "desenlace" -> l.optString("resultado", "")
                l.optString("decision") == "verificacion" && l.optString("resultado") == "entró" -> "tomada"
                else -> continue
            }
            // A desenlace whose resultado is not one of the three ranked values is ignored.
            if (ev !in rang) continue
            val idx = cual(base, l)
            if (idx == null) continue
            val actual = cruce.getOrDefault(idx, "")
            if ((rang[ev] ?: 0) > (rang[actual] ?: 0)) cruce[idx] = ev
        }
        var verdesT = 0; var malasT = 0; var rojasD = 0; var sin = 0
        var netoV = 0.0; var netoM = 0.0; var netoR = 0.0
        var minM = 0.0; var minR = 0.0
        for ((i, o) in base.withIndex()) {
            ofertas++
            val color = o.optString("color", "")
            val neto = num(o, "neto") ?: 0.0
            // Only tomada on verde or rojo, and dejada on rojo, are tallied; other colors under
            // those outcomes are counted only in ofertas. An offer with no match, or with
            // sin_saber, goes to sinSaber.
            when (cruce[i]) {
                "tomada" -> if (color == "verde") { verdesT++; netoV += neto }
                            else if (color == "rojo") { malasT++; netoM += neto; minM += minutos(o) }
                "dejada" -> if (color == "rojo") { rojasD++; netoR += neto; minR += minutos(o) }
                else -> sin++
            }
        }
        return Resumen(ofertas, verdesT, netoV, malasT, netoM, minM, rojasD, netoR, minR, sin)
    }

    /** Asigna la linea oferta mas cercana en tiempo (<=180 s) con pago similar. */
    private fun cual(ofertas: List<JSONObject>, l: JSONObject): Int? {
        val ts = l.optDouble("ts", 0.0)
        val pago = l.optDouble("pago", Double.NaN)
        val app = l.optString("app", "")
        // Keeps the smallest time gap; on equal gaps the earlier index stays, because only a
        // strictly smaller d replaces it.
        var best = -1; var bestD = Double.MAX_VALUE
        ofertas.forEachIndexed { i, o ->
            if (o.optString("app", "") != app) return@forEachIndexed
            val d = abs(o.optDouble("ts", 0.0) - ts)
            if (d > 180.0) return@forEachIndexed
            // A line without pago skips this check and can match by app and time alone. An offer
            // without pago is compared as 0.
            if (!pago.isNaN() && abs(o.optDouble("pago", 0.0) - pago) > 1.0) return@forEachIndexed
            if (d < bestD) { bestD = d; best = i }
        }
        return if (best >= 0) best else null
    }

    fun pesos(x: Double): String {
        val v = x.roundToLong()
        // Groups the absolute value in US style and puts the sign before the dollar sign: -1234.6
        // rounds to -1235 and becomes -$1,235.
        val s = String.format(Locale.US, "%,d", abs(v))
        return (if (v < 0) "-$" else "$") + s
    }

    fun tiempo(min: Double): String {
        val m = min.roundToLong()
        // 125 minutes gives 2 h 5 min, and exactly 120 gives 2 h.
        return if (m >= 60) {
            val h = m / 60; val mm = m % 60
            "$h h" + (if (mm > 0) " $mm min" else "")
        } else "$m min"
    }

    /** Tiempo en palabras para decirlo en voz alta. */
    private fun tiempoVoz(min: Double): String {
        val m = min.roundToLong()
        val h = m / 60; val mm = m % 60
        // Only one hour gets the word form: 45 gives 45 minutos, 60 gives una hora, and 130 gives
        // 2 horas 10 minutos.
        val hora = if (h == 1L) "una hora" else "$h horas"
        return when { h == 0L -> "$m minutos"; mm == 0L -> hora; else -> "$hora $mm minutos" }
    }

    /**
     * The 1-minute floor prevents division by zero: 300 pesos over 90 minutes gives 200 per hour.
     */
    private fun porHora(neto: Double, min: Double) = neto * 60.0 / max(min, 1.0)

    /** Lineas cortas para mostrar en la tarjeta: qué pasó y qué costó. */
    fun renglones(r: Resumen): List<String> = buildList {
        if (r.verdesTomadas > 0)
            add("Tomaste ${r.verdesTomadas} ${if (r.verdesTomadas == 1) "verde" else "verdes"}: unos ${pesos(r.netoVerdes)} limpios.")
        if (r.rojasDejadas > 0) {
            // A total of zero or less switches to the loss wording and leaves out the per-hour
            // figure.
            val resto = if (r.netoRojas <= 0) "y salían en pérdida"
            else "por unos ${pesos(r.netoRojas)} limpios, como ${pesos(porHora(r.netoRojas, r.minRojas))} la hora"
            add("Te saltaste ${r.rojasDejadas} ${if (r.rojasDejadas == 1) "roja" else "rojas"}: te habrían comido ${tiempo(r.minRojas)} $resto.")
        }
        if (r.malasTomadas > 0)
            add("Tomaste ${r.malasTomadas} ${if (r.malasTomadas == 1) "roja" else "rojas"}: te ${if (r.malasTomadas == 1) "dejó" else "dejaron"} ${pesos(r.netoMalas)} en ${tiempo(r.minMalas)}.")
        if (r.sinSaber > 0) add("De ${r.sinSaber} no alcancé a ver si la${if (r.sinSaber == 1) "" else "s"} tomaste.")
    }

    /** Frase para voz. Conversacional, con números redondeados y "pesos". */
    fun frase(r: Resumen): String? {
        // Nothing is spoken when no offer was taken or skipped, even if sinSaber is positive.
        // Unlike renglones, sinSaber is never spoken.
        if (!r.hayAlgo) return null
        return buildList {
            add("Resumen del turno.")
            if (r.verdesTomadas > 0)
                add("Tomaste ${r.verdesTomadas} ${if (r.verdesTomadas == 1) "verde" else "verdes"}: unos ${r.netoVerdes.roundToLong()} pesos limpios.")
            if (r.rojasDejadas > 0) {
                val resto = if (r.netoRojas <= 0) "y salían en pérdida"
                else "por unos ${r.netoRojas.roundToLong()} pesos, como ${porHora(r.netoRojas, r.minRojas).roundToLong()} la hora"
                add("Te saltaste ${r.rojasDejadas} ${if (r.rojasDejadas == 1) "roja" else "rojas"}: te habrían comido ${tiempoVoz(r.minRojas)} $resto.")
            }
            if (r.malasTomadas > 0)
                add("Tomaste ${r.malasTomadas} ${if (r.malasTomadas == 1) "roja" else "rojas"}: te ${if (r.malasTomadas == 1) "dejó" else "dejaron"} ${r.netoMalas.roundToLong()} pesos en ${tiempoVoz(r.minMalas)}.")
            add("Es un estimado, no tu pago de Uber.")
        }.joinToString(" ")
    }
}
