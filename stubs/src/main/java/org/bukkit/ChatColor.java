// A stand-in for Paper's API, not the real one: only the members CoreTuff and the stand-in server call.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    private static final char COLOR_CHAR = '\u00A7';

    private ChatColor() {
    }

    /** Turns altColorChar followed by a colour or format code (0-9, a-f, k-o, r, x) into a colour. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-orxA-FK-ORX])")
                .matcher(textToTranslate)
                .replaceAll(match -> COLOR_CHAR + match.group(1).toLowerCase());
    }
}
