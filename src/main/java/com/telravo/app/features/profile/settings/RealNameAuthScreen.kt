/*
 * Runs the real-name verification page: it loads the user's record, shows its status, and either
 * shows the stored details read-only or a form for name, ID number and both ID card photos.
 * Submitting hands the form to submitRealName, which can suspend on awaitFaceMetaInfo while
 * FaceMetaInfoDialog is open; the two are linked by a stored continuation that the dialog's result
 * resumes. A RealnameFacePassed event or the pending-pay card opens the fee payment sheet, which
 * creates an order, launches the channel, waits for the server's paid result and reloads the
 * record. Cancelling the verification calls RealNameApi.cancel and clears the form, and every
 * status change ends in reloadInfo.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.ProductApi
import com.telravo.app.api.RealNameApi
import com.telravo.app.api.model.PaymentChannelsConfig
import com.telravo.app.api.model.RealNameInfo
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.OnAppEvent
import com.telravo.app.core.faceverify.FaceMetaInfoDialog
import com.telravo.app.core.faceverify.FaceMetaInfoResult
import com.telravo.app.core.payment.PayOutcome
import com.telravo.app.core.payment.PaymentChannelSheet
import com.telravo.app.core.payment.enabledPayChannels
import com.telravo.app.core.payment.payWithChannel
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.chat.widgets.picker.IosStyleImagePickerSheet
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Card
import io.github.rabehx.iconsax.outline.User
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * 实名认证页面。
 *
 * 状态、表单与工本费支付在同一页完成。
 */
class RealNameAuthScreen : Screen {

