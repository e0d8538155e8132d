/*
 * Stand-in for the IntelliJ platform's PropertiesComponent: application-wide values kept in a
 * properties file (under idea.config.path, else the user's home), so they outlast a restart.
 */
package com.intellij.ide.util

import java.io.File
import java.util.Properties

class PropertiesComponent private constructor(private val file: File) {
    private val props = Properties().apply { if (file.isFile) file.inputStream().use { load(it) } }

    fun getValue(name: String): String? = props.getProperty(name)

    fun getInt(name: String, defaultValue: Int): Int = getValue(name)?.toIntOrNull() ?: defaultValue

    fun getBoolean(name: String, defaultValue: Boolean): Boolean = getValue(name)?.toBoolean() ?: defaultValue

    fun setValue(name: String, value: String?) {
        if (value == null) props.remove(name) else props.setProperty(name, value)
        save()
    }

    fun setValue(name: String, value: Boolean) = setValue(name, value.toString())

    /** A value equal to [defaultValue] is removed rather than stored, as in the platform. */
    fun setValue(name: String, value: Int, defaultValue: Int) =
        setValue(name, if (value == defaultValue) null else value.toString())

    @Synchronized
    private fun save() {
        file.parentFile.mkdirs()
        file.outputStream().use { props.store(it, null) }
    }

    companion object {
        private val shared by lazy {
            val dir = System.getProperty("idea.config.path") ?: (System.getProperty("user.home") + "/.zovo-science-standin")
            PropertiesComponent(File(dir, "options.properties"))
        }

        @JvmStatic
        fun getInstance(): PropertiesComponent = shared
    }
}
