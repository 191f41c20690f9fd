/*
 * Holds the default values for settings managed through SettingsManager, plus a few public static
 * fields that act as process-wide state. The final fields are fixed defaults; the non-final ones
 * can be reassigned by any class at runtime.
 */
package garant.ru.utils;

import garant.ru.manager.SettingsManager;

public class Const {

    //Настройки
    public static final boolean STANDART_SETTINGS_ORIENTATION = true;
    public static final SettingsManager.FONT_SIZE STANDART_SETTINGS_FONT = SettingsManager.FONT_SIZE.NORMAL;
    public static final int STANDART_SETTINGS_RECENT_SIZE = 5;
    public static final int STANDART_SETTINGS_SEARCH_SIZE = 25;
    public static final SettingsManager.SEARCH_IN_CONTENTS STANDART_SETTINGS_SEARCH_OPTION = SettingsManager.SEARCH_IN_CONTENTS.FROM_BEGINING;

    /**
     * Not final, so code elsewhere can replace this base address at runtime.
     */
    public static String EXTERNAL_DOC_URL = "http://mobile.docs.example";

    /**
     * Shared mutable fields with no synchronization; dateNow and dateLater stay empty strings
     * until something assigns them.
     */
    public static boolean tempPath = false;
    public static String dateNow = "";
    public static String dateLater = "";


}
