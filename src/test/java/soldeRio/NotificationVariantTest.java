/*
 * Checks under Robolectric that the notif_channel_opts entry written to expinfoV2.dat decides
 * which layout the expanded view of a fired notification uses. When that entry's last field is 1,
 * a bot-move notification gets large_cta with its message, PLAY, the word's letters and the score.
 * A game-start notification gets large_no_cta. After the file is rewritten with the last field 0,
 * the same bot move gets notif_large. Writing, scheduling, firing and reading shown notifications
 * all go through GameRun's helpers.
 */
package soldeRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import renlevia.GameRun;

/** The notification experiment's variant, from the game's expinfoV2.dat, picks the builder and its layouts. */
@RunWith(RobolectricTestRunner.class)
public class NotificationVariantTest extends GameRun {

    /**
     * Both bot-move schedulings reuse this payload, so between them only the experiment file
     * changes.
     */
    private static final String BOT_MOVE = "{\"notifType\":\"BOT_MOVE_NOTIF\",\"word\":\"cat\",\"score\":\"12\",\"gameId\":\"g1\"}";

    @Test
    public void variantOneGetsTheNewLayoutsAndControlTheClassicOnes() throws Exception {
        // The arr value holds two '*'-separated entries; only notif_channel_opts is asserted on.
        gameWrites("expinfoV2.dat", "{\"arr\":\"notif_channel_opts:n1;2;on;1*other_exp:x;y;z;0\"}");
        hideGame();

        gameSchedules(31, "Word Pal", "Your turn! New move from Robo", "friendly_12", BOT_MOVE);
        fire(31);
        assertEquals(com.fenrera.wordpal.soldeRio.R.layout.large_cta, shownAs(1).bigContentView.getLayoutId());
        // The word "cat" must show as C|A|T, after the message and PLAY and before score 12, in
        // that order.
        assertTrue(shown(shownAs(1)), shown(shownAs(1)).matches(".*Your turn! New move from Robo\\|.*PLAY\\|.*C\\|.*A\\|.*T\\|.*12\\|.*"));

        gameSchedules(32, "", "", "app_icon", "{\"notifType\":\"D0_NOTIF_GAME_START_1\"}");
        fire(32);
        // Empty title and text still give this layout and a fixed message.
        assertEquals(com.fenrera.wordpal.soldeRio.R.layout.large_no_cta, shownAs(6).bigContentView.getLayoutId());
        assertTrue(shown(shownAs(6)), shown(shownAs(6)).contains("Come back and start playing with them"));

        // The file is rewritten without hiding the game again before the third notification.
        gameWrites("expinfoV2.dat", "{\"arr\":\"notif_channel_opts:n1;2;on;0\"}");
        gameSchedules(33, "Word Pal", "Your turn! New move from Robo", "friendly_12", BOT_MOVE);
        fire(33);
        assertEquals(com.fenrera.wordpal.androidResources.R.layout.notif_large, shownAs(1).bigContentView.getLayoutId());
    }
}
