/*
 * Tests the driver end to end across two Zipline endpoints linked to each other in memory, and
 * tests the cursor's null readings on its own.
 */
package dev.obdezo.portal.sql

import app.cash.sqldelight.db.QueryResult
import app.cash.zipline.ZiplineScope
import app.cash.zipline.internal.bridge.CallChannel
import app.cash.zipline.internal.bridge.Endpoint
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.modules.EmptySerializersModule

class HostBackedSqlDriverTest {
    @Test
    fun sqlDelightStatementsRunThroughTheTakenDriver() = runBlocking {
        // Acts as the fake table: an insert appends its arguments as a row, and a select returns a
        // copy of every row.
        val table = mutableListOf<SqlRow>()
        var closed = false
        val hostDriver = object : HostSqlDriver {
            override suspend fun execute(sql: String, args: List<String?>): SqlRows {
                // Forces a suspension, so the call must go through the asynchronous bridge path.
                yield()
                if (sql.startsWith("insert")) table += SqlRow(args)
                // Reports the argument count as rowsAffected, so the four-argument insert returns
                // 4.
                return SqlRows(if (sql.startsWith("select")) table.toList() else listOf(), args.size.toLong())
            }

            override suspend fun executeBatch(statements: List<SqlStatement>) = SqlRows()

            override fun close() {
                closed = true
            }
        }
        // Each endpoint's channel needs the other endpoint, so the lookup is deferred until a call
        // is made.
        lateinit var guest: Endpoint
        fun channelTo(other: () -> Endpoint) = object : CallChannel {
            override fun call(encodedCall: String) = other().inboundChannel.call(encodedCall)
            override fun disconnect(instanceName: String) = other().inboundChannel.disconnect(instanceName)
        }
        val host = Endpoint(this, EmptySerializersModule(), Endpoint.EventListener(), channelTo { guest }) { guest }
        guest = Endpoint(this, EmptySerializersModule(), Endpoint.EventListener(), channelTo { host }) { host }
        // The host serves the fake driver under the capability name, and the guest takes a proxy
        // for that name, which the driver under test wraps.
        host.bind(HOST_SQL_CAPABILITY, hostDriver, hostSqlAdapter)
        val driver = HostBackedSqlDriver(guest.take(HOST_SQL_CAPABILITY, ZiplineScope(), hostSqlAdapter))

        // The bytes include a high-bit value and zero, to check that the ISO-8859-1 string form
        // brings them back unchanged.
        val bytes = byteArrayOf(-1, 0, 0x80.toByte())
        val inserted = driver.execute(null, "insert into t values (?, ?, ?, ?)", 4) {
            bindLong(0, 42)
            bindString(1, "answer")
            bindString(2, null)
            bindBytes(3, bytes)
        }.await()
        // The mapper reads only the first row, with each column read as the type it was bound as.
        val row = driver.executeQuery(null, "select * from t", { cursor ->
            cursor.next()
            QueryResult.Value(listOf(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getBytes(3)?.toList()))
        }, 0).await()
        driver.close()

        assertEquals(4, inserted)
        // The null string stays null and the bytes come back equal after the string round trip.
        assertEquals(listOf(42L, "answer", null, bytes.toList()), row)
        assertTrue(closed)
    }

    @Test
    fun cursorReadsWhatItCannotGiveAsNull() {
        val cursor = ListCursor(listOf(SqlRow(listOf("abc", null))))
        assertTrue(cursor.next().value)
        // A value that is not a number reads as null, not as an error.
        assertNull(cursor.getLong(0))
        assertNull(cursor.getString(1))
        // A column past the end of the row also reads as null.
        assertNull(cursor.getString(2))
        assertEquals(false, cursor.next().value)
    }
}
