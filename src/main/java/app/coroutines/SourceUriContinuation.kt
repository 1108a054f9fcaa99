package app.coroutines

import android.net.Uri
import data.DataSource

/**
 * Calls [DataSource.callWithUri] on this source's data source from a suspending context.
 */
suspend fun ContentSource.SourceUriContinuation(uri:Uri
)=dataSource.callWithUri(uri)
