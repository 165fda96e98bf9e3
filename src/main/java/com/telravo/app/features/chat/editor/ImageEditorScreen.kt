/*
 * Runs a full-screen photo editor that keeps every edit as a list of EditOp values in image-pixel
 * coordinates, plus a redo stack, and draws them over the decoded base bitmap through
 * drawEditorScene. Pointer input depends on the current tool. Brush and mosaic drags build a live
 * stroke that is committed on release. Sticker and text gestures hit-test existing ops from newest
 * to oldest and drag them, and a text tap elsewhere starts a draft. Cropping flattens the base and
 * all ops into a snapshot, reshapes a CropFrame over it with hitCropHandle and applyCropDrag, and
 * on confirm makes the re-encoded result the new base with no ops. Finishing passes the ops and
 * the current baked JPEG to the caller.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.media.rotateBitmapClockwise90
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.rememberKeyboardDismisser
import com.telravo.app.core.util.BackInterceptor
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 图片编辑器：画笔、马赛克、表情、文字与裁剪。编辑以 [EditOp] 操作列表保存，预览经 [drawEditorScene]
 * 绘制；完成时把操作列表与基底 JPEG 交给 [onDone]。
 *
 * 编辑坐标在触点时即换算到图片像素空间（[ImageGeometry]）入模型。
 */
