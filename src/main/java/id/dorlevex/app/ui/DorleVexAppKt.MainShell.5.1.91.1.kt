package id.dorlevex.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Binds mainShellGo to these four states so it can be passed as a (String) -> Unit callback.
 */
internal class MainShellGoReference91(
    private val selectedArticle: MutableState<String>,
    private val selectedMedia: MutableIntState,
    private val educationCategory: MutableState<String>,
    private val stack: MutableState<ArrayList<String>>
) : (String) -> Unit {

    override fun invoke(arg: String) {
        mainShellGo(selectedArticle, selectedMedia, educationCategory, stack, arg)
    }

}
