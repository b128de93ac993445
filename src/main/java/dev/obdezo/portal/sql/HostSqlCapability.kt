/*
 * Holds the capability name string for the host SQL driver service.
 */
@file:JvmName("HostSqlDriverKt")

package dev.obdezo.portal.sql

public const val HOST_SQL_CAPABILITY: String = "HostSqlDriver@1"
