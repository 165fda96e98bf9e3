/*
 * Prints HTML receipts through the system print dialog. bindActivity stores the current Activity
 * weakly. print then renders the HTML in an off-screen WebView on the UI thread and starts the
 * print job only after the page has finished loading.
 */
package com.telravo.app.core.util

import android.app.Activity
import android.content.Context
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.ref.WeakReference

/**
 * 小票打印：把 HTML 渲染进 WebView 后交给系统打印面板（由用户选择打印机）。
 */
object PlatformReceiptPrinter {

    /**
     * The reference is weak so a finished Activity can still be collected; once it is gone, print
     * returns false.
     */
    private var activityRef: WeakReference<Activity>? = null

    /** 打印期间持有 WebView，避免渲染完成前被回收 */
    private var pendingWebView: WebView? = null

    fun bindActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /** @return 是否已拉起打印；无 Activity 或设备无打印服务时为 false */
    fun print(html: String, jobName: String): Boolean {
        val activity = activityRef?.get() ?: return false
        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return false
        activity.runOnUiThread {
            val webView = WebView(activity)
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    // This runs only after loading ends, so the print adapter sees the fully
                    // rendered page; the strong reference is then released.
                    printManager.print(jobName, view.createPrintDocumentAdapter(jobName), null)
                    pendingWebView = null
                }
            }
            pendingWebView = webView
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
        // True only means the render was queued on the UI thread; the dialog appears later and its
        // outcome is not reported.
        return true
    }
}
