package ny0k;

public final class ColorChecks {

    /**
     * True for a hex colour, #RRGGBB or #AARRGGBB.
     */
    public static boolean isValidColor(String color) {
        return color.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
    }
}
