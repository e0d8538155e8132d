/*
 * Stand-in for the IntelliJ platform's message bus: topics, connections tied to a parent
 * Disposable, and a publisher that calls every subscriber of a topic.
 */
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBus {
    private val connections = CopyOnWriteArrayList<MessageBusConnection>()

    fun connect(parentDisposable: Disposable): MessageBusConnection =
        MessageBusConnection(this).also {
            connections.add(it)
            Disposer.register(parentDisposable, it)
        }

    internal fun disconnect(connection: MessageBusConnection) = connections.remove(connection)

    /** A listener whose calls reach every handler subscribed to [topic]. */
    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        topic.listenerClass.cast(
            Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
                for (c in connections) c.handlers(topic).forEach { method.invoke(it, *(args ?: emptyArray())) }
                null
            },
        )
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
        subscriptions.add(topic to handler)
    }

    internal fun handlers(topic: Topic<*>) = subscriptions.filter { it.first === topic }.map { it.second }

    override fun dispose() {
        bus.disconnect(this)
    }
}
