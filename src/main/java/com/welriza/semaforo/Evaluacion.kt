package com.welriza.semaforo

/** Resultado de evaluar una oferta. */
data class Evaluacion(
    val color: String,
    val neto: Double,      // ganancia neta
    val porHora: Double,   // $ por hora
    val porKm: Double,     // $ por km
    val costo: Double,     // costo de operar
    val isr: Double,       // impuestos descontados
    val costoKm: Double,   // $/km usado
    val km: Double,
    val min: Double,
    val estimado: Boolean,
    val razon: String,
)
