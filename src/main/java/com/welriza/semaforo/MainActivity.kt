package com.welriza.semaforo

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Each key must match a branch in valorActual, or its current value reads as 0.0.
 */
private val CAMPOS = listOf(
    Campo("meta_hora",        "Meta por hora de viaje ($)", 20.0, 2000.0, false),
    Campo("min_hora",         "Mínimo por hora ($)", 10.0, 2000.0, false),
    Campo("isr",              "Retención (ISR+IVA), en %", 0.0, 60.0, true),
    Campo("km_l",             "Rendimiento (km por litro)", 5.0, 40.0, false),
    Campo("gas_l",            "Gasolina ($ por litro)", 10.0, 60.0, false),
    Campo("desgaste_km",      "Desgaste ($ por km)", 0.0, 10.0, false),
    Campo("recogida_max_min", "Recogida máxima en viaje corto (min)", 1.0, 60.0, false),
    Campo("viaje_corto_km",   "Viaje corto hasta (km)", 1.0, 50.0, false),
)

// Unknown keys yield 0.0
private fun valorActual(clave: String, cfg: ConfigConductor): Double = when (clave) {
    "meta_hora" -> cfg.metaHora
    "min_hora" -> cfg.minHora
    "isr" -> cfg.isr
    "km_l" -> cfg.kmL
    "gas_l" -> cfg.gasL
    "desgaste_km" -> cfg.desgasteKm
    "recogida_max_min" -> cfg.recogidaMaxMin
    "viaje_corto_km" -> cfg.viajeCortoKm
    else -> 0.0
}

// At most two decimals, without trailing zeros
private fun fmt(d: Double): String =
    BigDecimal(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/**
 * Rounds to a whole number with halves going up, so 12.5 gives $13 and -12.5 gives $-12.
 */
private fun pesos(d: Double) = "$" + Math.round(d)
