/*
 * Base activity for the payment screen: onCreate sets the activity_pg layout, objectFactory
 * resolves one ObjectFactory and keeps it, and onWebViewResult is a no-op hook that subclasses
 * override to receive the pay page's result.
 */
package base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valdano.intent.sdk.R
import events.Analytics
import events.ObjectFactory

/** The payment screen's frame: the progress bar over the pay page's container. */
abstract class PgBaseActivity : AppCompatActivity() {
    /**
     * Cached after the first objectFactory call, so a later intent change does not switch
     * factories.
     */
    private var factory: ObjectFactory? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pg)
    }

    /** The factory that came with the intent as "data_factory", else the current one. */
    fun objectFactory(): ObjectFactory =
        factory ?: (intent?.getParcelableExtra<ObjectFactory>("data_factory") ?: Analytics.currentFactory()).also { factory = it }

    /** The pay page's onTransactionComplete. */
    open fun onWebViewResult(data: String?) {}
}
