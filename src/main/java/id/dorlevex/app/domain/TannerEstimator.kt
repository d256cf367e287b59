package id.dorlevex.app.domain

/**
 * Pure logic for the optional, on-device Tanner-stage estimator. The user picks
 * the image that best matches them; this maps their choice to a stage.
 */
object TannerEstimator {

    /**
     * Maps an image the user picked (position 0..4 = stage 1..5) to a stage
     * number, or null when nothing valid was chosen.
     */
    fun stageForAnswerIndex(index: Int?): Int? =
        if (index == null || index !in 0..4) null else index + 1
}
