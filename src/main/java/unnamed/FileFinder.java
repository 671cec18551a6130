/*
 * find turns the filter into a regular expression, lists the directory through PatternFilter with
 * it, and drops hidden names unless includeHidden is set.
 */
package unnamed;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Lists the names in a directory that match a FileConnection filter, where '*' stands for any run
 * of characters. Hidden files are left out unless asked for.
 */
class FileFinder {
    private final File dir;
    private final boolean includeHidden;

    FileFinder(File dir, boolean includeHidden) {
        this.dir = dir;
        this.includeHidden = includeHidden;
    }

    Enumeration find(String filter) {
        StringBuilder regex = new StringBuilder();
        // The -1 limit keeps empty parts, so '*.txt' splits into '' and '.txt' and becomes .*
        // followed by a quoted '.txt'. Quoting makes every other character, dots included, match
        // only itself.
        String[] parts = filter.split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(parts[i]));
        }
        Vector names = new Vector();
        String[] found = this.dir.list(new PatternFilter(this, Pattern.compile(regex.toString())));
        // File.list gives null when the directory cannot be listed, and that yields an empty
        // enumeration.
        if (found != null) {
            for (int i = 0; i < found.length; i++) {
                if (this.includeHidden || !new File(this.dir, found[i]).isHidden()) {
                    names.addElement(found[i]);
                }
            }
        }
        return names.elements();
    }
}
