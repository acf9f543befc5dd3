package nl.obbetix.model;

/**
 * Keys of the texts the units show. The text of a key is the string resource of the same name.
 */
public class UALanguage {

    public enum UALang {
        capture_camera_functionality_alert_title,
        capture_camera_functionality_alert_text,
        capture_camera_functionality_alert_button_ok
    }
}
