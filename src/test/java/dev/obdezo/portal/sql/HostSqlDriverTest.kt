package dev.obdezo.portal.sql

import app.cash.zipline.Zipline
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield

class HostSqlDriverTest {
    private var closed = false

    private val driver = object : HostSqlDriver {
        override suspend fun execute(sql: String, args: List<String?>): SqlRows {
            check(sql != "fail") { "no such table" }
            yield()
            return SqlRows(listOf(SqlRow(listOf(sql) + args)), args.size.toLong())
        }

        override suspend fun executeBatch(statements: List<SqlStatement>): SqlRows =
            SqlRows(statements.map { SqlRow(it.args) }, statements.size.toLong())

        override fun close() {
            closed = true
        }
    }

    @Test
    fun guestCallsReachTheBoundDriver() {
        val dispatcher = newSingleThreadContext("zipline")
        runBlocking(dispatcher) {
            val zipline = Zipline.create(dispatcher)
            val adapter = HostSqlDriver.Companion.Adapter(listOf(), "dev.obdezo.portal.sql.HostSqlDriver")
            zipline.bind(HOST_SQL_CAPABILITY, driver, adapter)
            zipline.quickJs.evaluate(File("stubs/guest.js").readText(), "guest.js")
            suspend fun result(call: String): String {
                val key = zipline.quickJs.evaluate("guest.$call") as String
                return withTimeout(5_000) {
                    var result: Any? = null
                    while (result == null) {
                        yield()
                        result = zipline.quickJs.evaluate("guest.result('$key')")
                    }
                    result as String
                }
            }

            assertEquals(
                """{"success":{"rows":[{"values":["select ?","a",null]}],"rowsAffected":2}}""",
                result("execute('select ?', ['a', null])"),
            )
            assertEquals(
                """{"success":{"rows":[{"values":["1"]},{"values":[]}],"rowsAffected":2}}""",
                result("executeBatch([{sql: 'insert ?', args: ['1']}, {sql: 'delete'}])"),
            )
            assertTrue(result("execute('fail', [])").contains("no such table"))
            assertEquals("""{"success":{}}""", result("close()"))
            assertTrue(closed)
            zipline.close()
        }
        dispatcher.close()
    }
}
