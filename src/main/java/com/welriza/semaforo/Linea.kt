/*
 * Pairs a text with four integer edges; alto is abajo minus arriba.
 */
package com.welriza.semaforo

data class Linea(
    val texto: String,
    val arriba: Int = 0,
    val abajo: Int = 0,
    val izq: Int = 0,
    val der: Int = 0,
) { val alto get() = (abajo - arriba) }