@Composable
fun ImageEditorScreen(
  photo: PhotoItem,
  initialDoc: ImageEditDoc,
  onCancel: () -> Unit,
  onDone: (ImageEditDoc) -> Unit,
) {
  val scope = rememberCoroutineScope()
  val keyboard = rememberKeyboardDismisser()
  val keyboardController = LocalSoftwareKeyboardController.current
  val textMeasurer = rememberTextMeasurer()
  val textFocusRequester = remember { FocusRequester() }
  val defaultFontFamily = MaterialTheme.typography.bodyLarge.fontFamily

  // Stays null until decoding finishes. Every action that needs image dimensions returns early
  // while it is null.
  val baseBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
  // Starts as the document's baked JPEG and is replaced only when a changed crop is confirmed, so
  // finish() reports whichever base the current ops are drawn on.
  val bakedBaseJpeg = remember { mutableStateOf(initialDoc.bakedBaseJpeg) }
  val ops = remember { mutableStateOf(initialDoc.ops) }
  // Holds ops removed by undo, newest at the end. Every path that adds a new op clears it, so redo
  // only replays a straight undo chain.
  val redoStack = remember { mutableStateOf<List<EditOp>>(emptyList()) }
  val tool = remember { mutableStateOf(EditorTool.Brush) }
  val liveStroke = remember { mutableStateOf<EditOp?>(null) }
  val selectedSticker = remember { mutableStateOf<Long?>(null) }
  val selectedTextId = remember { mutableStateOf<Long?>(null) }
  val cropSession = remember { mutableStateOf<CropSession?>(null) }
  val isLoadFailed = remember { mutableStateOf(false) }
  val isApplying = remember { mutableStateOf(false) }
  val imageLayoutSize = remember { mutableStateOf(IntSize.Zero) }
  // Starts one past the largest id already in the document so new ops never reuse an existing id.
  // For example, ops with ids 3 and 7 start the counter at 8, and an empty document starts it at
  // 1.
  val nextId = remember { mutableStateOf((initialDoc.ops.maxOfOrNull { it.id } ?: 0L) + 1L) }

  // 当前工具的待应用样式（随工具栏切换）。
  val brushColor = remember { mutableStateOf(Color.White) }
  val brushWidth = remember { mutableStateOf(1) }
  val mosaicWidth = remember { mutableStateOf(1) }

  // 文本工具状态：草稿文字、落点（图片坐标）、颜色与字重。
  val textDraft = remember { mutableStateOf("") }
  val textDraftImagePos = remember { mutableStateOf<Offset?>(null) }
  val textColor = remember { mutableStateOf(Color.White) }
  val textWeight = remember { mutableStateOf<TextWeightOption>(TextWeightOption.Default) }

  // Keyed on photo.id, so decoding runs once per photo off the main thread. A null result shows
  // the failure text instead of leaving the spinner running forever.
  LaunchedEffect(photo.id) {
    val bitmap = withContext(Dispatchers.Default) { decodeEditImage(initialDoc, photo) }
    if (bitmap == null) {
      isLoadFailed.value = true
    } else {
      baseBitmap.value = bitmap
    }
  }

  val session = cropSession.value
  // 裁剪态下画布显示裁剪会话的工作图。
  val displayBitmap = session?.working ?: baseBitmap.value
  // Recomputed only when the shown bitmap or the layout size changes. Until a bitmap exists, a 1x1
  // placeholder at scale 1 keeps the gesture and drawing code callable.
  val geometry = remember(displayBitmap, imageLayoutSize.value) {
    displayBitmap?.let {
      ImageGeometry.fit(it.width, it.height, imageLayoutSize.value.width.toFloat(), imageLayoutSize.value.height.toFloat())
    } ?: ImageGeometry(1, 1, 1f, Offset.Zero)
  }
  // Built once per displayed bitmap, because it depends only on the pixels, not on the ops.
  val mosaicSource = remember(displayBitmap) { displayBitmap?.let { buildMosaicSource(it) } }
  val interactionSource = remember { MutableInteractionSource() }

  // Returns the current counter and then advances it. With the counter at 8, the call returns 8
  // and leaves 9 behind.
  fun nextOpId(): Long = nextId.value.also { nextId.value = it + 1 }

  /**
   * 把当前文本草稿作为一条文字操作提交。有落点则用落点，否则在图片中居中；空草稿不提交。
   * [clearDraft] 为 true 时清空草稿与落点。
   */
  fun commitTextDraft(clearDraft: Boolean = true) {
    // Trimmed before the check, so a draft made only of spaces is dropped instead of becoming an
    // empty text op.
    val text = textDraft.value.trim()
    val bitmap = baseBitmap.value
    if (text.isNotEmpty() && bitmap != null) {
      // The font size depends only on the bitmap dimensions, so all committed text on one image
      // starts at the same size.
      val fontSize = defaultTextFontSizePx(bitmap.width, bitmap.height)
      val topLeft = textDraftImagePos.value ?: run {
        val measured = measureEditorText(text, fontSize, textWeight.value, textColor.value, textMeasurer, defaultFontFamily)
        // With no tap position, the text is centered on the image. A 1000x800 bitmap with measured
        // text of 200x50 gives a top-left of (400, 375).
        Offset(bitmap.width / 2f - measured.size.width / 2f, bitmap.height / 2f - measured.size.height / 2f)
      }
      ops.value = ops.value + EditOp.Text(
        id = nextOpId(),
        text = text,
        topLeft = topLeft,
        color = textColor.value,
        weight = textWeight.value,
        fontSizePx = fontSize,
      )
      // A new op starts a new branch of history, so the redo entries no longer apply.
      redoStack.value = emptyList()
    }
    // Called with false, the draft and its anchor stay in place even though the op was added,
    // which lets the caller keep editing.
    if (clearDraft) {
      textDraft.value = ""
      textDraftImagePos.value = null
    }
  }

  // 进入裁剪：先提交文字草稿，把基底与当前全部 ops 渲染成快照，作为裁剪会话的原图与工作图，
  // 裁剪框覆盖整图。
  fun enterCrop() {
    val bitmap = baseBitmap.value ?: return
    // The check also fires for an empty draft that only has an anchor; commitTextDraft then adds
    // nothing and just clears the anchor.
    if (textDraft.value.isNotEmpty() || textDraftImagePos.value != null) commitTextDraft()
    keyboard.dismiss()
    selectedSticker.value = null
    selectedTextId.value = null
    // Clears an unfinished stroke so it is neither baked into the snapshot nor left behind after
    // cropping.
    liveStroke.value = null
    // The snapshot bakes every current op into pixels. Cancelling only drops the session, so the
    // ops list and the base stay untouched until a crop is confirmed.
    val snapshot = renderSceneToBitmap(bitmap, ops.value, textMeasurer, defaultFontFamily)
    cropSession.value = CropSession(
      original = snapshot,
      working = snapshot,
      frame = CropFrame.full(snapshot.width, snapshot.height),
      changed = false,
    )
    tool.value = EditorTool.Crop
  }

  fun cancelCrop() {
    cropSession.value = null
    // enterCrop is the only place that sets the tool to Crop, so every way out of cropping changes
    // the tool. That restarts the pointerInput block on the canvas.
    if (tool.value == EditorTool.Crop) tool.value = EditorTool.Brush
  }

  fun rotateCrop() {
    val current = cropSession.value ?: return
    // Rotation swaps width and height, so the old frame no longer fits. The frame resets to the
    // whole rotated image and the session counts as changed even without a crop drag.
    val rotated = rotateBitmapClockwise90(current.working)
    cropSession.value = current.copy(
      working = rotated,
      frame = CropFrame.full(rotated.width, rotated.height),
      changed = true,
    )
  }

  /** 复原裁剪：回到进入裁剪时的快照与整图裁剪框。 */
  fun resetCrop() {
    val current = cropSession.value ?: return
    cropSession.value = current.copy(
      working = current.original,
      frame = CropFrame.full(current.original.width, current.original.height),
      changed = false,
    )
  }

  /** 应用裁剪：在后台裁剪并重新编码 JPEG；成功后替换基底并清空操作，失败则提示并留在裁剪态。 */
  fun confirmCrop() {
    val current = cropSession.value ?: return
    // With no rotation and no frame change, nothing is re-encoded and the base and ops stay
    // exactly as they were.
    if (!current.changed) {
      // 未做任何改动则直接退出裁剪。
      cancelCrop()
      return
    }
    scope.launch {
      isApplying.value = true
      // The frame is converted against the working image, which may be rotated, not against the
      // original snapshot.
      val pixelRect = current.frame.toPixelRect(current.working.width, current.working.height)
      val cropped = withContext(Dispatchers.Default) { cropSessionImage(current, pixelRect) }
      // Encoding runs only after a successful crop. Either step returning null leads to the
      // failure toast below.
      val encodedBytes = if (cropped != null) withContext(Dispatchers.Default) { encodeCropBytes(cropped) } else null
      // Cleared before the result is checked, so the dimming overlay goes away on both success and
      // failure.
      isApplying.value = false
      if (cropped != null && encodedBytes != null) {
        baseBitmap.value = cropped
        bakedBaseJpeg.value = encodedBytes
        // The ops are already baked into the cropped pixels, so keeping them would draw each edit
        // a second time. It also means crops cannot be undone.
        ops.value = emptyList()
        redoStack.value = emptyList()
        liveStroke.value = null
        selectedSticker.value = null
        selectedTextId.value = null
        cropSession.value = null
        tool.value = EditorTool.Brush
      } else {
        AppToast.show("裁剪失败，请重试")
      }
    }
  }

  fun selectTool(newTool: EditorTool) {
    // Picking any other tool while cropping discards the crop session, just like pressing cancel.
    if (cropSession.value != null && newTool != EditorTool.Crop) cancelCrop()
    // 切换工具前先提交文字草稿。
    if (textDraft.value.isNotEmpty() || textDraftImagePos.value != null) commitTextDraft()
    keyboard.dismiss()
    selectedSticker.value = null
    selectedTextId.value = null
    when (newTool) {
      // enterCrop sets the tool itself and does nothing while the base bitmap is missing, so the
      // tool stays unchanged in that case.
      EditorTool.Crop -> enterCrop()
      else -> tool.value = newTool
    }
  }

  fun addSticker(emoji: String) {
    val bitmap = baseBitmap.value ?: return
    val id = nextOpId()
    // New stickers go at the image center at a size derived from the image dimensions, and they
    // are selected straight away so they can be dragged.
    val center = Offset(bitmap.width / 2f, bitmap.height / 2f)
    val size = defaultStickerSizePx(bitmap.width, bitmap.height)
    ops.value = ops.value + EditOp.Sticker(id, emoji, center, size)
    redoStack.value = emptyList()
    selectedSticker.value = id
    selectedTextId.value = null
  }

  fun finish() {
    // 完成前先提交尚未落操作的文字草稿。
    if (textDraft.value.isNotEmpty() || textDraftImagePos.value != null) commitTextDraft()
    keyboard.dismiss()
    // Passes the baked JPEG even when no crop happened, in which case it is still the value from
    // initialDoc.
    onDone(ImageEditDoc(ops = ops.value, bakedBaseJpeg = bakedBaseJpeg.value))
  }

  // 拦截返回：裁剪态取消裁剪；有文字草稿时只收起键盘；否则退出编辑器。
  BackInterceptor(enabled = true, id = "image_editor") {
    // Cases are checked in order. A crop session is cancelled first. Only when there is no draft
    // text and no anchor does back leave the editor. Otherwise it only hides the keyboard and the
    // draft stays.
    when {
      cropSession.value != null -> cancelCrop()
      textDraftImagePos.value == null && textDraft.value.isEmpty() -> {
        keyboard.dismiss()
        onCancel()
      }
      else -> keyboard.dismiss()
    }
  }

  // The click handler does nothing and has no indication. It takes taps that reach the column
  // itself, without a ripple.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(Color.Black)
      .clickable(
        interactionSource = interactionSource,
        indication = null,
      ) { }
      .imePadding(),
  ) {
    // Undo and redo are disabled while cropping because the ops are baked into the crop snapshot
    // at that point.
    EditorTopBar(
      canUndo = session == null && ops.value.isNotEmpty(),
      canRedo = session == null && redoStack.value.isNotEmpty(),
      onCancel = {
        keyboard.dismiss()
        onCancel()
      },
      onUndo = {
        val list = ops.value
        if (list.isNotEmpty()) {
          // Undo is last-in first-out across both lists. With ops [A,B,C], two undos leave ops [A]
          // and redo [C,B], and one redo brings back B, giving [A,B] and redo [C].
          redoStack.value = redoStack.value + list.last()
          ops.value = list.dropLast(1)
          // The selected sticker or text may have been the op just removed, so both selections are
          // cleared.
          selectedSticker.value = null
          selectedTextId.value = null
        }
      },
      onRedo = {
        val restored = redoStack.value
        if (restored.isNotEmpty()) {
          // Redo keeps the current selection, because re-adding an op cannot remove the selected
          // one.
          ops.value = ops.value + restored.last()
          redoStack.value = restored.dropLast(1)
        }
      },
      onDone = { finish() },
      doneEnabled = session == null,
    )

    Box(
      modifier = Modifier
        .weight(1f)
        .fillMaxWidth()
        .onSizeChanged { imageLayoutSize.value = it }
        .pointerInput(tool.value, geometry, brushColor.value, brushWidth.value, mosaicWidth.value) {
          if (cropSession.value != null) {
            // 裁剪态：拖拽裁剪框边缘/内部。
            var activeHandle = CropHandle.None
            var lastPoint = Offset.Zero
            // The touch radius is set in screen dp and converted to image pixels. For example,
            // 28dp at density 3 is 84 screen px, and at a fit scale of 0.5 that becomes 168 image
            // px, so the target feels the same size at any zoom.
            val hitRadius = 28.dp.toPx() / geometry.scale
            detectDragGestures(
              onDragStart = { point ->
                cropSession.value?.let { s ->
                  activeHandle = hitCropHandle(s.frame, geometry.screenToImage(point), hitRadius)
                  // lastPoint stays in screen coordinates. Both ends are converted on every move,
                  // so the delta passed on is in image pixels.
                  lastPoint = point
                }
              },
              onDragEnd = { activeHandle = CropHandle.None },
              onDragCancel = { activeHandle = CropHandle.None },
              onDrag = { change, _ ->
                change.consume()
                cropSession.value?.let { s ->
                  val now = geometry.screenToImage(change.position)
                  val before = geometry.screenToImage(lastPoint)
                  lastPoint = change.position
                  val newFrame = applyCropDrag(s.frame, activeHandle, now.x - before.x, now.y - before.y, s.working.width, s.working.height)
                  // When clamping leaves the frame unchanged, the session is not written and not
                  // marked changed, so pushing against an edge alone does not mark the crop as
                  // changed.
                  if (newFrame != s.frame) cropSession.value = s.copy(frame = newFrame, changed = true)
                }
              },
            )
          } else {
          when (tool.value) {
            EditorTool.Brush, EditorTool.Mosaic -> {
              val isBrush = tool.value == EditorTool.Brush
              detectDragGestures(
                onDragStart = { point ->
                  selectedSticker.value = null
                  selectedTextId.value = null
                  baseBitmap.value?.let { bitmap ->
                    val imagePoint = geometry.screenToImage(point)
                    // The stroke width is the image-based default times the factor picked in the
                    // panel. The tool is fixed for the whole drag, so one gesture never mixes
                    // brush and mosaic.
                    liveStroke.value = if (isBrush) {
                      EditOp.Stroke(
                        id = nextOpId(), points = listOf(imagePoint), color = brushColor.value,
                        widthPx = defaultBrushWidthPx(bitmap.width, bitmap.height) * EditorBrushWidthFactors[brushWidth.value].toFloat(),
                      )
                    } else {
                      EditOp.MosaicStroke(
                        id = nextOpId(), points = listOf(imagePoint),
                        widthPx = defaultMosaicWidthPx(bitmap.width, bitmap.height) * EditorMosaicWidthFactors[mosaicWidth.value].toFloat(),
                      )
                    }
                  }
                },
                onDragEnd = {
                  liveStroke.value?.let {
                    // A live stroke becomes an op only when the drag ends normally. A cancelled
                    // drag discards it without touching the op list or the redo stack.
                    ops.value = ops.value + it
                    redoStack.value = emptyList()
                  }
                  liveStroke.value = null
                },
                onDragCancel = { liveStroke.value = null },
                onDrag = { change, _ ->
                  change.consume()
                  val imagePoint = geometry.screenToImage(change.position)
                  when (val live = liveStroke.value) {
                    is EditOp.Stroke -> if (live.points.lastOrNull()?.let { (it - imagePoint).getDistance() }.let { (it ?: Float.MAX_VALUE) > 1f }) {
                      liveStroke.value = live.copy(points = live.points + imagePoint)
                    }
                    is EditOp.MosaicStroke -> if (live.points.lastOrNull()?.let { (it - imagePoint).getDistance() }.let { (it ?: Float.MAX_VALUE) > 1f }) {
                      liveStroke.value = live.copy(points = live.points + imagePoint)
                    }
                    else -> Unit
                  }
                },
              )
            }
            EditorTool.Sticker -> awaitEachGesture {
              // requireUnconsumed = false lets the tap be handled even if something else has
              // already consumed the down event.
              val down = awaitFirstDown(requireUnconsumed = false)
              val downImage = geometry.screenToImage(down.position)
              // 命中已放置的表情则选中并拖动，否则取消选中。
              val hit = ops.value.asReversed().filterIsInstance<EditOp.Sticker>()
                .firstOrNull { hitSticker(it, downImage, textMeasurer) }
              selectedTextId.value = null
              if (hit == null) {
                selectedSticker.value = null
                return@awaitEachGesture
              }
              // The bitmap is needed only to clamp the sticker's center while dragging. Without
              // it, the sticker is selected but not moved.
              val bitmap = baseBitmap.value ?: return@awaitEachGesture
              selectedSticker.value = hit.id
              down.consume()
              var lastImage = downImage
              drag(down.id) { change ->
                change.consume()
                val nowImage = geometry.screenToImage(change.position)
                val delta = nowImage - lastImage
                lastImage = nowImage
                // A drag rewrites the matching op in place and leaves the redo stack alone, so
                // moving a sticker is not a separate undo step. Undoing removes the sticker in its
                // moved position.
                ops.value = ops.value.map { op ->
                  if (op is EditOp.Sticker && op.id == hit.id) {
                    // Only the center is clamped to the image bounds, so part of a sticker can
                    // still hang over an edge.
                    val moved = op.center + delta
                    op.copy(
                      center = Offset(
                        moved.x.coerceIn(0f, bitmap.width.toFloat()),
                        moved.y.coerceIn(0f, bitmap.height.toFloat()),
                      ),
                    )
                  } else {
                    op
                  }
                }
              }
            }
            EditorTool.Text -> awaitEachGesture {
              val down = awaitFirstDown(requireUnconsumed = false)
              val downImage = geometry.screenToImage(down.position)
              // 命中已放置的文字则拖动它，否则在落点处开始新的文字草稿。
              val hit = ops.value.asReversed().filterIsInstance<EditOp.Text>()
                .firstOrNull { hitText(it, downImage, textMeasurer, defaultFontFamily ?: FontFamily.Default) }
              selectedSticker.value = null
              if (hit != null) {
                selectedTextId.value = hit.id
                down.consume()
                var lastImage = downImage
                drag(down.id) { change ->
                  change.consume()
                  val nowImage = geometry.screenToImage(change.position)
                  val delta = nowImage - lastImage
                  lastImage = nowImage
                  // Unlike stickers, the text position is not clamped while dragging.
                  ops.value = ops.value.map { op ->
                    if (op is EditOp.Text && op.id == hit.id) op.copy(topLeft = op.topLeft + delta) else op
                  }
                }
              } else {
                selectedTextId.value = null
                // The tap counts only once the finger lifts without being cancelled, so a drag
                // that starts on empty space does nothing.
                waitForUpOrCancellation() ?: return@awaitEachGesture
                val bitmap = baseBitmap.value ?: return@awaitEachGesture
                // A tap elsewhere while a draft has text commits that draft at its own anchor
                // instead of moving it. Only a tap with a blank draft sets a new anchor, clamped
                // to the image, and opens the keyboard.
                if (textDraft.value.isNotBlank()) {
                  commitTextDraft()
                  keyboard.dismiss()
                } else {
                  textDraftImagePos.value = Offset(
                    downImage.x.coerceIn(0f, bitmap.width.toFloat()),
                    downImage.y.coerceIn(0f, bitmap.height.toFloat()),
                  )
                  textFocusRequester.requestFocus()
                  keyboardController?.show()
                }
              }
            }
            else -> Unit
          }
          }
        },
    ) {
      displayBitmap?.let { base ->
        // 未提交的文字草稿也作为预览画进画布。
        val pendingText = if (session != null || tool.value != EditorTool.Text) {
          null
        } else {
          val content = textDraft.value
          if (content.isNotBlank()) {
            val anchor = textDraftImagePos.value ?: run {
              val measured = measureEditorText(
                content, defaultTextFontSizePx(base.width, base.height), textWeight.value, textColor.value,
                textMeasurer, defaultFontFamily,
              )
              Offset(base.width / 2f - measured.size.width / 2f, base.height / 2f - measured.size.height / 2f)
            }
            // The placeholder id -1 comes from outside the id counter because this op only exists
            // for drawing.
            EditOp.Text(
              id = -1L, text = content, topLeft = anchor, color = textColor.value,
              weight = textWeight.value, fontSizePx = defaultTextFontSizePx(base.width, base.height),
            )
          } else null
        }
        Canvas(modifier = Modifier.fillMaxSize()) {
          // 裁剪态时 ops 已并入快照且 displayBitmap 即快照：只显示裁剪框，不再叠渲任何可编辑上层。
          val sceneOps = if (session == null) ops.value else emptyList()
          drawEditorScene(
            base = base,
            ops = sceneOps,
            mosaicSource = mosaicSource ?: base,
            textMeasurer = textMeasurer,
            fontFamily = defaultFontFamily,
            geometry = geometry,
            liveOp = if (session == null) (pendingText ?: liveStroke.value) else null,
            selectedStickerId = if (session == null) selectedSticker.value else null,
            selectedTextId = if (session == null) selectedTextId.value else null,
          )
          // The crop overlay is drawn after the scene so the dimming and handles sit on top of the
          // image.
          session?.let { drawCropOverlay(this, it.frame, geometry) }
        }
      }
      when {
        // A failed load shows the message. The spinner shows only while nothing is displayed and
        // loading has not failed.
        isLoadFailed.value -> Text(
          text = "图片加载失败",
          color = Color.White.copy(alpha = 0.7f),
          fontSize = 15.sp,
          modifier = Modifier.align(Alignment.Center),
        )
        displayBitmap == null -> CircularProgressIndicator(
          color = Color.White,
          modifier = Modifier.align(Alignment.Center),
        )
      }

      // 裁剪处理中：半透明黑色遮罩 + 进度指示。
      if (isApplying.value) {
        Box(
          modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f)),
          contentAlignment = Alignment.Center,
        ) {
          CircularProgressIndicator(color = Color.White)
        }
      }
    }

    Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
      // While cropping, the crop controls replace both the tool panel and the tool bar.
      if (session != null) {
        CropToolBar(
          onCancel = { cancelCrop() },
          onRotate = { rotateCrop() },
          onReset = { resetCrop() },
          onDone = { confirmCrop() },
        )
      } else {
        when (tool.value) {
          EditorTool.Brush -> BrushPanel(
            color = brushColor.value, onColor = { brushColor.value = it },
            widthFactorIndex = brushWidth.value, onWidthFactorIndex = { brushWidth.value = it },
          )
          EditorTool.Mosaic -> MosaicPanel(widthFactorIndex = mosaicWidth.value, onWidthFactorIndex = { mosaicWidth.value = it })
          EditorTool.Sticker -> StickerPanel(onPick = { addSticker(it) })
          EditorTool.Text -> TextPanel(
            draft = textDraft.value, onDraftChange = { textDraft.value = it },
            color = textColor.value, onColor = { textColor.value = it },
            weight = textWeight.value, onWeight = { textWeight.value = it },
            focusRequester = textFocusRequester,
            onConfirm = { commitTextDraft(); keyboard.dismiss() },
          )
          else -> Unit
        }
        EditorToolBar(current = tool.value, onSelect = { selectTool(it) })
      }
    }
  }
}

