package unnamed;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FileConnection over java.io: FileAccessorImpl as the Connector's file:// would open it. */
public class FileAccessTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static List<String> names(Enumeration e) {
        List<String> l = new ArrayList<>();
        while (e.hasMoreElements()) l.add((String) e.nextElement());
        Collections.sort(l);
        return l;
    }

    @Test public void createWriteReadListAndDelete() throws Exception {
        String dir = "file://" + tmp.getRoot().getPath() + "/";
        FileAccessorImpl save = new FileAccessorImpl(dir + "save.dat", 3);
        assertFalse(save.exists());
        save.createNewFile();
        DataOutputStream out = save.openDataOutputStream();
        out.writeUTF("level 7");
        save.close();
        // writeUTF stores a two-byte length before the text, so "level 7" takes 2 + 7 = 9 bytes.
        assertEquals(9, save.getLength());
        // Writing at an offset keeps the bytes before it.
        OutputStream at = save.openRandomAccessOutput(8);
        // The seven text bytes start at offset 2, so offset 8 is the last one, the '7';
        // overwriting it gives "level 9" with the length prefix intact.
        at.write('9');
        save.close();
        assertEquals("level 9", save.openDataInputStream().readUTF());
        save.close();
        assertFalse(save.isOpen());

        new FileAccessorImpl(dir + "notes.txt", 3).createNewFile();
        new File(tmp.getRoot(), ".hidden.dat").createNewFile();
        FileAccessorImpl root = new FileAccessorImpl(dir, 1);
        assertTrue(root.isDirectory());
        assertEquals(List.of(".hidden.dat", "notes.txt", "save.dat"), names(root.listNames()));
        // Without the hidden flag the dot file is left out although it matches *.dat; listNames
        // includes it.
        assertEquals(List.of("save.dat"), names(root.list("*.dat", false)));
        assertEquals(List.of(".hidden.dat", "save.dat"), names(root.list("*.dat", true)));

        save.delete();
        assertFalse(save.exists());
        // After the delete only notes.txt remains among the visible names.
        assertEquals(List.of("notes.txt"), names(root.list("*", false)));
    }

    @Test public void aMissingFileCannotBeRead() throws Exception {
        FileAccessorImpl f = new FileAccessorImpl("file://" + tmp.getRoot().getPath() + "/none.dat", 1);
        assertFalse(f.exists());
        try {
            f.openInputStream();
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Nor listed: listing what is no directory fails with IOException.
        try {
            f.listNames();
            fail();
        } catch (IOException expected) {
        }
    }
}
