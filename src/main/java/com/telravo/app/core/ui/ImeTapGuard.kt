/*
 * Decides whether a tap lands inside registered layout regions or nested guard containers while
 * the soft keyboard is shown. Guards form a tree: each child adds itself to its parent's list when
 * constructed, and callers set the container and attach or detach region coordinates. Queries
 * convert the tap from the guard's container space into root space. They then test it against
 * rectangles built from each attached node's root origin and pixel size.
 */
package com.telravo.app.core.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * 软键盘可见期间的点击命中守卫：按树形组织（[parent] / 子 guard），
 * 每层记录自身容器 [container] 和已注册的区域，用于判断某次点击是否落在已注册区域或子容器内。
 *
 * 区域与容器的比较统一在渲染根坐标系下进行（`LayoutCoordinates.localToRoot`）。
 */
class ImeTapGuard(private val parent: ImeTapGuard? = null) {
  private val children = mutableListOf<ImeTapGuard>()
  /**
   * Only this init adds to children and nothing in the class removes from it, so a child stays
   * listed for the parent's lifetime.
   */
  init { parent?.children?.add(this) }

  /** 本层容器的布局坐标；点击位置以它为局部坐标系 */
  internal var container: LayoutCoordinates? = null
  /** 已注册的区域，逐个做命中测试 */
  private val regions = mutableListOf<LayoutCoordinates>()

  internal fun attach(coords: LayoutCoordinates) {
    // Attaching the same coordinates twice is ignored, so a single detach removes them.
    if (coords !in regions) regions.add(coords)
  }
  internal fun detach(coords: LayoutCoordinates) { regions.remove(coords) }

  /** 点(本层容器局部坐标)是否落在本 guard 或其子 guard 的任一已注册区域内 */
  internal fun overlaps(position: Offset): Boolean {
    val c = container
    if (c == null || !c.isAttached) return false
    return overlapsRoot(c.localToRoot(position))
  }

  /** 点(本层容器局部坐标)是否落在任一子 guard 的容器内 */
  internal fun handledByChild(position: Offset): Boolean {
    val c = container
    if (c == null || !c.isAttached) return false
    return coveredByChildContainer(c.localToRoot(position))
  }

  private fun coveredByChildContainer(rootPt: Offset): Boolean {
    for (child in children) {
      val cc = child.container
      if (cc != null && cc.isAttached) {
        // For example, origin (10,20) and size 100x50 cover x from 10 to just below 110 and y from
        // 20 to just below 70, because Rect.contains excludes the right and bottom edges.
        if (Rect(cc.localToRoot(Offset.Zero), Size(cc.size.width.toFloat(), cc.size.height.toFloat())).contains(rootPt)) return true
        // 只有已挂载的子容器才继续检查其下层子容器
        if (child.coveredByChildContainer(rootPt)) return true
      }
    }
    return false
  }

  private fun overlapsRoot(rootPt: Offset): Boolean {
    for (r in regions) {
      // Detached regions are skipped but stay listed until detach is called.
      if (!r.isAttached) continue
      if (Rect(r.localToRoot(Offset.Zero), Size(r.size.width.toFloat(), r.size.height.toFloat())).contains(rootPt)) return true
    }
    for (child in children) {
      if (child.overlapsRoot(rootPt)) return true
    }
    return false
  }
}
