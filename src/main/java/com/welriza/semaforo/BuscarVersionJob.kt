package com.welriza.semaforo

import android.app.job.JobParameters
import android.app.job.JobService

/** Trabajo de fondo que programa [Actualizador.programar]: una pasada de [Actualizador.enFondo]. */
class BuscarVersionJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Actualizador.enFondo(this) { jobFinished(params, false) }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
