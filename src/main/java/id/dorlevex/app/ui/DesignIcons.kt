/*
 * Defines a set of outline icons as Compose ImageVectors on a 24 by 24 grid. Each public property
 * is built lazily on first access and then cached. It passes a drawing lambda to outline, which
 * runs it on a fresh PathBuilder and wraps the resulting nodes in one unfilled path drawn with a
 * black stroke.
 */
package id.dorlevex.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Ikon outline dengan stroke seragam (tebal 1,8, ujung dan sambungan bulat).
 */
object DesignIcons {
    /**
     * The viewport matches the 24dp default size, so one path unit is one dp at that size. Fill is
     * null, so closed shapes such as bolt stay hollow. With round joins, the miter limit has no
     * visible effect.
     */
    private fun outline(name: String, draw: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = PathBuilder().apply(draw).nodes,
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            strokeLineMiter = 4f
        ).build()

    /**
     * Two subpaths: a roof from (3,10) up to the apex (12,2.5) and back down, then walls that step
     * up to y 14 between x 10 and 14 to form the door.
     */
    val home: ImageVector by lazy {
        outline("Home") {
            moveTo(3f, 10f); lineTo(12f, 2.5f); lineTo(21f, 10f)
            moveTo(5.5f, 8.5f); lineTo(5.5f, 21f); lineTo(10f, 21f); lineTo(10f, 14f); lineTo(14f, 14f); lineTo(14f, 21f); lineTo(18.5f, 21f); lineTo(18.5f, 8.5f)
        }
    }

    /**
     * An L-shaped axis from (3,3) down to (22,21), followed by a separate zigzag line rising to
     * (21,6).
     */
    val showChart: ImageVector by lazy {
        outline("History") {
            moveTo(3f, 3f); lineTo(3f, 21f); lineTo(22f, 21f)
            moveTo(6f, 15.5f); lineTo(11f, 10f); lineTo(15f, 13f); lineTo(21f, 6f)
        }
    }

    /**
     * Two pages curve outward from the spine point (12,5). The final lineTo draws the spine down
     * to (12,21).
     */
    val menuBook: ImageVector by lazy {
        outline("Book") {
            moveTo(12f, 5f); curveTo(9f, 3f, 5f, 3f, 2f, 4f); lineTo(2f, 20f); curveTo(6f, 19f, 9f, 19f, 12f, 21f)
            curveTo(15f, 19f, 18f, 19f, 22f, 20f); lineTo(22f, 4f); curveTo(18f, 3f, 15f, 3f, 12f, 5f); lineTo(12f, 21f)
        }
    }

    /**
     * The head is two cubic curves meeting at x 16.2 and 7.8, approximating a circle around x 12.
     * The shoulders are one arc from (3,22) to (21,22).
     */
    val person: ImageVector by lazy {
        outline("Person") {
            moveTo(16.2f, 6.5f); curveTo(16.2f, 12.1f, 7.8f, 12.1f, 7.8f, 6.5f); curveTo(7.8f, 0.9f, 16.2f, 0.9f, 16.2f, 6.5f)
            moveTo(3f, 22f); curveTo(3f, 11.4f, 21f, 11.4f, 21f, 22f)
        }
    }

    /**
     * The four corner curves give the frame a radius of about 1.2 units.
     */
    val calendarMonth: ImageVector by lazy {
        outline("Calendar") {
            moveTo(7f, 2f); lineTo(7f, 6f); moveTo(17f, 2f); lineTo(17f, 6f)
            moveTo(3f, 9f); lineTo(21f, 9f); moveTo(5f, 4f); lineTo(19f, 4f); curveTo(20.2f, 4f, 21f, 4.8f, 21f, 6f)
            lineTo(21f, 19f); curveTo(21f, 20.2f, 20.2f, 21f, 19f, 21f); lineTo(5f, 21f); curveTo(3.8f, 21f, 3f, 20.2f, 3f, 19f)
            lineTo(3f, 6f); curveTo(3f, 4.8f, 3.8f, 4f, 5f, 4f)
        }
    }

    val notifications: ImageVector by lazy {
        outline("Bell") {
            moveTo(19f, 10f); curveTo(19f, 1f, 5f, 1f, 5f, 10f); curveTo(5f, 14f, 5f, 16f, 3f, 18f); lineTo(21f, 18f); curveTo(19f, 16f, 19f, 14f, 19f, 10f)
            moveTo(9f, 21f); curveTo(10f, 23f, 14f, 23f, 15f, 21f)
        }
    }

    /**
     * close returns from (13,10) to the start (14,2), making the bolt's outline a closed loop.
     */
    val bolt: ImageVector by lazy {
        outline("Pain") {
            moveTo(14f, 2f); lineTo(3f, 14f); lineTo(11f, 14f); lineTo(10f, 22f); lineTo(21f, 10f); lineTo(13f, 10f); close()
        }
    }

    /**
     * The shackle, body and keyhole are separate subpaths. Each corner of the body is rounded by
     * one unit.
     */
    val lock: ImageVector by lazy {
        outline("Lock") {
            moveTo(7f, 10f); lineTo(7f, 7f); curveTo(7f, 0f, 17f, 0f, 17f, 7f); lineTo(17f, 10f)
            moveTo(5f, 10f); lineTo(19f, 10f); curveTo(20f, 10f, 21f, 11f, 21f, 12f); lineTo(21f, 20f); curveTo(21f, 21f, 20f, 22f, 19f, 22f)
            lineTo(5f, 22f); curveTo(4f, 22f, 3f, 21f, 3f, 20f); lineTo(3f, 12f); curveTo(3f, 11f, 4f, 10f, 5f, 10f)
            moveTo(12f, 15f); lineTo(12f, 18f)
        }
    }

    /**
     * The flap runs from (3,5) down to (12,12) and back up. It is inset one unit so that it meets
     * the rounded corners.
     */
    val email: ImageVector by lazy {
        outline("Email") {
            moveTo(4f, 4f); lineTo(20f, 4f); curveTo(21f, 4f, 22f, 5f, 22f, 6f); lineTo(22f, 18f); curveTo(22f, 19f, 21f, 20f, 20f, 20f)
            lineTo(4f, 20f); curveTo(3f, 20f, 2f, 19f, 2f, 18f); lineTo(2f, 6f); curveTo(2f, 5f, 3f, 4f, 4f, 4f)
            moveTo(3f, 5f); lineTo(12f, 12f); lineTo(21f, 5f)
        }
    }
}
