// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.scheduler

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.bukkit.plugin.Plugin

interface BukkitTask {
    val isCancelled: Boolean

    fun cancel()
}

/** Main-thread tasks run as ticks pass (see tick); asynchronous ones on a thread of their own. */
class BukkitScheduler {
    private inner class Task(val plugin: Plugin, val runnable: Runnable, var due: Long, val period: Long) : BukkitTask {
        override var isCancelled = false

        override fun cancel() {
            isCancelled = true
            tasks.remove(this)
        }
    }

    private val tasks = CopyOnWriteArrayList<Task>()
    private val async = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val running = CopyOnWriteArrayList<Future<*>>()
    private var currentTick = 0L

    fun runTask(plugin: Plugin, task: Runnable): BukkitTask = runTaskTimer(plugin, task, 0, -1)

    fun runTaskTimer(plugin: Plugin, task: Runnable, delay: Long, period: Long): BukkitTask =
        Task(plugin, task, currentTick + maxOf(1, delay), period).also { tasks += it }

    fun runTaskAsynchronously(plugin: Plugin, task: Runnable): BukkitTask {
        running += async.submit {
            try {
                task.run()
            } catch (e: Exception) {
                java.util.logging.Logger.getLogger(plugin.name).log(java.util.logging.Level.WARNING, "Exception in an asynchronous task", e)
            }
        }
        return object : BukkitTask {
            override val isCancelled = false

            override fun cancel() {}
        }
    }

    fun cancelTasks(plugin: Plugin) {
        tasks.filter { it.plugin == plugin }.forEach { it.cancel() }
    }

    /** One server tick: runs the main-thread tasks that are due. */
    fun tick() {
        currentTick++
        for (task in tasks) {
            if (task.isCancelled || task.due > currentTick) continue
            if (task.period <= 0) tasks.remove(task) else task.due = currentTick + task.period
            task.runnable.run()
        }
    }

    /** Waits until every asynchronous task has finished. */
    fun awaitAsync() {
        while (running.isNotEmpty()) running.removeAt(0).get()
    }
}

abstract class BukkitRunnable : Runnable {
    private var task: BukkitTask? = null

    fun runTaskTimer(plugin: Plugin, delay: Long, period: Long): BukkitTask =
        org.bukkit.Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period).also { task = it }

    fun cancel() {
        task?.cancel()
    }
}
