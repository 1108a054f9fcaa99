package app.coroutines

import data.DataSource

/**
 * Calls [DataSource.call] on this source's data source from a suspending context.
 */
suspend fun ContentSource.SourceCallContinuation()=dataSource.call()
