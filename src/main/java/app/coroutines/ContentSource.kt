package app.coroutines

import data.DataSource

/**
 * A source whose calls the suspending helpers of this package hand on to its data source.
 */
open class ContentSource(val dataSource: DataSource)
