package id.dorlevex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun MainShellGoHandler10(
    selectedArticle: MutableState<String?>,
    selectedMedia: MutableIntState,
    educationCategory: MutableState<String?>,
    stack: MutableState<ArrayList<String>>
): (String) -> Unit {
    // Holders are captured by reference, so each invocation reads and updates the latest state.
    return fun(route: String) {
        mainShellGo(selectedArticle, selectedMedia, educationCategory, stack, route)
    }
}
