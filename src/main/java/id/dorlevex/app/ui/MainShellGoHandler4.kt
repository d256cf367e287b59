package id.dorlevex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun MainShellGoHandler4(
    selectedArticle: MutableState<String?>,
    selectedMedia: MutableIntState,
    educationCategory: MutableState<String?>,
    stack: MutableState<ArrayList<String>>
): (String) -> Unit {
    // The returned function keeps the holders, not values, so state changes between calls are
    // seen.
    return fun(route: String) {
        mainShellGo(selectedArticle, selectedMedia, educationCategory, stack, route)
    }
}
