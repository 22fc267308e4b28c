package com.welriza.semaforo

import kotlin.math.abs

import org.json.JSONObject

/**
 * Colapsa "rebotes" del lector: la misma oferta que vuelve a salir instantes
 * despues en la misma app.
 */
object Repetidas {

    private const val SEG = 180.0   // ventana maxima entre dos lecturas del mismo rebote
    private const val PAGO = 1.0     // pesos de diferencia tolerados
    private const val KM = 1.5       // km de diferencia tolerados

    private val SIN_DECISION = setOf("", "desconocida", "inestable")

    /** Lineas de oferta, ya en orden cronologico, con los rebotes agrupados. */
    fun distintas(ofertas: List<JSONObject>): List<JSONObject> {
        // Readings without a positive ts are dropped; the stable sort keeps input order among
        // equal ts.
        val base = ofertas
            .filter { it.optDouble("ts", 0.0) > 0.0 }
            .sortedBy { it.optDouble("ts", 0.0) }
        val out = mutableListOf<JSONObject>()
        for (l in base) {
            var hayIgual = -1
            for (i in out.indices.reversed()) {
                val o = out[i]
                // out stays chronological because merges keep the first ts, so once an entry is
                // over SEG seconds older, all earlier ones are too.
                if (l.optDouble("ts", 0.0) - o.optDouble("ts", 0.0) > SEG) break
                if (o.optString("app", "") == l.optString("app", "") && misma(o, l)) {
                    hayIgual = i
                    break
                }
            }
            if (hayIgual >= 0) {
                // conviene la lectura mas completa
                out[hayIgual] = juntar(out[hayIgual], l)
            } else {
                out.add(l)
            }
        }
        return out
    }

    private fun kmTotal(o: JSONObject): Double =
        (o.optDouble("km_rec", 0.0).takeIf { !it.isNaN() } ?: 0.0) +
            (o.optDouble("km_viaje", 0.0).takeIf { !it.isNaN() } ?: 0.0)

    private fun misma(a: JSONObject, b: JSONObject): Boolean {
        // The unequal defaults keep two readings that both lack pago from matching each other.
        val dpago = abs(a.optDouble("pago", -999.0) - b.optDouble("pago", 999.0))
        if (dpago.isNaN()) return false
        // A practically identical payment is enough; otherwise kilometres must agree too.
        if (dpago <= 0.05) return true
        return dpago <= PAGO && abs(kmTotal(a) - kmTotal(b)) <= KM
    }

    private fun completa(o: JSONObject): Int {
        var s = 0
        // Trip minutes weigh more than pickup minutes; scores range 0 to 3.
        if (o.optDouble("min_viaje", 0.0) > 0.0) s += 2
        if (o.optDouble("min_rec", 0.0) > 0.0) s += 1
        return s
    }

    /**
     * A promoted reading is a copy, so nueva is untouched; otherwise ant itself receives the
     * decision.
     */
    private fun juntar(ant: JSONObject, nueva: JSONObject): JSONObject {
        // como conservamos siempre la primera (mismo ts), "mas completa" + ts
        // de la primera deja la primera si empatan, y promueve si no
        val base = if (completa(nueva) > completa(ant)) JSONObject(nueva.toString()).put("ts", ant.opt("ts"))
        else ant
        // si la nueva lectura trae una decision real, esa manda; si no, se conserva la anterior
        val da = ant.optString("decision", "")
        val db = nueva.optString("decision", "")
        // Placeholder decisions never overwrite an earlier one; if both are empty, nothing is
        // written.
        val real = if (db in SIN_DECISION) da else db
        if (real.isNotEmpty()) base.put("decision", real)
        return base
    }
}
