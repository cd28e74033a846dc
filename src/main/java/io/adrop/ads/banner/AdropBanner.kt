/*
 * Banner ad view that wraps an AdropBannerHost child and hands loading, creative data and click
 * targets to it. Both constructors lead into setUp, which stores the unit and context IDs, creates
 * the host with a weak reference back to this view and registers the host with the shared
 * visibility tracker. Visibility changes start or cancel a 500 ms timer, and the host records an
 * impression only if the view stays visible that long. load checks the unit ID and the host before
 * asking the host to fetch an ad. destroy stops the timer, untracks and destroys the host, and
 * removes it.
 */
package io.adrop.ads.banner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout
import io.adrop.ads.AdropInternal
import io.adrop.ads.R
import io.adrop.ads.helper.UrlUtils
import io.adrop.ads.model.AdUnit
import io.adrop.ads.model.AdUnitFormat
import io.adrop.ads.model.AdropErrorCode
import io.adrop.ads.model.CreativeSize
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

open class AdropBanner : FrameLayout {
    /**
     * Left unset if setUp fails; the host property turns that case into null.
     */
    private lateinit var _host: AdropBannerHost
    private lateinit var adUnit: AdUnit
    private var _contextId: String? = null
    /**
     * Non-null from the first visible report until the next invisible report or destroy, which
     * limits each visible stretch to one impression attempt.
     */
    private var impressionTimer: Timer? = null

    // 리스너
    var listener: AdropBannerListener? = null

    var shouldAdjustHtmlStyle: Boolean = false

    /**
     * Custom Click
     *
     * 자체 광고 클릭 처리 여부를 결정하는 변수
     * - true: 사용자가 별도로 광고 클릭 처리 로직을  구현합니다.
     * - false: 기본값
     */
    var useCustomClick: Boolean = false

    @Deprecated("unused value", ReplaceWith("useCustomClick"))
    var handleAdClickCustom: Boolean = false

    @Deprecated("unused value")
    var refreshWhenClicked: Boolean = true

    // 호스트가 아직 만들어지지 않았으면 null
    private val host: AdropBannerHost?
        get() = try {
            // Reading an unset lateinit throws, and catching that lets every caller treat a
            // missing host as null.
            _host
        } catch (e: Exception) {
            null
        }

    // 1. 코드로 인스턴스를 생성할 경우
    constructor(context: Context, unitId: String, contextId: String? = null) : super(context) {
        // A null contextId is stored as an empty string.
        setUp(context, unitId, contextId ?: "", null)
    }