/** 命中表情：按表情测量尺寸外扩 8px 的包围盒判断。 */
internal fun hitSticker(sticker: EditOp.Sticker, point: Offset, textMeasurer: TextMeasurer): Boolean {
  // The hit box is measured from the same emoji layout used for drawing and centered on the
  // sticker. A layout of 100x120 px gives half-extents of 58 and 68 image px.
  val emojiLayout = measureEmoji(sticker.emoji, sticker.sizePx, textMeasurer)
  val halfWidth = emojiLayout.size.width / 2f + 8f
  val halfHeight = emojiLayout.size.height / 2f + 8f
  return abs(point.x - sticker.center.x) <= halfWidth && abs(point.y - sticker.center.y) <= halfHeight
}

internal fun hitText(text: EditOp.Text, point: Offset, textMeasurer: TextMeasurer, defaultFontFamily: FontFamily): Boolean {
  // Empty text can never be hit. Otherwise the box runs from the top-left across the measured
  // size, widened by 8 image px on every side.
  if (text.text.isEmpty()) return false
  val layout = measureEditorText(text.text, text.fontSizePx, text.weight, text.color, textMeasurer, defaultFontFamily)
  return point.x in (text.topLeft.x - 8f)..(text.topLeft.x + layout.size.width + 8f) &&
    point.y in (text.topLeft.y - 8f)..(text.topLeft.y + layout.size.height + 8f)
}

