/*
 * Opens a URL inside the SDK's own AdropQuestActivity by passing it as an intent extra.
 * FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an activity, such as
 * the Application. A failure to start is logged and goes no further.
 */
package io.adrop.ads.helper

import android.content.Context
import android.content.Intent
import io.adrop.ads.banner.AdropQuestActivity
import io.adrop.ads.logger.SimpleLogger

internal object UrlUtils {
    /**
     * Opens the URL inside the app, on a quest page, when no other app can open it.
     */
    fun openFallback(context: Context, url: String) {
        try {
            val intent = Intent(context, AdropQuestActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("ADROP_QUEST_DESTINATION_URL", url)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            SimpleLogger(UrlUtils::class.java).error("Failed to open $url: ${e.message}")
        }
    }
}
