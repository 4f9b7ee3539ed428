/*
 * Parses one module option in the form name:value and checks that module R becomes enabled with
 * the value 40.
 */
package seldetro.j3d.bool.decimater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DecimaterMainTest {

    @Test
    public void moduleOptionWithValueIsEnabled() {
        // As in the usage example: -M R:40.0
        DecimaterMain.DecOptions opt = new DecimaterMain.DecOptions();
        opt.parse_argument("R:40.0");
        assertTrue(opt.R.is_enabled());
        assertEquals(40f, opt.R.getValue(), 0f);
    }
}
