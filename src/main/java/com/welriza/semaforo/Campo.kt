/*
 * Immutable holder pairing a key and label with min, max bounds and a pct flag.
 */
package com.welriza.semaforo

class Campo(val clave: String, val etiqueta: String,
                 val min: Double, val max: Double, val pct: Boolean)
