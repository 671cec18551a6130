/*
 * Accepts a file only when the pattern matches its whole name, not just part of it; the directory
 * argument is ignored.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

class PatternFilter implements FilenameFilter {
   final FileFinder finder;
   final Pattern pattern;

   PatternFilter(FileFinder finder, Pattern pattern) {
      this.finder = finder;
      this.pattern = pattern;
   }

   @Override
   public boolean accept(File dir, String name) {
      return this.pattern.matcher(name).matches();
   }
}
