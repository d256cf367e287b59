package id.dorlevex.app.domain

import kotlinx.serialization.Serializable

/**
 * The body area the Tanner estimate is about.
 */
@Serializable
enum class TannerArea { BREAST, PUBIC_HAIR }
