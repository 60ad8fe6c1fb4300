package app.core;

/**
 * This class has no members, so an instance carries no data.
 */
public final class DeviceInfo {
}
