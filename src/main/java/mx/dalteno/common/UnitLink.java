/*
 * The fixed QR on the taxi: a link to the unit's page, https://dalteno.mx/dalteno-unidad.html?unidad=<number>.
 */
package mx.dalteno.common;

import java.util.regex.Pattern;

public final class UnitLink {
    private static final Pattern PAGE = Pattern.compile("https://dalteno\\.mx/dalteno-unidad\\.html\\?unidad=[0-9]+");
    private UnitLink() {}

    public static boolean accepts(String code) { return code != null && PAGE.matcher(code).matches(); }
}
