/**
 * Holds the raw key codes that event handling compares against, including the record and reset
 * codes AccelSensor.handleEvent checks.
 */
public final class KeyCodes {
	public static int KEY_LEFT_SOFT = -6;
	public static int KEY_RIGHT_SOFT = -7;
	public static int KEY_CLEAR = -11;
	public static int EVENT_RECORD = -8, EVENT_RESET = -25;
}
