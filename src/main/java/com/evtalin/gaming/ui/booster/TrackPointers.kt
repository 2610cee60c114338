/*
 * Listens to raw pointer events without end. It mirrors current touch positions into a shared
 * list, records the peak simultaneous touch count, and times press-to-release latency in
 * milliseconds.
 */
package com.evtalin.gaming.ui.booster

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.trackPointers(
    points: SnapshotStateList<Offset>,
    maxPointers: MutableState<Int>,
    lastDown: MutableState<Long>,
    lastLatencyMs: MutableState<Long?>
) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            // The list is rebuilt for each event, so it holds only pointers reported in the latest
            // event.
            points.clear()
            event.changes.forEach { change -> points.add(change.position) }
            // maxPointers — track the highest simultaneous touch count seen.
            if (event.changes.size > maxPointers.value) {
                maxPointers.value = event.changes.size
            }
            when (event.type) {
                PointerEventType.Press -> lastDown.value = System.nanoTime()
                PointerEventType.Release -> {
                    // Zero marks no pending press, so a release without a recorded press leaves
                    // latency unchanged.
                    if (lastDown.value > 0L) {
                        // Integer division truncates to whole milliseconds: 2,499,999 ns becomes
                        // 2.
                        lastLatencyMs.value = (System.nanoTime() - lastDown.value) / 1_000_000
                        lastDown.value = 0L
                    }
                }
            }
        }
    }
}
