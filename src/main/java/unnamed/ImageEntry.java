/*
 * Plain record of an image's name, kind byte, height, width and vertical-flip flag.
 */
package unnamed;

class ImageEntry {
    String name;
    byte kind;
    int height;
    int width;
    boolean flipV;
}
