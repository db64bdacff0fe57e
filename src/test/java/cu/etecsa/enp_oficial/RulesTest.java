/*
 * Plain JUnit checks, with no Android runtime, of the one-second countdown step on an HH:MM:SS
 * string and of the parser that splits a URL query into decoded fields.
 */
package cu.etecsa.enp_oficial;

import static org.junit.Assert.assertEquals;

import cu.etecsa.enp_oficial.model.NautaInfoData;
import cu.etecsa.enp_oficial.util.NautaHtmlParser;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** The countdown's step and the session URL's fields, which the time-left and logout screens rest on. */
public class RulesTest {
    @Test
    public void decrementCrossesBordersAndStopsAtZero() {
        // Each pair is an input and its expected result. The cases cover borrowing from hours and
        // from ten minutes, three-digit hours dropping to two, zero staying at zero, and
        // non-numeric text left unchanged.
        String[][] steps = {{"01:00:00", "00:59:59"}, {"00:10:00", "00:09:59"}, {"100:00:00", "99:59:59"},
                {"00:00:01", "00:00:00"}, {"00:00:00", "00:00:00"}, {"--:--:--", "--:--:--"}};
        for (String[] step : steps) {
            NautaInfoData data = new NautaInfoData(null, null, step[0]);
            data.Decrement_Time();
            // The input is used as the message, so a failure names the case that broke.
            assertEquals(step[0], step[1], data.GetTimeToString());
        }
    }

    @Test
    public void parseDecodesTheQueryInOrder() {
        Map<String, String> fields = NautaHtmlParser.parse(
                "https://secure.portal.example:8443/QueryServlet?username=ana%40portal.example&ATTRIBUTE_UUID=A%2BB");
        // The key list is compared as a list, so the returned map must keep the query's order.
        assertEquals(Arrays.asList("username", "ATTRIBUTE_UUID"), new ArrayList<>(fields.keySet()));
        assertEquals("ana@portal.example", fields.get("username"));
        // %2B must decode to a plus sign, not a space, as standard URL decoding requires.
        assertEquals("A+B", fields.get("ATTRIBUTE_UUID"));
    }
}
