package com.welriza.semaforo

import java.util.Locale

/**
 * Una oferta leída de pantalla: pago, tramos de recogida y de viaje (km y
 * minutos), si es en efectivo y el extra.
 */
data class Oferta(
    val pago: Double,
    val kmRec: Double,
    val minRec: Double?,
    val kmViaje: Double,
    val minViaje: Double?,
    val efectivo: Boolean,
    // Extra que se suma al pago; cero salvo que se haya leído.
    val extra: Double = 0.0,
) {
    /** Huella de la oferta: pago y los dos tramos ordenados (menor|mayor). */
    val llave: String
        get() = String.format(Locale.US, "%.2f|%.1f|%.1f",
            pago, minOf(kmRec, kmViaje), maxOf(kmRec, kmViaje))

    /** Viaje completo: pago, km de ambos tramos y sus minutos. */
    val completa: Boolean
        get() = pago > 0 && kmViaje > 0 && kmRec > 0 &&
            (minViaje != null) && (minRec != null)

    /** ¿Parece la misma oferta que [o]? Pago a ±$1 y suma de tramos a ±1,5 km;
     *  o el mismo pago (±$0,005) con un tramo de una que iguala la suma de
     *  tramos de la otra a ±0,3 km. */
    fun pareceA(o: Oferta): Boolean =
        (Math.abs(pago - o.pago) <= 1.0 &&
            Math.abs((kmRec + kmViaje) - (o.kmRec + o.kmViaje)) <= 1.5) ||
            (Math.abs(pago - o.pago) < 0.005 && (tramoEsTotal(this, o) || tramoEsTotal(o, this)))

    /**
     * The other total must be positive. For example, a.kmRec = 5.0 with b's legs 2.0 + 3.1 = 5.1
     * differs by 0.1, which is within 0.3, so this returns true.
     */
    private fun tramoEsTotal(a: Oferta, b: Oferta): Boolean {
        val tot = b.kmRec + b.kmViaje
        return tot > 0 && (Math.abs(a.kmRec - tot) <= 0.3 || Math.abs(a.kmViaje - tot) <= 0.3)
    }
}
