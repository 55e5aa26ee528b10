package app.face.detect.model;

/** The face detector cannot be used (for example the app is not authorised for the models). */
public class DetectorException extends Exception {
    public DetectorException(String message) {
        super(message);
    }
}
