/*
 * Serves as the SQLDelight database entry point, exposing four generated query groups and
 * transactions through Transacter. The companion forwards to generated extensions, so
 * MainAppDatabase(driver) builds an instance on the given SqlDriver. Schema carries the create and
 * migrate steps for that driver.
 */
package `in`.mellavo.admon

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.mellaVo.admon.AggregatedAdUnitDataQueries
import com.mellaVo.admon.AggregatedGameDataQueries
import com.mellaVo.admon.AggregatedImpressionDataQueries
import com.mellaVo.admon.ImpressionLevelDataQueries

import `in`.mellavo.admon.admon.schema
import `in`.mellavo.admon.admon.newInstance

import kotlin.Unit

interface MainAppDatabase : Transacter {
    val aggregatedImpressionDataQueries: AggregatedImpressionDataQueries
    val impressionLevelDataQueries: ImpressionLevelDataQueries
    val aggregatedAdUnitDataQueries: AggregatedAdUnitDataQueries
    val aggregatedGameDataQueries: AggregatedGameDataQueries

    companion object {
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = MainAppDatabase::class.schema

        operator fun invoke(driver: SqlDriver): MainAppDatabase =
            MainAppDatabase::class.newInstance(driver)
    }
}
