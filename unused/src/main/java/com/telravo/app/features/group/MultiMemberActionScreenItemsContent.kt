/*
 * Renders one row of a multi-select member list: for the member at index it checks selectedIDs by
 * userId and calls screen.MultiSelectMemberRow with a click handler that toggles that member. The
 * handler is remembered in the composer and rebuilt only when the member or its selection state
 * changes; the body is skipped when the composer reports nothing to redo.
 */
package com.telravo.app.features.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.snapshots.SnapshotStateMap

@OptIn(ComposeCompilerApi::class)
class MultiMemberActionScreenItemsContent(
  val items: List<GroupMemberItemUI>,
  val selectedIDs: SnapshotStateMap<String, GroupMemberItemUI>,
  val screen: MultiMemberActionScreen,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
   override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
      var dirty = changed
      sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
      if ((changed and 6) == 0) {
        dirty = dirty or (if (composer.changed(scope)) 4 else 2)
      }
      if ((changed and 48) == 0) {
        dirty = dirty or (if (composer.changed(index)) 32 else 16)
      }
      if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(802480018, dirty, -1,
              "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        }
        val member = items[index]
        // startReplaceGroup must be matched by endReplaceGroup before leaving the executed branch.
        composer.startReplaceGroup(-1414287188)
        sourceInformation(composer,
            "CN(member)*204@7983L307,201@7812L509:MultiMemberActionScreen.kt#2hclua")
        val isSelected = selectedIDs.containsKey(member.userId)
        sourceInformationMarkerStart(composer, -1708182589,
            "CC(remember):MultiMemberActionScreen.kt#9igjgp")
        // onClick captures isSelected, so it must be rebuilt when selection flips; a stale closure
        // would put an already selected member again instead of removing it.
        val invalid = composer.changed(member) or composer.changed(isSelected)
        var remembered = composer.rememberedValue()
        if (invalid || remembered == Composer.Empty) {
          val onClick : () -> Unit = {
            if (member.isActionable) {
              if (isSelected) {
                selectedIDs.remove(member.userId)
              } else {
                // Keyed by userId, so a repeated put for the same id replaces the entry rather
                // than duplicating it.
                selectedIDs.put(member.userId, member)
              }
            }
            Unit
          }
          composer.updateRememberedValue(onClick)
          remembered = onClick
        }
        sourceInformationMarkerEnd(composer)
        screen.MultiSelectMemberRow(
          member, isSelected, remembered as () -> Unit, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        // Skipping keeps the row from the previous composition.
        composer.skipToGroupEnd()
      }
   }
}
