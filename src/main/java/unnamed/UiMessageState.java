/*
 * Tracks in static flags whether the message screen was reached from one of the main screens, so
 * its timeout can be lengthened. updateScreenState records whether the current screen is a main
 * one. saveMessageState moves that flag aside when navigating to the message screen, and
 * consumeMessageTimeout reads it once and clears it.
 */
package unnamed;

/**
 * Trạng thái chờ của ui_message khi chuyển từ các màn hình chính.
 */
public final class UiMessageState {
    public static final long TIMEOUT_MS = 6000L;

    private static boolean messagePending = false;
    private static boolean savedMessagePending = false;

    private UiMessageState() {}

    public static int adjustTimeout(boolean pending, int baseMs) {
        // Only a base of 3000 ms is raised, to 6000 ms; any other base comes back unchanged.
        return pending && baseMs == 3000 ? (int) TIMEOUT_MS : baseMs;
    }

    public static void updateScreenState(String ui) {
        messagePending = isMainScreen(ui);
    }

    public static boolean shouldShowDialog(int mode, String ui, long establishedAt, boolean persistent, boolean paused, long now) {
        if (mode == 3) return false;
        if (ui == null || establishedAt <= 0L) return false;
        if (!isMainScreen(ui)) return false;

        // An age below zero or above TIMEOUT_MS suppresses the dialog. For example, established at
        // 1000 and checked at 8000 gives 7000, which is too old.
        long age = now - establishedAt;
        if (age < 0L || age > TIMEOUT_MS) return false;

        if (!paused) return true;
        if (persistent) return true;

        return false;
    }

    public static int consumeMessageTimeout(String ui, int baseMs) {
        if (!"ui_message".equals(ui)) return baseMs;
        boolean pending = savedMessagePending;
        savedMessagePending = false;
        return adjustTimeout(pending, baseMs);
    }

    public static boolean isMainScreen(String ui) {
        return ui != null && (ui.equals("ui_mainmenu")
                || ui.equals("ui_role_list")
                || ui.equals("ui_create_role"));
    }

    public static void saveMessageState(String nextUi) {
        if ("ui_message".equals(nextUi)) {
            savedMessagePending = messagePending;
            messagePending = false;
        }
    }

    public static void reset() {
        messagePending = false;
        savedMessagePending = false;
    }
}
