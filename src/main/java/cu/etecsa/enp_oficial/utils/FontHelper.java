/*
 * Loads a typeface from assets by name, anew on every call: "RobotoCondensed-Bold" reads
 * fonts/RobotoCondensed-Bold.ttf.
 */
package cu.etecsa.enp_oficial.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Sets a TextView's typeface from a font shipped in assets/fonts.
 */
public class FontHelper {
    public static void applyFont(final TextView textView, final String font, final Context context) {
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + font + ".ttf"));
    }
}
