// Stand-in for androidx.privacysandbox's MeasurementManager as the app.coroutines helpers call it.
package data

import android.net.Uri
import android.view.InputEvent

interface DataSource {
    suspend fun call()
    suspend fun callWithUri(uri: Uri)
    suspend fun callWithInputEvent(uri: Uri, event: InputEvent)
}
