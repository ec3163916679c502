package app.launch

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import androidx.browser.customtabs.CustomTabsIntent
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.common.CommonModules
import com.pelvaro.client.Receiver.common.CustomTabsChecker
import com.pelvaro.client.Receiver.repository.stores.Resource
import com.pelvaro.client.Receiver.ui.activities.IwsWebViewActivity
import com.pelvaro.client.Receiver.ui.activities.WebViewActivity
import app.featureflag.FeatureFlags
import lease.launch.LeaseLaunchInfo
import launcher.ActivityLauncher
import org.koin.core.KoinComponent
import org.koin.core.qualifier.named

/**
 * URL 资源启动器。
 * 负责处理 Web 类应用的启动（WebView 或浏览器）。
 *
 * ICA 相关方法为空实现，直接返回 0。
 *
 * 单例：使用 getInstance() 获取实例。
 */
class UrlLauncher private constructor() : SessionLauncher, KoinComponent {

    companion object {
        /** 获取单例实例 */
        @JvmStatic
        fun getInstance(): UrlLauncher = InstanceHolder.instance
    }

    /** 内部实例持有器，避免外部直接创建实例 */
    private object InstanceHolder {
        val instance = UrlLauncher()
    }

    /**
     * Three routes, checked in order: the feature flag forces IwsWebViewActivity; otherwise a
     * Custom Tab opens the URL when a provider package is found; otherwise WebViewActivity. Only
     * the Custom Tab route returns early and carries no storeID.
     */
    private fun openInWebView(activity: Activity, url: String, storeId: String) {
        val intent: Intent

        /* 判断 feature flag */
        val featureFlags: FeatureFlags = getKoin().rootScope.get(FeatureFlags::class, named(CommonModules.featureFlagManagerName), null)
        // The flag takes precedence over Custom Tabs, so with it on the URL stays in the app even
        // when a browser supporting Custom Tabs is installed.
        if (featureFlags.isEnabled(R.string.rfandroid_6946_webview_webapp_enabled)) {

            intent = Intent(activity, IwsWebViewActivity::class.java)
        } else {    // 优先使用 CustomTabs，降级使用 WebView

            // A null package means no installed browser can host a Custom Tab, so launchUrl would
            // have nothing to bind to.
            if (CustomTabsChecker().findCustomTabsPackage(activity) != null) {
                val intentBuilder = CustomTabsIntent.Builder()
                intentBuilder.setShowTitle(true)
                intentBuilder.enableUrlBarHiding()
                val customTabsIntent = intentBuilder.build()
                customTabsIntent.launchUrl(activity, Uri.parse(url))
                return
            }
            // 不支持 CustomTabs 时使用 WebViewActivity
            intent = Intent(activity, WebViewActivity::class.java)
            // Empty title and hidden overflow icon apply to the WebViewActivity fallback only;
            // IwsWebViewActivity gets just the URL and store ID.
            intent.putExtra("TITLE", "")
            intent.putExtra("IS_OVERFLOW_ICON_SHOW", false)
        }
        // WebViewActivity also reads the URL under IwsWebViewActivity.urlExtraKey, so both
        // activities share this extra key.
        intent.putExtra(IwsWebViewActivity.urlExtraKey, url)
        intent.putExtra("storeID", storeId)
        activity.startActivity(intent)
    }

    /**
     * 去除首尾空白后校验地址，合法时以 ACTION_VIEW 交由系统打开。
     * @return 0 成功；-1 地址非法
     */
    fun openResourceContentAddress(activity: Activity, resourceContentAddress: String): Int {
        val url = resourceContentAddress.trim { it <= ' ' }
        if (URLUtil.isValidUrl(url)) {

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)

            // Goes through ActivityLauncher rather than activity.startActivity, unlike
            // openInWebView.
            ActivityLauncher.startActivity(activity, intent)
            return 0
        }
        return -1
    }

    /**
     * 启动 URL / View 资源。
     * 1. 校验 URL 合法性
     * 2. 开启 feature flag：使用 IwsWebViewActivity 打开
     * 3. 否则优先使用 CustomTabs，降级使用 WebViewActivity
     * @param activity 启动 Activity
     * @param appUrl 目标 URL
     * @param storeId 商店 ID（传递给 WebView 上下文）
     * @return 0 成功；-1 URL 非法
     */
    override fun launchResource(activity: Activity, appUrl: String, storeId: String, resourceType: Resource.ResourceType?, appId: Long): Int {
        // The URL is validated untrimmed here, unlike the other two entry points, so leading or
        // trailing spaces make it return -1.
        if (URLUtil.isValidUrl(appUrl)) {
            openInWebView(activity, appUrl, storeId)
            return 0
        }
        return -1
    }

    /**
     * 基于 Resource 对象启动 URL 资源。
     * resource.url 合法时以 ACTION_VIEW 交由系统打开；url 为空时返回 0。
     */
    override fun launchFromResource(activity: Activity, resource: Resource, storeId: String, resourceType: Resource.ResourceType?, appId: Long): Int {
        // A null url counts as success (0) while a present but invalid url returns -1; callers
        // cannot tell "nothing to open" from "opened".
        if (resource.url != null) {
            val url = resource.url.toString().trim { it <= ' ' }
            if (URLUtil.isValidUrl(url)) {

                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)

                ActivityLauncher.startActivity(activity, intent)
                return 0
            }
            return -1
        }
        return 0
    }

    /**
     * ICA 启动占位实现。
     * @return 0
     */
    override fun launchFromIcaFile(activity: Activity, icaFile: String, storeId: String): Int = 0

    /**
     * Lease 启动占位实现。
     * @return 0
     */
    override fun launchWithLease(activity: Activity, icaFile: String, storeId: String, leaseLaunchInfo: LeaseLaunchInfo, resourceType: Resource.ResourceType?): Int = 0

    /**
     * ICA 文件启动占位实现。
     * @return 0
     */
    override fun launchWithCommandLine(activity: Activity, icaFile: String, storeId: String, filePath: String, resourceType: Resource.ResourceType?, appId: Long): Int = 0
}