    // 2. xml 에 태그로 사용한 경우 (AttributeSet 필요)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // The styled attributes are read and recycled before setUp. Missing attributes become
        // empty strings, so load then reports an invalid unit.
        val ta = context.theme.obtainStyledAttributes(attrs, R.styleable.adrop_banner, 0, 0)
        val unitId = ta.getString(R.styleable.adrop_banner_adrop_unit_id) ?: ""
        val contextId = ta.getString(R.styleable.adrop_banner_adrop_context_id) ?: ""
        ta.recycle()
        setUp(context, unitId, contextId, attrs)
    }

    fun setUp(context: Context, unitId: String, contextId: String?, attrs: AttributeSet?) {
        // Goes through the unitId setter, which builds a new banner AdUnit.
        this.unitId = unitId
        this._contextId = contextId

        try {
            // The host holds this view only through a weak reference, so the host alone does not
            // keep the banner alive.
            val listener = WeakReference(this@AdropBanner)
            val view = AdropBannerHost(context, attrs, listener)
            _host = view
            // The tracker callback starts the impression timer when the view becomes visible and
            // cancels it when the view becomes invisible.
            AdropInternal.getInstance().visibilityTracker.track(
                view,
                { isVisible: Boolean ->
                    if (isVisible) startImpressionTimer() else stopImpressionTimer()
                }
            )
            this.addView(_host, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        } catch (e: Exception) {
        }
    }

    // 일정 시간 노출이 유지되면 노출을 기록합니다.
    private fun startImpressionTimer() {
        // Repeated visible reports are ignored while a timer exists, so only one impression is
        // scheduled per visible stretch.
        if (impressionTimer == null) {
            impressionTimer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        // Runs on the Timer's own thread after 500 ms. The host property is read
                        // again here, so a missing host is skipped.
                        host?.trackImpression()
                    }
                }, 500L)
            }
        }
    }

    private fun stopImpressionTimer() {
        // Cancelling drops a pending impression when visibility ends before 500 ms have passed.
        impressionTimer?.cancel()
        impressionTimer = null
    }

    open fun destroy() {
        stopImpressionTimer()
        // Untracking before destroy stops further visibility callbacks from restarting the timer.
        host?.let {
            AdropInternal.getInstance().visibilityTracker.untrack(it)
            it.destroy()
        }
        this@AdropBanner.removeAllViews()
    }

    /**
     * 컨텍스트 ID를 가져옵니다.
     *
     * @return 컨텍스트 ID, 설정되지 않은 경우 빈 문자열("")을 반환합니다.
     */
    val contextId: String
        get() = _contextId ?: ""

    /**
     * 광고 소재(creative)의 식별자를 반환합니다.
     *
     * @return 광고 소재의 ID, 만약 소재가 없다면 빈 문자열("")을 반환합니다.
     */
    val creativeId: String
        get() {
            return host?.creativeId ?: ""
        }

    /**
     * 현재 광고 소재의 사이즈 정보를 반환합니다.
     *
     * 소재가 없을 경우 기본값으로 가로 0, 세로 0의 CreativeSize 객체를 반환합니다.
     *
     * @return 광고 소재의 사이즈 정보를 담은 CreativeSize 객체
     */
    val creativeSize: CreativeSize
        get() {
            return host?.creativeSize ?: CreativeSize(0.0, 0.0)
        }

    /**
     * 광고 클릭 시 이동할 목적지 URL을 가져옵니다.
     *
     * 이후 `open()` 메서드를 사용하면 이동할 URL을 직접 입력하지 않아도 클릭을 처리할 수 있습니다.
     *
     * @return 광고 클릭 시 이동할 URL, 값이 없을 경우 빈 문자열("")을 반환합니다.
     */
    val destinationURL: String
         get() {
             return host?.destinationURL ?: ""
         }

    /**
     * Reading unitId throws until adUnit is assigned. setUp always assigns it first, through the
     * setter below.
     */
    var unitId: String
        get() = adUnit.unitId
        set(value) {
            adUnit = AdUnit(value, AdUnitFormat.BANNER)
        }

    fun open(url: String? = null) {
        val adRequest = host?.requestAd

        // A browserTarget of 0, or no request at all, selects the external browser.
        val browserTarget = adRequest?.browserTarget ?: 0
        val isExternalBrowser = browserTarget == 0

        val context = host?.context ?: return
        // An explicit url takes priority over the host's destination URL; when neither exists,
        // nothing opens.
        val linkUrl: String = url ?: host?.destinationURL ?: return
        if (isExternalBrowser) {
            try {
                // If no app handles the VIEW intent, or the launch fails for another reason, the
                // link falls back to the in-app browser.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                UrlUtils.openInApp(context, linkUrl)
            }
        } else {
            UrlUtils.openInApp(context, linkUrl)
        }
    }

    open fun load() {
        // Each failure case reports its own error code to the listener and returns without
        // loading.
        if (adUnit.unitId.isEmpty()) {
            listener?.onAdFailedToReceive(this, AdropErrorCode.ERROR_CODE_INVALID_UNIT)
            return
        }

        if (host == null) {
            listener?.onAdFailedToReceive(this, AdropErrorCode.ERROR_CODE_INTERNAL)
            return
        }

        host?.loadAd()
    }

    final override fun onDetachedFromWindow() {
        // On a configuration change such as rotation, the host stores its orientation before the
        // view detaches. The super call runs in every case.
        if (context is Activity) {
            if ((context as Activity).isChangingConfigurations) {
                host?.storeOrientation()
            }
        }
        super.onDetachedFromWindow()
    }
}
