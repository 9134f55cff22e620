/*
 * Opens the legal page from the Me tab's privacy row and waits for its title and body. It then
 * opens the page with a slug the server does not know, checking the error, that retry shows the
 * loading text, and that the error returns.
 */
package com.torralix.app

import com.torralix.app.ui.legal.LegalActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The legal page, opened from the Me tab, against the stub's mobile_pages.php. */
class LegalTest : AppTest() {
    @Test
    fun privacyRowOpensPageAndUnknownSlugShowsErrorWithRetry() {
        val main = mainSignedIn()
        tab(main, R.id.nav_me)
        click(main, "Privacy & Terms")
        val intent = nextStarted()!!
        assertEquals(LegalActivity::class.java.name, intent.component?.className)
        val legal = launch(LegalActivity::class.java, intent)
        waitFor("privacy text") { hasText(legal, "Privacy Policy") && hasText(legal, "This policy explains what TorraLix stores") }

        val unknown = launch(LegalActivity::class.java, LegalActivity.intent(app, "no-such-page"))
        waitFor("server error") { hasText(unknown, "Page not found.") }
        click(unknown, "RETRY")
        // Read straight after the tap, before the looper runs, so the retry must set the loading
        // text synchronously.
        assertTrue(hasText(unknown, "Loading page…"))
        waitFor("server error again") { hasText(unknown, "Page not found.") && hasText(unknown, "RETRY") }
    }
}
