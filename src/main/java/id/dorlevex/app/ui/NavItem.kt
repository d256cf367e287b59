package id.dorlevex.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private top-level, so only this file can use it; equality compares route, label and icon.
 */
private data class NavItem(val route: String, val label: String, val icon: ImageVector)
