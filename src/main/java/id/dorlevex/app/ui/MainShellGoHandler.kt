package id.dorlevex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun MainShellGoHandler(
    selectedArticle: MutableState<String?>,
    selectedMedia: MutableIntState,
    educationCategory: MutableState<String?>,
    stack: MutableState<ArrayList<String>>
): (String) -> Unit {
    // Captures the state holders rather than their values, so every route call acts on current
    // state.
    return fun(route: String) {
        mainShellGo(selectedArticle, selectedMedia, educationCategory, stack, route)
    }
}
