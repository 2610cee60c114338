package com.evtalin.gaming.ui

// Falls back to the package name when the app label can't be loaded
fun appLabelOrPackage(model: MainViewModel, pkg: String): String {
    return runCatching {
        val pm = model.c.appContext.packageManager
        // Flags 0 requests no extra metadata; only the label is needed.
        val info = pm.getApplicationInfo(pkg, 0)
        info.loadLabel(pm).toString()
    }.getOrDefault(pkg)
}
