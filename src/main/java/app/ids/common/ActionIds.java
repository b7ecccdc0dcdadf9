/*
 * Holds a flat table of named int constants with no methods or instance state, so callers only
 * read its static fields. The values rise in declaration order, which is also alphabetical by
 * name, and none repeats within this table or in the second constant table.
 */
package app.ids.common;

/**
 * Being static final with constant initializers, each field is a compile-time constant that Java
 * inlines into the code that reads it, so a changed value only reaches callers after they are
 * recompiled.
 */
public final class ActionIds {
    public static final int action_container = 2131230750;
    public static final int action_divider = 2131230752;
    public static final int action_image = 2131230753;
    public static final int action_text = 2131230759;
    public static final int actions = 2131230760;
    public static final int async = 2131230767;
    public static final int blocking = 2131230771;
    public static final int chronometer = 2131230783;
    public static final int forever = 2131230817;
    public static final int icon = 2131230824;
    public static final int icon_group = 2131230825;
    public static final int info = 2131230829;
    public static final int italic = 2131230831;
    public static final int line1 = 2131230836;
    public static final int line3 = 2131230837;
    public static final int normal = 2131230852;
    public static final int notification_background = 2131230853;
    public static final int notification_main_column = 2131230854;
    public static final int notification_main_column_container = 2131230855;
    public static final int right_icon = 2131230869;
    public static final int right_side = 2131230870;
    public static final int tag_transition_group = 2131230914;
    public static final int tag_unhandled_key_event_manager = 2131230915;
    public static final int tag_unhandled_key_listeners = 2131230916;
    public static final int text = 2131230917;
    public static final int text2 = 2131230918;
    public static final int time = 2131230926;
    public static final int title = 2131230927;
}