/**
 * 命中裁剪框手柄：按图片坐标判断四角/四边（角优先于边）；框内非边缘 → Move；框外 → None。
 * [hitRadiusPx] 为图片像素命中半径（约 28 屏幕 dp 换算）。
 */
private fun hitCropHandle(frame: CropFrame, point: Offset, hitRadiusPx: Float): CropHandle {
  val x = point.x
  val y = point.y
  // Each edge test uses the same image-pixel radius. withinX and withinY widen the frame by that
  // radius, so an edge still counts as hit a little past its ends.
  val nearL = abs(x - frame.left) <= hitRadiusPx
  val nearR = abs(x - frame.right) <= hitRadiusPx
  val nearT = abs(y - frame.top) <= hitRadiusPx
  val nearB = abs(y - frame.bottom) <= hitRadiusPx
  val withinX = x in (frame.left - hitRadiusPx)..(frame.right + hitRadiusPx)
  val withinY = y in (frame.top - hitRadiusPx)..(frame.bottom + hitRadiusPx)
  // Corners are checked before edges, and top-left first. In a 100x100 frame at the origin with
  // radius 60, the point (50,50) is near all four edges and resolves to TopLeft.
  return when {
    nearT && nearL -> CropHandle.TopLeft
    nearT && nearR -> CropHandle.TopRight
    nearB && nearL -> CropHandle.BottomLeft
    nearB && nearR -> CropHandle.BottomRight
    nearL && withinY -> CropHandle.Left
    nearR && withinY -> CropHandle.Right
    nearT && withinX -> CropHandle.Top
    nearB && withinX -> CropHandle.Bottom
    x in frame.left..frame.right && y in frame.top..frame.bottom -> CropHandle.Move
    else -> CropHandle.None
  }
}

