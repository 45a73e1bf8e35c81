/*
 * Shared string constants: three preference keys that the widget's classes read and write, and
 * three intent action names used to start or update its components.
 */
package biz.minolor.mobiledatawidget;

public class Constants {
    public static final String FRAME_COLOR_KEY = "mob_widget_frame_color";
    public static final String LAST_STATE_KEY = "last_mobile_data_state";
    public static final String ENABLED_WIDGET_KEY = "enabled_data_widget_provider";

    // action to start classes
    public static final String START_RECEIVER = "biz.minolor.mobiledatawidget.action.START_RECEIVER";
    public static final String UPDATE_WIDGET_PROVIDER = "biz.minolor.mobiledatawidget.action.UPDATE";
    public static final String START_WIDGET_PROVIDER = "biz.minolor.mobiledatawidget.action.START";

}
