/*
 * Public entry point of the SDK: a singleton that records production mode, runs country targeting
 * and passes configuration to the shared AdropInternal instance. initialize must run first,
 * because it is the only place that assigns the internal Application context. Deep-link handling,
 * UID updates and the stop-time flush all read that context and back off when it is missing. Deep
 * links and quest pages both end in openUrl, which launches AdropQuestActivity with the target URL
 * as an extra. The object also registers itself on the process lifecycle, so each time the whole
 * app goes to the background a one-shot WorkManager job flushes metrics.
 */
package io.adrop.ads

import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import io.adrop.ads.banner.AdropQuestActivity
import io.adrop.ads.helper.StringUtils
import io.adrop.ads.logger.SimpleLogger
import io.adrop.ads.metrics.AdropMetricsFlushWorker
import org.json.JSONObject

object Adrop : DefaultLifecycleObserver {
    @JvmStatic
    val sdkVersion: String
        get() = "1.3.16"

    /**
     * Written on every initialize call, so a later call overrides the mode set by an earlier one.
     */
    private var _production: Boolean = false

    /**
     * Adrop SDK가 프로덕션 모드로 설정되었는지 여부를 반환합니다.
     *
     * `initialize` 메서드가 호출될 때 `production` 매개변수의 값을 기록합니다.
     * 초기화 전에는 `false`를 반환합니다.
     *
     * @return Adrop SDK가 프로덕션 모드로 설정된 경우 `true`, 그렇지 않은 경우 `false`
     */
    @JvmStatic
    val isProduction: Boolean
        get() = _production

    /**
     * 앱의 기본 진입점인 Activity에서 Intent를 전달 받아 처리합니다.<br></br>
     * ```
     * // Java
     * Adrop.handleDeepLink(intent);
     * // Kotlin
     * Adrop.handleDeepLink(intent)
     * ```
     * @param intent 앱을 실행시킨 intent
     * @return `true`: 딥링크로서 정상 실행된 경우<br></br>
     * `false`: `adrop_landing_url` 파라미터가 없거나 실행 이전에 error가 발생한 경우
     */
    @JvmStatic
    fun handleDeepLink(intent: Intent): Boolean {
        // The landing URL comes from the adrop_landing_url query parameter of the intent's data
        // URI. An intent with no data, or with data that lacks this parameter, returns false
        // without touching SDK state.
        val deeplinkUrl = intent.data?.getQueryParameter("adrop_landing_url")
            ?: return false
        // Reading the lateinit context throws when initialize never ran, or when country targeting
        // left the context unset. That case is logged and reported as false instead of crashing.
        val context = try {
            AdropInternal.getInstance().context
        } catch (e: Exception) {
            SimpleLogger(Adrop::class.java)
                .error("handleDeepLink error: Adrop SDK is not initialized.")
            return false
        }

        return openUrl(context, deeplinkUrl)
    }

    @JvmStatic
    fun initialize(context: Application, production: Boolean = false) {
        // Delegates with an empty country list, which targets all countries, and with no token
        // key, so loadAppKey receives null.
        initialize(context, production, arrayOf(), null)
    }

    @JvmStatic
    fun initialize(context: Application, production: Boolean, targetCountries: Array<String> = arrayOf()) {
        initialize(context, production, targetCountries, null)
    }

