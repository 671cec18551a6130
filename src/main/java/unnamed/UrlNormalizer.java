/*
 * Checks a URL string against one fixed host and rebuilds it in https form. It strips the scheme,
 * ends the host part at the first slash, question mark or hash, and rejects the URL if that part
 * contains '@' or a backslash. It allows only port 443, drops one trailing dot, and requires the
 * host to be portal.example or a subdomain of it. Everything after the host is kept unchanged.
 */
package unnamed;

public final class UrlNormalizer {
   public static final String HOST = "portal.example";

   private UrlNormalizer() {
   }

   // Accepts only http(s) URLs on the game's host or its subdomains and returns them as https, else null.
   public static String normalizeUrl(String url) {
      if (url == null) {
         return null;
      } else {
         String trimmed = url.trim();
         // The scheme is matched case-insensitively, but substrings are cut from trimmed, so the
         // case of the path is kept.
         String lower = trimmed.toLowerCase();
         String rest;
         if (lower.startsWith("https://")) {
            rest = trimmed.substring(8);
         } else {
            if (!lower.startsWith("http://")) {
               return null;
            }

            rest = trimmed.substring(7);
         }

         int hostEnd = rest.length();

         for(int i = 0; i < rest.length(); ++i) {
            char ch = rest.charAt(i);
            // The codes 47, 63 and 35 are '/', '?' and '#'. For example, in "a.portal.example?x"
            // the host ends at index 16.
            if (ch == 47 || ch == 63 || ch == 35) {
               hostEnd = i;
               break;
            }
         }

         String host = rest.substring(0, hostEnd).toLowerCase();
         // The codes 64 and 92 are '@' and a backslash. Either one in the host part rejects the
         // URL.
         if (host.indexOf(64) < 0 && host.indexOf(92) < 0) {
            int colon = host.indexOf(58);
            if (colon >= 0) {
               String port = host.substring(colon + 1);
               // An empty port after the colon also fails, since only exactly "443" passes.
               if (!port.equals("443")) {
                  return null;
               }

               host = host.substring(0, colon);
            }

            if (host.endsWith(".")) {
               host = host.substring(0, host.length()-1);
            }

            // The leading dot in the suffix check makes a host such as "xportal.example" fail.
            if (!host.equals("portal.example") && !host.endsWith(".portal.example")) {
               return null;
            } else {
               String path = rest.substring(hostEnd);
               int pathLength = path.length();
               String prefix = "https://" + host;
               StringBuilder builder;
               String suffix;
               if (pathLength == 0) {
                  builder = (new StringBuilder()).append(prefix);
                  suffix = "/";
               } else {
                  builder = (new StringBuilder()).append(prefix);
                  suffix = path;
               }

               return builder.append(suffix).toString();
            }
         } else {
            return null;
         }
      }
   }
}
