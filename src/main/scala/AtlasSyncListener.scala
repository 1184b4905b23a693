/*
 * Runs an external expect script after each successful Spark query, at most once per
 * THROTTLE_SECONDS window, and prints its output. onSuccess calls triggerImport, which checks and
 * updates lastRunTime, then runs the script and waits for it to finish. Failed queries only log
 * their message.
 */
import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.util.QueryExecutionListener
import scala.sys.process._

class AtlasSyncListener extends QueryExecutionListener {

    private val IMPORT_SCRIPT = "/opt/apache-atlas-2.4.0/hook-bin/import-hive-expect.sh"
    private val THROTTLE_SECONDS = 10
    /**
     * Epoch seconds of the last launch; starting at 0 means the first call always runs.
     */
    private var lastRunTime = 0L

    private def triggerImport(): Unit = {
        // Run the import at most once per THROTTLE_SECONDS
        val now = System.currentTimeMillis() / 1000
        // A run at 1000 followed by a call at 1009 gives 9, so it is skipped; a call at 1010 runs.
        if (now - lastRunTime < THROTTLE_SECONDS) {
            println("[AtlasSync] Throttled. Skipping import.")
            return
        }

        // Set before launching, so a failed script still blocks retries for the window.
        lastRunTime = now

        println("[AtlasSync] Running import-hive-expect.sh...")

        val command = Seq("expect", IMPORT_SCRIPT)
        println(s"[AtlasSync] Command array: ${command.mkString(" ")}")

        val processBuilder = Process(command)
        println(s"[AtlasSync] Full command: ${processBuilder.toString()}")

        val output = new StringBuilder
        val error = new StringBuilder
        
        val logger = ProcessLogger(
            out => output.append(out + "\n"),
            err => error.append(err + "\n")
        )
        
        // Blocks until the script exits, so the listener's caller waits for the whole import.
        val exitCode = processBuilder.!(logger)
        val outResult = output.toString().trim
        val errResult = error.toString().trim

        println(s"[AtlasSync] Exit code: $exitCode")
        println(s"[AtlasSync] Stdout: $outResult")
        if (errResult.nonEmpty) {
            println(s"[AtlasSync] Stderr: $errResult")
        }

        exitCode match {
            case 0 => println(s"[AtlasSync] \u2705 Sync successful: $outResult")
            case code => println(s"[AtlasSync] \u274c Sync failed with code $code: $outResult")
        }

    }

    override def onSuccess(funcName: String, qe: QueryExecution, durationNs: Long): Unit = {
        triggerImport()
    }

    override def onFailure(funcName: String, qe: QueryExecution, exception: Exception): Unit = {
        println(s"[AtlasSync] Query failed: ${exception.getMessage}")
    }
}