/**
 * 按拖拽手柄移动裁剪框：Move 保持框尺寸在图内整体平移；角/边手柄只移动对应边，
 * 保持至少 32px 的尺寸并钳在图片范围内。
 */
private fun applyCropDrag(
  frame: CropFrame,
  handle: CropHandle,
  dx: Float,
  dy: Float,
  imageWidth: Int,
  imageHeight: Int,
): CropFrame {
  // None leaves the frame as it is. For every other handle the edges move by the deltas in image
  // pixels and are then clamped.
  if (handle == CropHandle.None) return frame
  val maxX = imageWidth.toFloat()
  val maxY = imageHeight.toFloat()
  var left = frame.left
  var top = frame.top
  var right = frame.right
  var bottom = frame.bottom
  when (handle) {
    CropHandle.Move -> {
      val w = right - left
      val h = bottom - top
      // Move keeps the size and clamps the position. A frame from 100 to 400 in a 500-wide image
      // dragged by +150 gets left = 200 and right = 500. coerceAtLeast(0f) keeps the range valid
      // when the frame is as wide as the image.
      left = (left + dx).coerceIn(0f, (maxX - w).coerceAtLeast(0f))
      top = (top + dy).coerceIn(0f, (maxY - h).coerceAtLeast(0f))
      right = left + w
      bottom = top + h
    }
    // Edge moves keep the frame at least 32 px wide and high. With left 100, right 200 and dx +90,
    // left stops at 168.
    CropHandle.Left -> left = (left + dx).coerceIn(0f, right - 32f)
    CropHandle.Right -> right = (right + dx).coerceIn(left + 32f, maxX)
    CropHandle.Top -> top = (top + dy).coerceIn(0f, bottom - 32f)
    CropHandle.Bottom -> bottom = (bottom + dy).coerceIn(top + 32f, maxY)
    CropHandle.TopLeft -> {
      left = (left + dx).coerceIn(0f, right - 32f)
      top = (top + dy).coerceIn(0f, bottom - 32f)
    }
    CropHandle.TopRight -> {
      right = (right + dx).coerceIn(left + 32f, maxX)
      top = (top + dy).coerceIn(0f, bottom - 32f)
    }
    CropHandle.BottomLeft -> {
      left = (left + dx).coerceIn(0f, right - 32f)
      bottom = (bottom + dy).coerceIn(top + 32f, maxY)
    }
    CropHandle.BottomRight -> {
      right = (right + dx).coerceIn(left + 32f, maxX)
      bottom = (bottom + dy).coerceIn(top + 32f, maxY)
    }
    CropHandle.None -> Unit
  }
  return CropFrame(left, top, right, bottom)
}

