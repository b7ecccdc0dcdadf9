/*
 * Lists a second table of named int constants, read only through static fields; as in the first
 * table, values are inlined at compile time and rise with the names without repeating.
 */
package app.ids.layout;

public final class ConstraintIds {
    public static final int bottom = 2131230772;
    public static final int end = 2131230806;
    public static final int gone = 2131230819;
    public static final int invisible = 2131230830;
    public static final int left = 2131230835;
    public static final int packed = 2131230858;
    public static final int parent = 2131230860;
    public static final int percent = 2131230863;
    public static final int right = 2131230868;
    public static final int spread = 2131230903;
    public static final int spread_inside = 2131230904;
    public static final int start = 2131230909;
    public static final int top = 2131230931;
    public static final int wrap = 2131230946;
}
