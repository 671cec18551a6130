package unnamed;

import java.io.File;
import java.io.FileOutputStream;

public final class SaveFileReset {
    private SaveFileReset() {}

    /** File save chinh. */
    public static File saveFile;

    /** Tao file rong danh dau xoa kho cho file save chinh. */
    public static void clearSaveFile() {
        try {
            File f = saveFile;
            if (f != null) {
                // Only an empty marker file is written, and the save file itself is not touched.
                // Any failure is logged and swallowed.
                File trash = MirrorCache.trashDirOf(f);
                new FileOutputStream(trash).close();
                System.out.println("[suamay] dat co xoa kho: " + trash.getName());
            }
        } catch (Throwable e) {
            System.out.println("[suamay] khong dat duoc co: " + e);
        }
    }
}
