/*
 * Renders one conversation row in a lazy list of share targets. It works like the other
 * conversation row but has its own group key and click handler type. After the change check,
 * items[index] becomes a ShareTarget.Conversation, and its name, subtitle, selection and enabled
 * state feed TargetRow. The click handler is remembered in the composition and shares the
 * selected, friendResults, sending and query holders with the other rows.
 */
package com.telravo.app.features.airole.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.telravo.app.openim.OpenIMConversationInfo

/** Row content for one conversation in the forward list. */
internal class `AiRoleForwardScreen$Content$lambda$26$3$0$$inlined$items$default$8`(

	private val items: List<OpenIMConversationInfo>,

	private val selected: SnapshotStateList<ShareTarget>,

	private val friendResults: SnapshotStateList<ShareFriend>,

	private val sending: MutableState<Boolean>,

	private val query: MutableState<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

	override fun invoke(
		scope: LazyItemScope,
		index: Int,
		composer: Composer,
		changed: Int,
	) {
		// dirty begins as the caller's change bits, and the checks below add bits only for
		// parameters the caller marked unknown.
		var dirty = changed
		sourceInformation(composer,
				"CN(it)178@8834L22:LazyDsl.kt#428nma")
		if ((changed and 0x6) == 0) {
			dirty = dirty or (if ((composer.changed(scope)))
				0x4
			else
				0x2)
		}
		if ((changed and 0x30) == 0) {
			dirty = dirty or (if ((composer.changed(index)))
				0x20
			else
				0x10)
		}
		// The row recomposes unless dirty & 0x93 equals 0x92. For example, dirty 0x12 (scope and
		// index unchanged, 0x80 clear) masks to 0x12, so the row still runs.
		if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 0x1)) {
			if (isTraceInProgress()) {
				traceEventStart(802480018, dirty, -1,
						"androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
			}
			val conv = items[index]
			composer.startReplaceGroup(-990110934)
			sourceInformation(composer,
					"CN(conv)*544@22693L18,538@22271L471:AiRoleForwardScreen.kt#9e26sk")
			val t = ShareTarget.Conversation(conv)
			val portrait = conv.faceURL
			// A showName that is empty or whitespace yields userID instead.
			val name = if ((conv.showName.isBlank())) {
				conv.userID
			} else {
				conv.showName
			}
			// Only conversationType 1 drops the subtitle.
			val subtitle = if ((conv.conversationType == 1)) {
				""
			} else {
				"\u7fa4\u804a"
			}
			val isSelected = AiRoleForwardScreen.`Content$isSelected`(selected, t)
			// At most 9 targets; rows already selected stay enabled.
			val enabled = selected.size < 9 || AiRoleForwardScreen.`Content$isSelected`(selected, t)
			sourceInformationMarkerStart(composer, -586113108, "CC(remember):AiRoleForwardScreen.kt#9igjgp")
			val targetChanged = composer.changed(t)
			var onClick = composer.rememberedValue()
			// The first composition finds Composer.Empty and stores a handler, and later passes
			// reuse it until t compares as changed.
			if (targetChanged || onClick === Composer.Empty) {
				onClick = `AiRoleForwardScreen$Content$2$4$1$5$2$1`(t, selected, friendResults, sending, query)
				composer.updateRememberedValue(onClick)
			}
			sourceInformationMarkerEnd(composer)
			TargetRow(portrait, name, subtitle, isSelected, enabled, onClick as Function0<Unit>, composer, 0x0)
			composer.endReplaceGroup()
			if (isTraceInProgress()) {
				traceEventEnd()
			}
		} else {
			composer.skipToGroupEnd()
		}
	}
}
