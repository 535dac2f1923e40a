/*
 * Checks that Experiment reads a name's variant from the fourth semicolon field of its entry in
 * the "arr" value of expinfoV2.dat, answering "0" before the file exists and for names it lacks.
 */
package in.mellavo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import library.LibraryRun;

/** Experiment variants come from expinfoV2.dat as the game writes it, also when it writes it later. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentTest extends LibraryRun {

    @Test
    public void variantIsTheFourthFieldOnceTheGameWroteTheFile() throws Exception {
        Experiment.setContext(activity);
        // There is no file yet, so the default "0" comes back; the reads below show the file is
        // still read after setContext.
        assertEquals("0", Experiment.GetChosenVariant("g4_words"));

        // Entries are split on "*": g4_words:w1;2;on;1 yields 1 and g4_hints:h1;2;off;3 yields 3.
        gameWrites("expinfoV2.dat", "{\"arr\":\"g4_words:w1;2;on;1*g4_hints:h1;2;off;3\"}");
        assertEquals("1", Experiment.GetChosenVariant("g4_words"));
        assertEquals("3", Experiment.GetChosenVariant("g4_hints"));
        assertEquals("0", Experiment.GetChosenVariant("g4_unknown"));
    }
}
