/*
 * Stand-in for the IntelliJ platform's Disposer and UserDataHolderBase: a tree of disposables,
 * where disposing a parent disposes the children registered under it first.
 */
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        synchronized(children) { children.getOrPut(parent) { ArrayList() }.add(child) }
    }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        synchronized(children) { children.remove(disposable) }?.asReversed()?.forEach(::dispose)
        disposable.dispose()
    }
}

open class UserDataHolderBase
