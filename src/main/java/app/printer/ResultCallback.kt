package app.printer

/** Gets the outcome of a connect probe; the app hands it in. */
fun interface ResultCallback {
    fun onResult(ok: Boolean)
}
