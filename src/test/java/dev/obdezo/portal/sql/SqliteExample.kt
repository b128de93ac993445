/*
 * Shows a JDBC-backed host driver served to the JavaScript guest, along with the helpers the tests
 * use to start a Zipline and make guest calls. serveGuest binds the driver, loads the guest script
 * and runs a block. Zipline.guest starts a guest call and polls for its result. main runs a
 * create, a batch insert, a select and a close against an in-memory SQLite database.
 */
package dev.obdezo.portal.sql

import app.cash.zipline.Zipline
import java.io.File
import java.sql.DriverManager
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield

/** A HostSqlDriver over a SQLite database, through JDBC. */
class JdbcHostSqlDriver(url: String) : HostSqlDriver {
    /**
     * The connection opens in the constructor and is shared by every statement until close.
     */
    private val connection = DriverManager.getConnection(url)

    override suspend fun execute(sql: String, args: List<String?>): SqlRows =
        connection.prepareStatement(sql).use { statement ->
            args.forEachIndexed { i, arg -> statement.setString(i + 1, arg) }
            // execute returns false when there is no result set, so the update count is returned
            // instead.
            if (!statement.execute()) return SqlRows(rowsAffected = statement.updateCount.toLong())
            val result = statement.resultSet
            val rows = mutableListOf<SqlRow>()
            // Reads columns 1 through columnCount of each row as strings.
            while (result.next()) rows += SqlRow((1..result.metaData.columnCount).map(result::getString))
            SqlRows(rows)
        }

    override suspend fun executeBatch(statements: List<SqlStatement>): SqlRows =
        SqlRows(rowsAffected = statements.sumOf { execute(it.sql, it.args).rowsAffected })

    override fun close() = connection.close()
}

internal val hostSqlAdapter = HostSqlDriver.Companion.Adapter(listOf(), "dev.obdezo.portal.sql.HostSqlDriver")

/** Binds [driver] under HOST_SQL_CAPABILITY in a new Zipline, loads stubs/guest.js and runs [block]. */
fun serveGuest(driver: HostSqlDriver, block: suspend (Zipline) -> Unit) {
    // A single thread keeps the Zipline and its QuickJS engine on one thread.
    val dispatcher = newSingleThreadContext("zipline")
    runBlocking(dispatcher) {
        val zipline = Zipline.create(dispatcher)
        zipline.bind(HOST_SQL_CAPABILITY, driver, hostSqlAdapter)
        zipline.quickJs.evaluate(File("stubs/guest.js").readText(), "guest.js")
        block(zipline)
        // The Zipline is closed inside runBlocking and the dispatcher after it, once no work is
        // left.
        zipline.close()
    }
    dispatcher.close()
}

/** Has the guest make [call] and waits for what comes back to it. */
suspend fun Zipline.guest(call: String): String {
    // The guest call returns a key used below to fetch its result.
    val key = quickJs.evaluate("guest.$call")
    // Throws TimeoutCancellationException if no result arrives within 5000 ms.
    return withTimeout(5_000) {
        var result: Any? = null
        // Yields so the host coroutine can run the driver and send the answer back; the guest
        // result stays null until then.
        while (result == null) {
            yield()
            result = quickJs.evaluate("guest.result('$key')")
        }
        result as String
    }
}

/** Serves an in-memory SQLite database to the guest and prints what comes back to it. */
fun main() = serveGuest(JdbcHostSqlDriver("jdbc:sqlite::memory:")) { zipline ->
    val insert = "{sql: 'insert into fruit values (?, ?)', args: "
    // The calls run in order, so the table exists before the insert and select.
    for (call in listOf(
        "execute('create table fruit (name text, count integer)', [])",
        "executeBatch([$insert['apple', '3']}, $insert['pear', null]}])",
        "execute('select name, count from fruit', [])",
        "close()",
    )) println("$call\n  -> ${zipline.guest(call)}")
}