/** 在主画布上绘裁剪框：框外半透明遮罩 + 白色边框与四角手柄。 */
private fun drawCropOverlay(scope: DrawScope, frame: CropFrame, geometry: ImageGeometry) {
  // The frame is mapped from image pixels to screen space so the overlay lines up with the fitted
  // image.
  val topLeft = geometry.imageToScreen(Offset(frame.left, frame.top))
  val bottomRight = geometry.imageToScreen(Offset(frame.right, frame.bottom))
  val left = topLeft.x
  val top = topLeft.y
  val right = bottomRight.x
  val bottom = bottomRight.y
  val width = right - left
  val height = bottom - top
  // A frame that maps to zero or negative size draws nothing.
  if (width <= 0f || height <= 0f) return
  val dim = Color.Black.copy(alpha = 0.6f)
  // The top and bottom strips span the full width. The left and right strips cover only the
  // frame's height band, so the four dim rectangles never overlap.
  scope.drawRect(dim, topLeft = Offset.Zero, size = Size(scope.size.width, top))
  scope.drawRect(dim, topLeft = Offset(0f, bottom), size = Size(scope.size.width, scope.size.height - bottom))
  scope.drawRect(dim, topLeft = Offset(0f, top), size = Size(left, height))
  scope.drawRect(dim, topLeft = Offset(right, top), size = Size(scope.size.width - right, height))
  scope.drawRect(Color.White, topLeft = topLeft, size = Size(width, height), style = Stroke(width = with(scope) { 1.5.dp.toPx() }))
  // 四角 L 形手柄。
  val handleLen = with(scope) { 18.dp.toPx() }
  val handleStroke = with(scope) { 3.dp.toPx() }
  // 左上角
  drawCornerLines(scope, handleStroke, left, top, handleLen, handleLen)
  // 右下角
  drawCornerLines(scope, handleStroke, right, bottom, -handleLen, -handleLen)
  // 右上角
  drawCornerLines(scope, handleStroke, right, top, -handleLen, handleLen)
  // 左下角
  drawCornerLines(scope, handleStroke, left, bottom, handleLen, -handleLen)
}

/** 绘制角手柄 L 形（白色）。dx/dy 指示两根线方向(+/-)。 */
private fun drawCornerLines(scope: DrawScope, stroke: Float, x: Float, y: Float, dx: Float, dy: Float) {
  // The signs of dx and dy point both lines inward from the corner. The top-right corner passes
  // -len and +len, so its lines run left and down.
  scope.drawLine(Color.White, start = Offset(x, y), end = Offset(x + dx, y), strokeWidth = stroke)
  scope.drawLine(Color.White, start = Offset(x, y), end = Offset(x, y + dy), strokeWidth = stroke)
}
