/*
 * Defines a Zipline service that runs SQL with string arguments, either singly or as a batch, and
 * suspends until a SqlRows result arrives. The companion Adapter works in both directions.
 * ziplineFunctions builds a table that decodes incoming arguments and dispatches them to a real
 * driver. outboundService returns a proxy that forwards each call through an OutboundCallHandler
 * by its position in that table.
 */
package dev.obdezo.portal.sql

import app.cash.zipline.ZiplineFunction
import app.cash.zipline.ZiplineService
import app.cash.zipline.internal.bridge.OutboundCallHandler
import app.cash.zipline.internal.bridge.OutboundService
import app.cash.zipline.internal.bridge.ReturningZiplineFunction
import app.cash.zipline.internal.bridge.SuspendCallback
import app.cash.zipline.internal.bridge.SuspendingZiplineFunction
import app.cash.zipline.internal.bridge.ZiplineServiceAdapter

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.modules.SerializersModule

/**
 * SQL parameters travel as nullable strings, so typed values must already be text. close is
 * inherited from ZiplineService and takes table position 2.
 */
interface HostSqlDriver : ZiplineService {
    suspend fun execute(sql: String, args: List<String?>): SqlRows
    suspend fun executeBatch(statements: List<SqlStatement>): SqlRows

    companion object {
        /**
         * Acts as both the Zipline bridge adapter for this interface and a serializer for it. Its
         * serializers and serialName are supplied by whoever constructs it.
         */
        internal class Adapter(
            override val serializers: List<KSerializer<*>>,
            override val serialName: String,
        ) : ZiplineServiceAdapter<HostSqlDriver>(), KSerializer<HostSqlDriver> {
            override val simpleName: String = "HostSqlDriver"

            override fun ziplineFunctions(
                serializersModule: SerializersModule
            ): List<ZiplineFunction<HostSqlDriver>> {
                val stringSerializer:
                    KSerializer<String> = String.serializer()
                // Elements are nullable so that a null argument crosses the bridge as null.
                val stringListSerializer:
                    KSerializer<List<String?>> = ListSerializer(String.serializer().nullable)
                val sqlRowsSerializer:
                    KSerializer<SqlRows> = SqlRows.serializer()
                // The callback carries the SqlRows result of a suspending call back to the caller.
                val suspendCallbackSerializers: List<KSerializer<*>> = listOf(SqlRows.serializer())
                // Builds SuspendCallback's companion Adapter by reflection, typed for SqlRows
                // results. single() throws if that class has more than one constructor.
                val adapterSqlRowsSerializerSuspendCallback = Class.forName(
                    SuspendCallback::class.java.name + "\$Companion\$Adapter"
                ).constructors.single().newInstance(
                    suspendCallbackSerializers,
                    app.cash.zipline.internal.bridge.serialName(
                        "app.cash.zipline.internal.bridge.SuspendCallback",
                        suspendCallbackSerializers
                    )
                ) as KSerializer<*>
                val statementListSerializer:
                    KSerializer<List<SqlStatement>> = ListSerializer(SqlStatement.serializer())
                val unitSerializer:
                    KSerializer<Unit> = Unit.serializer()

                // List order is the call index. The proxy below sends 0 for execute, 1 for
                // executeBatch and 2 for close, so reordering these entries without changing those
                // numbers routes calls to the wrong method.
                return listOf(

                    // 0: suspend fun execute(kotlin.String, kotlin.collections.List<kotlin.String?>)
                    // : dev.obdezo.portal.sql.SqlRows
                    object : SuspendingZiplineFunction<HostSqlDriver>(
                        "kdR521Bi",
                        "suspend fun execute(kotlin.String, kotlin.collections.List<kotlin.String?>)" +
                        ": dev.obdezo.portal.sql.SqlRows",
                        listOf(stringSerializer, stringListSerializer),
                        sqlRowsSerializer,
                        adapterSqlRowsSerializerSuspendCallback,
                    ) {
                        override suspend fun callSuspending(
                            service: HostSqlDriver,
                            args: List<*>
                        ): Any? {
                            // Arguments arrive decoded in serializer-list order, so args[0] is the
                            // SQL text and args[1] is its parameter list.
                            return service.execute(
                                sql = args[0] as String,
                                args = args[1] as List<String?>
                            )
                        }
                    },

                    // 1: suspend fun executeBatch(kotlin.collections.List<dev.obdezo.portal.sql
                    // .SqlStatement>)
                    // : dev.obdezo.portal.sql.SqlRows
                    object : SuspendingZiplineFunction<HostSqlDriver>(
                        "ajfrg+fl",
                        "suspend fun executeBatch(kotlin.collections.List<dev.obdezo.portal.sql" +
                        ".SqlStatement>): dev.obdezo.portal.sql.SqlRows",
                        listOf(statementListSerializer),
                        sqlRowsSerializer,
                        adapterSqlRowsSerializerSuspendCallback,
                    ) {
                        override suspend fun callSuspending(
                            service: HostSqlDriver,
                            args: List<*>
                        ): Any? {
                            // The only argument is the whole statement list, so the batch is one
                            // call with one SqlRows result.
                            return service.executeBatch(args[0] as List<SqlStatement>)
                        }
                    },

                    // 2: fun close(): kotlin.Unit
                    object : ReturningZiplineFunction<HostSqlDriver>(
                        "moYx+T3e",
                        "fun close(): kotlin.Unit",
                        listOf(),
                        unitSerializer,
                    ) {
                        override fun call(
                            service: HostSqlDriver,
                            args: List<*>
                        ): Any? {
                            // close returns nothing, so Unit is returned explicitly to give
                            // unitSerializer a value to encode.
                            service.close()
                            return Unit
                        }
                    },
                )
            }

            /**
             * Callers receive this proxy instead of a real driver, and each method call becomes a
             * message through callHandler.
             */
            override fun outboundService(callHandler: OutboundCallHandler): HostSqlDriver {
                return GeneratedOutboundService(callHandler)
            }

            private class GeneratedOutboundService(
                override val callHandler: OutboundCallHandler,
            ) : HostSqlDriver, OutboundService {
                /**
                 * Sends index 0 with the arguments in the order the execute entry decodes them,
                 * then suspends until the result returns.
                 */
                override suspend fun execute(sql: String, args: List<String?>): SqlRows =
                    callHandler.callSuspending(this, 0, sql, args) as SqlRows

                override suspend fun executeBatch(statements: List<SqlStatement>): SqlRows =
                    callHandler.callSuspending(this, 1, statements) as SqlRows

                override fun close() {
                    // Takes the non-suspending path with no arguments, matching the
                    // ReturningZiplineFunction at index 2.
                    callHandler.call(this, 2)
                }
            }
        }
    }
}
