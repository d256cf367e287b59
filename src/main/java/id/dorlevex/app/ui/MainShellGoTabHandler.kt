/*
 * Builds a callback that passes each route, with the captured stack, to mainShellGoTab.
 */
package id.dorlevex.app.ui

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun MainShellGoTabHandler(stack: MutableState<ArrayList<String>>): (String) -> Unit {
    return fun(route: String) {
        mainShellGoTab(stack, route)
    }
}
