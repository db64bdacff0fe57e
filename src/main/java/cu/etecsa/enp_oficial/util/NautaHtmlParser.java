/*
 * Two static readers: parse splits a stored session URL back into its decoded form fields, and
 * parseUserInfo uses jsoup to pull the account and sessions tables out of the portal's account
 * page.
 */
package cu.etecsa.enp_oficial.util;

import cu.etecsa.enp_oficial.model.UserInfo;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads what the portal answers: the form fields kept in a session URL, and the account page.
 */
public class NautaHtmlParser {
    /**
     * The form fields in the URL's query, decoded, in their order.
     */
    public static Map<String, String> parse(String url) {
        Map<String, String> fields = new LinkedHashMap<>();
        // Without a '?', indexOf gives -1 and the whole string is read as the query;
        // "a?username=x&ATTRIBUTE_UUID=y" gives username=x, then ATTRIBUTE_UUID=y.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            int equals = pair.indexOf('=');
            // Pairs without '=' or with an empty name are skipped; a repeated name keeps its first
            // position but takes the last value.
            if (equals > 0) {
                fields.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
        return fields;
    }

    /**
     * The account page: the first table's titles and values, and every cell of the sessions table
     * in order.
     */
    public static UserInfo parseUserInfo(String html) {
        // The page needs at least two tables, or get(1) throws; eachText leaves out cells with no
        // text, so the later cells move up.
        Elements tables = Jsoup.parse(html).select("table");
        return new UserInfo(new ArrayList<>(tables.get(0).select("th").eachText()),
                new ArrayList<>(tables.get(0).select("td").eachText()),
                new ArrayList<>(tables.get(1).select("th, td").eachText()));
    }

    private static String decode(String text) {
        try {
            // Every JVM supports UTF-8, so the checked exception isn't expected; '+' decodes to a
            // space.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
