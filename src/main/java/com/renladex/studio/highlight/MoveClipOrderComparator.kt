/*
 * Sorts editable clips by ascending order value, lowest order first.
 */
package com.renladex.studio.highlight

class MoveClipOrderComparator : Comparator<HighlightClipEditor.EditableClip> {
    override fun compare(a: HighlightClipEditor.EditableClip, b: HighlightClipEditor.EditableClip): Int =
        compareValues(a.order, b.order)
}
