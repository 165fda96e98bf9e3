package com.telravo.app.profile

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.telravo.app.AppTest
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Profile and settings jobs (PF-xx), each walked from the start as a user would. */
class ProfileTest : AppTest() {
    /** PF-01: the 我的 tab shows my nickname, ID and stats; a picked photo becomes my profile background. */
    @Test
    fun seeMyProfileAndChangeBackground() {
        val me = login("小红")
        tap("我的")
        waitText("ID: ${user(me)["userNo"]}")
        assertEquals(listOf("0", "好友", "0", "关注"), texts().dropWhile { !it.startsWith("ID:") }.drop(1).take(4))
        givePhoto()
        tapAbove("小红", 300f)
        tap("从相册选择图片")
        pickFirstPhoto("确定")
        toast("背景已更新")
        assertEquals("image", user(me)["bgType"])
        assert(user(me)["bgUrl"].toString().contains("/oss/"))
    }

    /** PF-02: avatar and nickname go to review; gender, birthday, region and signature change at once. */
    @Test
    fun editPersonalInfo() {
        val me = login("小红")
        tap("我的")
        node(hasContentDescription("设置")).performClick()
        tap("个人设置")
        givePhoto()
        tap("头像")
        pickFirstPhoto("选择")
        toast("已提交审核，通过后生效")
        tap("昵称")
        type("小红", "小红花")
        tap("保存")
        toast("已提交审核，通过后生效")
        back()
        waitText("审核中")
        assertEquals(listOf("portrait", "nickname"), (user(me)["profileReview"] as Map<*, *>)["fields"])
        assertEquals("小红", user(me)["nickname"])
        tap("我的性别")
        tap("女")
        toast("性别修改成功")
        back()
        tap("我的生日")
        tap("2000")
        tap("保存")
        toast("生日修改成功")
        back()
        tap("我的地区")
        tap("请选择省份")
        tap("广东")
        tap("保存修改")
        toast("地区修改成功")
        back()
        tap("我的签名")
        type("请输入个性签名", "今天也要开心")
        tap("保存")
        toast("签名修改成功")
        back()
        waitText("今天也要开心")
        val u = user(me)
        assertEquals(listOf("2", "广东", "广州", "今天也要开心"), listOf(u["gender"], u["province"], u["city"], u["intro"]))
        assert(u["birthday"].toString().startsWith("2000-"))
    }

    // ── helpers ──

    private fun user(me: com.telravo.app.TestUser): Map<String, Any?> = runBlocking { Store.locked { HashMap(Store.users[me.id]!!) } }

    private fun toast(text: String) = waitUntil("toast \"$text\" (toasts: ${ShadowToast.shownToastCount()} ${ShadowToast.getTextOfLatestToast()})") { ShadowToast.showedToast(text) }

    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        pump(300)
    }

    /** Taps the empty spot [dy] pixels above the text [text] (a header or backdrop without a label). */
    private fun tapAbove(text: String, dy: Float) {
        val at = node(hasText(text)).fetchSemanticsNode().boundsInRoot
        compose.onAllNodes(isRoot())[0].performTouchInput { click(Offset(at.center.x, at.top - dy)) }
        pump(300)
    }

    /** The phone's gallery (the device's edge): one photo in MediaStore, and the user has allowed access to it. */
    private fun givePhoto() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        Robolectric.setupContentProvider(Gallery::class.java, "media")
        shadowOf(app.contentResolver).registerInputStreamSupplier(Uri.parse("content://media/external/images/media/1")) { PNG.inputStream() }
    }

    /** In the open picker: taps the first photo beside the 拍摄 cell, then [confirm] in its preview. */
    private fun pickFirstPhoto(confirm: String) {
        waitText("拍摄")
        val roots = compose.onAllNodes(isRoot())
        val top = roots.fetchSemanticsNodes().size - 1
        val cell = node(hasText("拍摄")).fetchSemanticsNode().boundsInRoot
        val width = roots[top].fetchSemanticsNode().size.width / 4f
        roots[top].performTouchInput { click(Offset(cell.center.x + width, cell.center.y)) }
        waitUntil("the preview") { texts().count { it == confirm } > 1 }
        compose.onAllNodes(hasText(confirm)).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        pump(300)
    }

    class Gallery : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection ?: arrayOf("_id")).apply {
                if (uri.path.orEmpty().contains("images")) addRow(projection.orEmpty().map { if (it == "_id") 1L else 1_700_000_000L })
            }
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    companion object {
        /** A 1×1 PNG. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")
    }
}
