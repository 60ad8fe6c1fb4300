package compat;

public final class PermissionRequestCompat {
    public interface RequestCodeValidator {
        void validateRequestCode();
    }
}