    /**
     * All state below is held with remember, so it lasts across recompositions but not after this
     * screen leaves composition.
     */
    @Composable
    override fun Content() {
        // This scope is cancelled when the content leaves composition, so submit, payment and
        // cancel coroutines launched from callbacks stop with the screen.
        val scope = rememberCoroutineScope()
        val focusManager = LocalFocusManager.current

        // Stays null until the first load finishes; while it is null, status is derived from -1
        // and both remote ID images are absent.
        var info by remember { mutableStateOf<RealNameInfo?>(null) }
        // Starts true so that the first LaunchedEffect pass performs the initial load.
        var loading by remember { mutableStateOf(true) }

        // 表单字段
        var name by remember { mutableStateOf("") }
        var cardNo by remember { mutableStateOf("") }
        var frontPhoto by remember { mutableStateOf<PhotoItem?>(null) }
        var backPhoto by remember { mutableStateOf<PhotoItem?>(null) }
        // Bytes are kept apart from the PhotoItem, and canSubmit checks the bytes, so a picked
        // photo enables submit only after readPhotoBytes has completed.
        var frontBytes by remember { mutableStateOf<ByteArray?>(null) }
        var backBytes by remember { mutableStateOf<ByteArray?>(null) }
        var submitting by remember { mutableStateOf(false) }
        // 删除过的一面不再回显服务端已存的图片
        var frontEdited by remember { mutableStateOf(false) }
        var backEdited by remember { mutableStateOf(false) }
        // 清空表单
        val resetForm: () -> Unit = remember {
            {
                name = ""
                cardNo = ""
                frontPhoto = null
                backPhoto = null
                frontBytes = null
                backBytes = null
                frontEdited = false
                backEdited = false
            }
        }
        // While true, FaceMetaInfoDialog is shown; metaInfoContinuation holds the suspended
        // awaitFaceMetaInfo call that the dialog's result resumes.
        var collectingMeta by remember { mutableStateOf(false) }
        var metaInfoContinuation by remember {
            mutableStateOf<CancellableContinuation<String?>?>(null)
        }
        var pickerVisible by remember { mutableStateOf(false) }
        // Decides which side receives the next picked image; its value is copied into isFront when
        // the picker confirms.
        var pickingFront by remember { mutableStateOf(true) }
        // 注销实名：二次确认、处理中标记与失败提示
        var showCancelDialog by remember { mutableStateOf(false) }
        // True only while RealNameApi.cancel runs; it disables the confirm button and stops the
        // dialog from being dismissed mid-request.
        var cancelling by remember { mutableStateOf(false) }
        // A non-null value shows the error dialog; clearing it to null closes that dialog.
        var cancelError by remember { mutableStateOf<String?>(null) }
        // 「更改实名」模式：已通过的用户重新填写身份信息
        var editing by remember { mutableStateOf(false) }

        // 工本费金额（分）
        var payAmountCents by remember { mutableStateOf(0L) }
        // 工本费支付渠道选择面板
        var showPaymentSheet by remember { mutableStateOf(false) }
        // Drives the dimmed "confirming payment" overlay for the whole span from order creation to
        // the end of the paid-result wait.
        var confirmingPay by remember { mutableStateOf(false) }
        // 支付渠道配置，进入页面时拉取
        var paymentConfig by remember { mutableStateOf(PaymentChannelsConfig()) }
        // Recomputed on every recomposition, so the sheet always lists channels from the latest
        // config.
        val enabledChannels = enabledPayChannels(paymentConfig)

        // Replaces info as a whole; status, read-only mode, the pending-pay card and the remote ID
        // images are all derived from it.
        suspend fun reloadInfo() {
            info = RealNameApi.getMyRealName()
        }

        // 弹出面部元信息收集对话框，等待其结果；失败时得到 null
        suspend fun awaitFaceMetaInfo(): String? = suspendCancellableCoroutine { cont ->
            metaInfoContinuation = cont
            // The continuation is stored before the dialog is shown, and cancelling the caller
            // hides the dialog and drops the continuation so a later result does not resume a dead
            // call.
            collectingMeta = true
            cont.invokeOnCancellation {
                collectingMeta = false
                metaInfoContinuation = null
            }
        }

        // Keyed on Unit, so this runs once each time the content enters composition.
        LaunchedEffect(Unit) {
            // Fetches only while the config still equals a freshly built default, so a config that
            // has already been loaded is not requested again.
            if (paymentConfig == PaymentChannelsConfig()) {
                paymentConfig = ProductApi.getPaymentChannels()
            }
            // On the first pass loading is true, so the record is loaded and the flag is cleared
            // once reloadInfo returns.
            if (loading) {
                loading = true
                reloadInfo()
                loading = false
            }
        }

        // A profile change elsewhere in the app refreshes this page's record in the background.
        OnAppEvent<AppEvent.ProfileUpdated> {
            scope.launch { reloadInfo() }
        }

        // 刷脸通过：需付费则弹出支付面板，否则直接提示已通过
        OnAppEvent<AppEvent.RealnameFacePassed> { e ->
            scope.launch { reloadInfo() }
            // A paid flow opens the channel sheet with the amount from the event, while a free
            // pass only shows a toast and refreshes the auth state.
            if (e.needPay) {
                payAmountCents = e.amountCents
                showPaymentSheet = true
            } else {
                AppToast.show("实名认证已通过")
                scope.launch { RealNameApi.refreshAuthState() }
            }
        }

        // Any status code, including -1 for a record that is not loaded yet, goes through
        // RealNameStatus.from.
        val status = RealNameStatus.from(info?.status ?: -1)
        // Example: APPROVED with editing false is read-only; after tapping re-submit editing is
        // true and the form appears; PENDING offers no edit action, so it stays read-only.
        val isReadonly = (status == RealNameStatus.PENDING || status == RealNameStatus.APPROVED) && !editing
        // 待支付单：等用户支付工本费
        val pendingPay = info?.pendingPay

        // Example: name " 张三 " trims to a non-empty value, so submit is enabled only if the
        // trimmed ID number passes isValidIdCard, both byte arrays are present, nothing is
        // submitting and the page is not read-only.
        val canSubmit = !submitting
            && !isReadonly
            && name.trim().isNotEmpty()
            && isValidIdCard(cardNo.trim())
            && frontBytes != null
            && backBytes != null

        // The outer Box lets the payment overlay and the payment sheet draw on top of the page
        // column.
        Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .clearFocusOnTap(focusManager)
        ) {
            RealNameHeader()
            // 表单较长，键盘弹出时需可滚动
            Column(modifier = Modifier.fillMaxWidth().weight(1f)
                .verticalScroll(rememberScrollState())
                .imePadding().navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp)) {
                // The card receives loading, so it can show a loading state before info arrives.
                StatusCard(status, info, loading)
                // 存在待支付订单时展示继续支付入口
                if (pendingPay != null) {
                    Spacer(Modifier.height(12.dp))
                    // Continuing an unpaid order reuses the same payment sheet, with the amount
                    // taken from the pending record.
                    PendingPayCard(pendingPay, onPay = {
                        payAmountCents = pendingPay.amountCents
                        showPaymentSheet = true
                    })
                }
                Spacer(Modifier.height(20.dp))

                // The re-submit and cancel actions are passed only for APPROVED; for PENDING both
                // callbacks are null.
                if (isReadonly) {
                    ReadonlyInfoCard(
                        info = info,
                        // 仅已通过的实名可更改或注销
                        onReSubmit = if (status == RealNameStatus.APPROVED) {
                            { editing = true }
                        } else null,
                        onDestroy = if (status == RealNameStatus.APPROVED) {
                            { showCancelDialog = true }
                        } else null,
                    )
                } else {
                    SectionLabel("真实姓名")
                    Spacer(Modifier.height(8.dp))
                    FormInput(
                        value = name,
                        onValueChange = { name = it },
                        placeholder = "请输入身份证上的真实姓名",
                        leadingIcon = Iconsax.Outline.User,
                        keyboardType = KeyboardType.Text,
                    )

                    Spacer(Modifier.height(16.dp))
                    SectionLabel("身份证号")
                    Spacer(Modifier.height(8.dp))
                    FormInput(
                        value = cardNo,
                        onValueChange = { input ->
                            // 限制最大长度 18，且仅接受数字与 X
                            if (input.length <= 18 && input.all { it.isDigit() || it == 'X' || it == 'x' }) {
                                cardNo = input.uppercase()
                            }
                        },
                        placeholder = "请输入 18 位身份证号",
                        leadingIcon = Iconsax.Outline.Card,
                        keyboardType = KeyboardType.Ascii,
                    )

                    Spacer(Modifier.height(20.dp))
                    SectionLabel("身份证照片")
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "请上传清晰的身份证原件照片，用于实名留档",
                        color = SettingsTheme.Text.secondary,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        IdCardUploadCard(
                            modifier = Modifier.weight(1f),
                            label = "正面（人像面）",
                            selected = frontPhoto,
                            remoteUrl = if (frontEdited) null else info?.frontImage,
                            onPick = {
                                pickingFront = true
                                requestPicker(scope) { pickerVisible = true }
                            },
                            onRemove = { frontPhoto = null; frontBytes = null; frontEdited = true },
                        )
                        IdCardUploadCard(
                            modifier = Modifier.weight(1f),
                            label = "反面（国徽面）",
                            selected = backPhoto,
                            remoteUrl = if (backEdited) null else info?.backImage,
                            onPick = {
                                pickingFront = false
                                requestPicker(scope) { pickerVisible = true }
                            },
                            onRemove = { backPhoto = null; backBytes = null; backEdited = true },
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))
                HintCard(
                    items = buildList {
                        // 更改实名时额外提示旧实名保持有效
                        if (editing) {
                            add("更改实名不会影响当前已生效的实名，新身份刷脸并支付成功后才切换")
                        }
                        add("请上传清晰的身份证原件照片，确保边框完整")
                        add("姓名与身份证号请与证件保持一致")
                        add("需由本人完成人脸识别，刷脸通过后需支付 1 元工本费，支付成功实名即生效")
                        add("依据中央网信办和中宣部要求，禁止未成年人做充值相关操作，严格时间限制和功能限制，防止未成年人沉迷网络，实名认证需要收集您的身份证信息或港澳通行证信息。以上信息为敏感信息，平台将严格对您的个人信息保密。")
                    }
                )

                Spacer(Modifier.height(24.dp))

                if (!isReadonly) {
                    // The label follows edit mode first, then a rejected or revoked status;
                    // otherwise it is the first-time submit label.
                    val submitLabel = when {
                        editing -> "提交更改"
                        status == RealNameStatus.REJECTED || status == RealNameStatus.REVOKED -> "重新提交"
                        else -> "提交认证"
                    }
                    // Current field values are passed at tap time; awaitMetaInfo suspends until
                    // the face dialog reports, and setSubmitting toggles the flag that disables
                    // submit and cancel-edit.
                    val onSubmitClick: () -> Unit = {
                        scope.launch {
                            submitRealName(
                                name = name,
                                cardNo = cardNo,
                                frontBytes = frontBytes,
                                backBytes = backBytes,
                                awaitMetaInfo = { awaitFaceMetaInfo() },
                                setSubmitting = { submitting = it },
                            )
                        }
                    }
                    SubmitButton(canSubmit = canSubmit, submitting = submitting, label = submitLabel, onClick = onSubmitClick)
                    // The cancel-edit button exists only in edit mode.
                    if (editing) {
                        Spacer(Modifier.height(12.dp))
                        Box(modifier = Modifier
                            .fillMaxWidth().height(44.dp).clip(RoundedCornerShape(22.dp))
                            .clickable(enabled = !submitting) { editing = false; resetForm() },
                            contentAlignment = Alignment.Center) {
                            Text("取消更改", color = SettingsTheme.Text.secondary, fontSize = 14.sp)
                        }
                    }
                }
                Spacer(Modifier.height(32.dp))
            }
        }

        // 支付确认中的等待浮层
        if (confirmingPay) {
            // Covers the page with a translucent layer and a spinner while confirmingPay is true.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(modifier = Modifier.size(36.dp), color = Color.White, strokeWidth = 3.dp)
                    Spacer(Modifier.height(12.dp))
                    Text("支付确认中…", color = Color.White, fontSize = 13.sp)
                }
            }
        }

        // 工本费支付渠道面板
        if (showPaymentSheet) {
            // No channel is preselected; a tap passes only the channel key, which is matched
            // against the enabled list.
            PaymentChannelSheet(
                channels = enabledChannels,
                selectedKey = null,
                onSelect = { key ->
                    AppLogger.d("RealNameAuthScreen") {
                        "工本费支付 通道=$key 金额=${payAmountCents}分"
                    }
                    scope.launch {
                        // The key is looked up again at tap time, so a channel that is no longer
                        // enabled gets a toast instead of an order.
                        val ch = enabledChannels.find { it.key == key }
                        if (ch == null) { AppToast.show("该支付方式当前不可用，请换一个"); return@launch }
                        // The overlay is raised before the order request, and the finally block
                        // lowers it on every path, including exceptions.
                        confirmingPay = true
                        try {
                            val order = RealNameApi.createPayParams(ch.payMethod)
                            // An order counts only if it is non-null with a non-blank merchant
                            // order number; otherwise the user is told to resubmit and the record
                            // is reloaded.
                            if (order != null && order.merchantOrderNo.isNotBlank()) {
                                // 唤起结果不作准，以服务端查单结果为准
                                val outcome = payWithChannel(ch.payMethod, order.payPayload)
                                // A failed or cancelled launch is only logged; the code still
                                // waits on awaitPaid, because the server's order result decides
                                // the outcome.
                                if (outcome is PayOutcome.Failed) {
                                    AppLogger.w("RealNameAuthScreen") {
                                        "调起支付未成功（用户取消也走这里）: ${outcome.reason}"
                                    }
                                }
                                val pay = RealNameApi.awaitPaid(order.merchantOrderNo)
                                // Three outcomes: paid with no error message means success, paid
                                // with an error means manual review, and anything else means not
                                // paid.
                                if (pay != null && pay.paid && pay.errorMessage.isBlank()) {
                                    AppToast.show("支付成功，实名认证已生效")
                                    RealNameApi.refreshAuthState()
                                    // Leaving edit mode after success lets the reloaded record
                                    // show as read-only.
                                    editing = false
                                } else if (pay != null && pay.paid) {
                                    // 已付款但服务端返回了错误信息
                                    AppToast.show("款项已收到，实名需人工核对后生效，请留意客服消息")
                                } else {
                                    AppToast.show("未完成支付，可稍后在实名页继续支付")
                                }
                                // Reloading after every result refreshes the status and the
                                // pending-pay card.
                                reloadInfo()
                            } else {
                                AppToast.show("未找到待支付的实名订单，请重新提交实名认证")
                                reloadInfo()
                            }
                        } catch (e: Exception) {
                            // Network or payment exceptions are caught here, so they end as a
                            // toast rather than escaping the coroutine.
                            AppLogger.w("RealNameAuthScreen") { "工本费支付异常: ${e.message}" }
                            AppToast.show("支付未完成，请稍后重试")
                        } finally {
                            confirmingPay = false
                        }
                    }
                },
                onDismiss = { showPaymentSheet = false },
            )
        }
        }

        // 图片选择器
        IosStyleImagePickerSheet(
            visible = pickerVisible,
            onDismiss = { pickerVisible = false },
            onCameraClick = { pickerVisible = false; AppToast.show("拍照功能开发中") },
            onVideoCameraClick = {
                pickerVisible = false
                AppToast.show("视频录制功能开发中")
            },
            onConfirm = { picked ->
                pickerVisible = false
                val first = picked.firstOrNull() ?: return@IosStyleImagePickerSheet
                val isFront = pickingFront
                scope.launch {
                    // Photo and bytes are assigned together after the read finishes; isFront was
                    // captured before launch, so a later change to pickingFront cannot move the
                    // result to the other side.
                    val bytes = readPhotoBytes(first)
                    if (isFront) {
                        frontPhoto = first
                        frontBytes = bytes
                    } else {
                        backPhoto = first
                        backBytes = bytes
                    }
                }
            },
            confirmText = "选择",
            maxSelectCount = 1,
        )

        // 注销实名二次确认
        if (showCancelDialog) {
            // Confirm is disabled while the request runs, and dismissal is ignored then as well.
            IosConfirmDialog(
                title = "注销实名认证",
                message = "注销后本号将变为未实名，钱包、提现等需要实名的功能将被限制，该身份证的实名名额会释放给其他账号。\n\n注销前需满足：钱包余额为 0（含平台币和提现审核中的钱）。\n\n如果你只是想换成另一个人的实名，请改点「更改实名」——那样在换成功之前旧实名一直有效。",
                confirmText = "确认注销",
                confirmColor = Color(0xFFEF4444),
                enabled = !cancelling,
                onConfirm = {
                    scope.launch {
                        // The flag is cleared and the dialog is closed whatever the result is; on
                        // failure the error dialog then opens in its place.
                        cancelling = true
                        val r = RealNameApi.cancel()
                        cancelling = false
                        showCancelDialog = false
                        if (r.isSuccess) {
                            AppToast.show("实名已注销")
                            editing = false
                            resetForm()
                            reloadInfo()
                        } else {
                            // The message from the failure is shown to the user, with a fixed
                            // fallback when the exception has none.
                            cancelError = r.exceptionOrNull()?.message ?: "注销失败"
                        }
                    }
                },
                onDismiss = {
                    if (!cancelling) {
                        showCancelDialog = false
                    }
                },
            )
        }
        // This dialog has a single button, and both confirm and dismiss clear the error.
        cancelError?.let { msg ->
            IosConfirmDialog(
                title = "暂时无法注销实名",
                message = msg,
                confirmText = "我知道了",
                confirmColor = WalletBlue,
                cancelText = null,
                onConfirm = { cancelError = null },
                onDismiss = { cancelError = null },
            )
        }

        // 面部检测元信息收集对话框
        if (collectingMeta) {
            // The continuation is read and cleared before it is resumed, so it is resumed at most
            // once; a failure shows the message and resumes with null, which awaitFaceMetaInfo
            // then returns.
            FaceMetaInfoDialog(
                onResult = { result ->
                    collectingMeta = false
                    val continuation = metaInfoContinuation
                    metaInfoContinuation = null
                    when (result) {
                        is FaceMetaInfoResult.Success ->
                            continuation?.resume(result.metaInfo)

                        is FaceMetaInfoResult.Failed -> {
                            AppToast.show(result.message)
                            continuation?.resume(null)
                        }
                    }
                }
            )
        }
    }
}
