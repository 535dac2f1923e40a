/*
 * Extensions on MainAppDatabase's KClass: schema returns the Schema object used to open the
 * database, and newInstance wraps a driver in MainAppDatabaseImpl.
 */
@file:JvmName("MainAppDatabaseImplKt")

package `in`.mellavo.admon.admon

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import `in`.mellavo.admon.MainAppDatabase
import kotlin.reflect.KClass

public val KClass<MainAppDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = MainAppDatabaseImpl.Schema

public fun KClass<MainAppDatabase>.newInstance(driver: SqlDriver): MainAppDatabase =
    MainAppDatabaseImpl(driver)
