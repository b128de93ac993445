/*
 * Drives the bound host driver from the JavaScript guest stub and checks the JSON result of each
 * call, including a failed call and close.
 */
package dev.obdezo.portal.sql

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.yield

class HostSqlDriverTest {
    private var closed = false

    private val driver = object : HostSqlDriver {
        override suspend fun execute(sql: String, args: List<String?>): SqlRows {
            // Throws IllegalStateException with this message for the statement "fail", which the
            // guest receives in its result.
            check(sql != "fail") { "no such table" }
            yield()
            // Echoes the SQL followed by its arguments as one row; two arguments give rowsAffected
            // 2.
            return SqlRows(listOf(SqlRow(listOf(sql) + args)), args.size.toLong())
        }

        // The batch 'delete' has no args and comes back as an empty row, with rowsAffected
        // counting statements.
        override suspend fun executeBatch(statements: List<SqlStatement>): SqlRows =
            SqlRows(statements.map { SqlRow(it.args) }, statements.size.toLong())

        override fun close() {
            closed = true
        }
    }

    @Test
    fun guestCallsReachTheBoundDriver() = serveGuest(driver) { zipline ->
        assertEquals(
            """{"success":{"rows":[{"values":["select ?","a",null]}],"rowsAffected":2}}""",
            zipline.guest("execute('select ?', ['a', null])"),
        )
        assertEquals(
            """{"success":{"rows":[{"values":["1"]},{"values":[]}],"rowsAffected":2}}""",
            zipline.guest("executeBatch([{sql: 'insert ?', args: ['1']}, {sql: 'delete'}])"),
        )
        assertTrue(zipline.guest("execute('fail', [])").contains("no such table"))
        // close answers with an empty success and sets the flag.
        assertEquals("""{"success":{}}""", zipline.guest("close()"))
        assertTrue(closed)
    }
}
