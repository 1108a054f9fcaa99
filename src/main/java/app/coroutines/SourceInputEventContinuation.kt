package app.coroutines

import android.net.Uri
import android.view.InputEvent
import data.DataSource

/**
 * Calls [DataSource.callWithInputEvent] on this source's data source from a suspending context.
 */
suspend fun ContentSource.SourceInputEventContinuation(uri:Uri,event:InputEvent
)=dataSource.callWithInputEvent(uri,event)
