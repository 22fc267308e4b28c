/*
 * Immutable settings with defaults. Being a data class, copy() can change single values, and
 * equality compares every field.
 */
package com.welriza.semaforo

data class ConfigConductor(
    val kmL: Double = 15.0,
    val gasL: Double = 23.99,
    val desgasteKm: Double = 1.0,
    val isr: Double = 0.14,
    val metaHora: Double = 150.0,
    val minHora: Double = 100.0,
    val recogidaMaxMin: Double = 10.0,
    val viajeCortoKm: Double = 6.0,
    val kmPorMin: Double = 0.4,
)
