/*
 * Pins ProPrompt.shouldShowProPrompt: false at a count of 2, true at 3, and false at 3 once the
 * prompt was already shown or a balloon was shown this session.
 */
package zovo.science

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProPromptTest {
    @Test
    fun promptShowsOnceFromTheThresholdOn() {
        assertFalse(ProPrompt.shouldShowProPrompt(2, alreadyShown = false, balloonShownThisSession = false))
        assertTrue(ProPrompt.shouldShowProPrompt(3, alreadyShown = false, balloonShownThisSession = false))
        assertFalse(ProPrompt.shouldShowProPrompt(3, alreadyShown = true, balloonShownThisSession = false))
        assertFalse(ProPrompt.shouldShowProPrompt(3, alreadyShown = false, balloonShownThisSession = true))
    }
}
