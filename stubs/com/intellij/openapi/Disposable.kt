/* Stand-in for the IntelliJ platform's Disposable (no registry serves the platform). */
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
