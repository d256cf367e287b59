package id.dorlevex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun MainShellGoHandler11(
    selectedArticle: MutableState<String?>,
    selectedMedia: MutableIntState,
    educationCategory: MutableState<String?>,
    stack: MutableState<ArrayList<String>>
): (String) -> Unit {
    // Each call passes the captured holders, never snapshots, so updates made elsewhere stay
    // visible here.
    return fun(route: String) {
        mainShellGo(selectedArticle, selectedMedia, educationCategory, stack, route)
    }
}
