package id.dorlevex.app.ui

import id.dorlevex.app.domain.BleedingCheckin

// Orders bleeding check-ins by their date.
class BleedingCheckinDateComparator : Comparator<BleedingCheckin> {
    /**
     * Equal dates compare as 0, so stable sorts keep their original order.
     */
    override fun compare(a: BleedingCheckin, b: BleedingCheckin): Int = compareValues(a.date, b.date)
}
