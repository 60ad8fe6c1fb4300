package app.schedule;

import android.app.backup.BackupManager;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Shell commands through root ("su"), and the notice that saved data changed. Without su it
 * reports no root and runs nothing.
 */
public final class ScheduleRefresher {
    /**
     * Null until the first canRunCommands call; the su lookup is then kept for the life of the
     * process, so an su installed later is not seen.
     */
    public static Boolean rooted = null;
    public static volatile int running = 0;

    public static boolean canRunCommands() {
        if (rooted == null) {
            boolean found = false;
            // Only whether one of these files exists is checked, not whether su actually grants
            // root.
            for (String path : new String[] { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su" }) {
                found |= new File(path).exists();
            }
            rooted = found;
        }
        return rooted;
    }

    /** Runs the command as root, waiting up to timeoutSeconds; output gets its stdout. */
    public static boolean runCommand(String command, int timeoutSeconds, boolean wait, StringBuilder output) throws Exception {
        if (!canRunCommands()) {
            return false;
        }
        // Counted before the start so isRunning covers the launch. With wait false the count falls
        // again as soon as the process has started.
        running++;
        try {
            // stderr is merged into stdout, so output gets both in the order written.
            Process process = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
            if (!wait) {
                return true;
            }
            // The whole output is read before waitFor, so timeoutSeconds only counts from the
            // moment the command closes its output.
            try (InputStream in = process.getInputStream()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                if (output != null) {
                    output.append(text);
                }
            }
            // False when the process has not ended within timeoutSeconds, and also when it exits
            // nonzero.
            return process.waitFor(timeoutSeconds, TimeUnit.SECONDS) && process.exitValue() == 0;
        } finally {
            running--;
        }
    }

    public static void schedule(int timeoutSeconds, String command) throws Exception {
        runCommand(command, timeoutSeconds, true, null);
    }

    /** Writes content to /system/name through root. */
    public static void writeFile(Context context, String name, String content) throws Exception {
        if (!canRunCommands()) {
            return;
        }
        // Staged in the app's cache first, because only the root shell can write under /system.
        File temp = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        // cp runs only if the remount succeeds. The temp file is deleted either way.
        runCommand("mount -o rw,remount /system && cp " + temp + " /system/" + name, 10, true, null);
        temp.delete();
    }

    /** True while a command run through here has not finished. */
    public static boolean isRunning() {
        return running > 0;
    }

    /** Tells the system that saved data changed; never blocks. */
    public static void refresh() {
        try {
            // Any exception is swallowed, so callers never see one.
            BackupManager.dataChanged("com.zenbenor.receiver");
        } catch (Exception ignored) {
        }
    }
}
