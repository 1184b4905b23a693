/*
 * Tests a Spark query execution listener, registered by class name, by capturing the shared local
 * session's Console output and polling it for expected lines; name ordering runs the failed-query
 * test first on the same buffer.
 */
import java.io.ByteArrayOutputStream
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.runners.MethodSorters
import org.junit.{FixMethodOrder, Test}
import scala.util.Try

object AtlasSyncListenerTest {
    // Spark's listener thread starts with the session and prints to the Console it inherits.
    val out = new ByteArrayOutputStream
    /**
     * Lazy, so the session and its listener thread start inside withOut on first use by a test.
     */
    lazy val spark = Console.withOut(out) {
        SparkSession.builder().master("local[1]")
            .config("spark.sql.queryExecutionListeners", "AtlasSyncListener").getOrCreate()
    }

    def awaitLine(text: String): Unit = {
        val deadline = System.currentTimeMillis() + 60000
        // Polls every 100 ms for up to 60 s; on timeout the assertion message carries the whole
        // captured output.
        while (!out.toString.contains(text) && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertTrue(s"No line with: $text\n$out", out.toString.contains(text))
    }
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AtlasSyncListenerTest {
    import AtlasSyncListenerTest._

    @Test def failedQueryIsOnlyLogged(): Unit = {
        assertTrue(Try(spark.sql("SELECT raise_error('boom')").collect()).isFailure)
        awaitLine("[AtlasSync] Query failed: ")
        // (?s) lets .* cross newlines, while the reason must share the line with "Query failed".
        assertTrue(out.toString.matches("(?s).*Query failed: [^\\n]*boom.*"))
        assertFalse(out.toString.contains("Running import"))
    }

    @Test def successfulQueryRunsImportAtMostOncePerTenSeconds(): Unit = {
        val from = out.toString.length
        spark.range(3).count()
        awaitLine("Sync successful")
        assertTrue(out.toString.indexOf("Running import") >= from)
        assertTrue(out.toString.contains("[AtlasSync] Exit code: 0"))
        spark.range(4).count()
        awaitLine("[AtlasSync] Throttled. Skipping import.")
        // Counts the whole buffer, so this also proves the earlier failed query started no import.
        assertEquals(1, "Running import".r.findAllIn(out.toString).size)
    }
}