    /**
     * Adrop SDK 설정과 초기화를 담당합니다.<br></br>
     * JAVA:
     * ```
     * @Override
     * void onCreate() {
     *     super.onCreate();
     *
     *     // 최초 1회 호출하세요.
     *     Adrop.initialize(this, false);
     * }
     * ```
     * KOTLIN:
     * ```
     * override fun onCreate() {
     *     super.onCreate()
     *
     *     // 최초 1회 호출하세요.
     *     Adrop.initialize(this)
     * }
     * ```
     * `ApplicationContext` 가 필요합니다.
     * <br></br>
     * `tokenKey` 는 고유 인증 토큰을 말합니다.
     * @param context            ApplicationContext 을 넣어주세요.
     * @param production         사용하시는 Adrop토큰이 테스트가 아닌 경우 true를 입력해주세요.
     * @param targetCountries 타게팅할 국가 코드 리스트입니다. 빈 리스트일 경우 전체 국가를 타게팅힙니다.
     * @param tokenKey           Adrop 토큰입니다.
     */
    @JvmStatic
    fun initialize(
        context: Application,
        production: Boolean,
        targetCountries: Array<String>,
        tokenKey: String? = null
    ) {
        // Recorded first so that the warning below and the logging in isCountryTargeted both see
        // the new mode.
        _production = production
        val logger = SimpleLogger(Adrop::class.java)
        if (!isProduction) {
            Log.w(
                "Adrop::${logger.clazz.simpleName}",
                "⚠️ !!ATTENTION!! ⚠️\n" +
                        "Adrop is not in production mode.\n" +
                        "Please make sure that the Adrop SDK is set to production mode before deployment.\n" +
                        "Learn more: https://docs.adrop.io/fundamentals/get-started-with-adrop/add-adrop-to-android#initialize-adrop"
            )
        }

        val internal = AdropInternal.getInstance()
        // When the device country is outside targetCountries, the context, app key and remote
        // config are all skipped and the SDK stays inactive. The methods here that read the
        // context then log an error or return early.
        internal.countryTargeted = AdropInternal.isCountryTargeted(targetCountries)
        if (internal.countryTargeted) {
            // The context is assigned before config is touched, because config is built lazily
            // from this context on first access.
            internal.context = context
            internal.config.loadAppKey(tokenKey)
            internal.config.syncRemoteConfig()
        }

        // Lifecycle observers must be added on the main thread, so registration is posted to the
        // UI executor. It happens whether or not the country is targeted.
        internal.uiThreadExecutor.execute {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this@Adrop)
        }
    }

    /**
     * Adrop 퀘스트 페이지를 엽니다.<br></br>
     * @param context    Context
     * @param channel 퀘스트 페이지의 채널명
     * @param path    각각의 퀘스트 페이지 경로
     */
    @JvmStatic
    fun openQuest(context: Context, channel: String, path: String? = null) {
        // Normalises the path so it starts with a slash: null gives "/", "daily" gives "/daily",
        // and "/daily" stays as it is.
        val questPath: String = path.let {
            if (it?.startsWith('/') == true) {
                return@let it
            }

            return@let "/${it ?: ""}"
        }

        // The channel is inserted unescaped, so channel "main" with path "daily" ends in
        // "/main/daily".
        val url = "https://quest.adrop.io/$channel$questPath"
        // The Boolean from openUrl is dropped, so a failed launch here is only logged.
        openUrl(context, url)
    }

    /**
     * 퀘스트 URL 또는 딥링크를 AdropQuestActivity로 엽니다.
     * @param context 호출할 Context
     * @param url 퀘스트 URL 또는 딥링크
     * @return `true`: Activity를 정상 실행한 경우, `false`: 실행 중 error가 발생한 경우
     */
    private fun openUrl(context: Context, url: String): Boolean {
        return try {
            val intent = Intent(context, AdropQuestActivity::class.java).apply {
                // NEW_TASK lets the launch succeed from a non-Activity context such as the
                // Application.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("ADROP_QUEST_DESTINATION_URL", url)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            // Any exception from startActivity, such as no matching activity, is logged and turned
            // into false.
            SimpleLogger(Adrop::class.java).error("Failed to open $url: ${e.message}")
            false
        }
    }

    /**
     * @param tokenKey 고유 토큰 키입니다.
     */
    @JvmStatic
    fun setTokenKey(tokenKey: String) {
        // Replaces the app key that initialize loaded. The config object is created on first
        // access from the internal context.
        val config = AdropInternal.getInstance().config
        config.loadAppKey(tokenKey)
    }

    /**
     * @param uid 사용자 고유 아이디입니다.
     */
    @JvmStatic
    fun setUID(uid: String) {
        try {
            val config = AdropInternal.getInstance().config
            // The UID is wrapped in a JSON object and encoded before config receives it, so "u1"
            // is passed as the encoding of {"uid":"u1"}.
            val userData = JSONObject().put("uid", uid)
            config.changeUid(StringUtils.encode(userData.toString()))
        } catch (e: Exception) {
            // Any exception is logged as a call made before initialize, including an unset context
            // while config is first built.
            SimpleLogger(Adrop::class.java)
                .error("setUID function can only be used after calling initialize.")
        }
    }

    /**
     * ProcessLifecycleOwner sends onStop when the app's last activity stops, not once per
     * activity, so this runs once for each trip to the background.
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)

        // Returns silently when no context was set, for example in a country that is not targeted.
        val context = try {
            AdropInternal.getInstance().context
        } catch (_: Exception) {
            return
        }

        // Each stop enqueues a fresh one-time request with no unique name, so repeated trips to
        // the background queue separate flush jobs.
        val oneTimeRequest = OneTimeWorkRequest
            .Builder(AdropMetricsFlushWorker::class.java)
            .build()
        WorkManager.getInstance(context).enqueue(oneTimeRequest)
    }
}
