package kotlinx.coroutines.selects

import kotlin.coroutines.coroutineContext

/**
 * Repeats a select expression built by [builder] for as long as the selected clause returns `true`.
 */
suspend inline fun whileSelect(crossinline builder: SelectBuilder<Boolean>.() -> Unit) {
    do {
        // A new implementation each pass, so no clauses from the previous select carry over.
        val impl = SelectImplementation<Boolean>(coroutineContext)
        builder.invoke(impl)
    } while (impl.doSelect())
}
