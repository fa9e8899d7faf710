package dispatchers

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatcher for database and file work (the IO pool). */
object DispatcherProvider {
    val dispatcher: CoroutineDispatcher = Dispatchers.IO
}
