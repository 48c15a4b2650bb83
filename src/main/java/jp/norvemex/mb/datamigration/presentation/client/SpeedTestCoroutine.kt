/*
 * Runs one speed-test pattern and reports its rate through the callback. If the platform is
 * unsupported, it hands the work to the service's request task and reports from that task's
 * result. Otherwise it runs the task directly on the first transfer connection. Both paths measure
 * time from the supplied startTime and scale the amount from SpeedTest.calculateRate to a
 * per-second rate.
 */
package jp.norvemex.mb.datamigration.presentation.client

import app.media.SpeedTestTask
import fi.iki.elonen.NanoHTTPD.Response
import speedtest.SpeedTest
import app.util.Logger.companion as Logger
import app.util.MigrationSettings.companion as MigrationSettings
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope

class SpeedTestCoroutine(
    private val service: ClientService,
    private val task: SpeedTestTask,
    private val startTime: Long,
    private val pattern: Int,
    private val callback: SpeedTest.Callback,
) {
    /**
     * Declared as an extension on CoroutineScope, so callers need a scope, though the body never
     * uses it.
     */
    suspend fun CoroutineScope.runSuspended() {
        if (!service.isPlatformSupported()) {
            service.execRequestTask("speed-test") {
                (source?.code() ?: -1).let { code ->
                    if (code == Response.Status.OK.requestStatus) {
                        val endTime = System.currentTimeMillis()
                        Logger.logDebug { "SpeedTest[pattern:$pattern] end time: $endTime" }
                        val time = endTime - startTime
                        Logger.logDebug { "SpeedTest[pattern:$pattern] time: $time" }
                        // For example, an amount of 1000 over a time of 300 gives 3333.3, which is
                        // rounded up to 3334.
                        val rate = ceil((SpeedTest.calculateRate(
                            service,
                            pattern
                        ).toDouble() / time.toDouble()) * 1000).toLong()
                        Logger.logDebug { "SpeedTest[pattern:$pattern] rate: $rate" }
                        MigrationSettings.logProcessTime(
                            service,
                            { "pattern[$pattern] time:$time rate:$rate" }
                        )
                        callback.onFinished(pattern, rate)
                    } else {
                        Logger.logDebug { "SpeedTest[pattern:$pattern] failed" }
                        callback.onFinished(pattern, -1)
                    }
                }
            }
            // Skips the direct run below; on this path the callback is reached only from the
            // lambda above.
            return
        }
        // The task has to be prepared on connection 0 before runTask, and the end time is taken
        // only after runTask returns.
        service.transferManager.connections[0].prepare(task)
        val connection = service.transferManager.connections[0]
        connection.runTask(null)
        val endTime = System.currentTimeMillis()
        Logger.logDebug { "SpeedTest[pattern:$pattern] end time: $endTime" }
        val time = endTime - startTime
        Logger.logDebug { "SpeedTest[pattern:$pattern] time: $time" }
        val rate = ceil((SpeedTest.calculateRate(
            service,
            pattern
        ).toDouble() / time.toDouble()) * 1000).toLong()
        Logger.logDebug { "SpeedTest[pattern:$pattern] rate: $rate" }
        MigrationSettings.logProcessTime(service) {
            "pattern[$pattern] time:$time rate:$rate"
        }
        callback.onFinished(pattern, rate)
    }
}
