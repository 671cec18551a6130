/*
 * Static helpers for a game client: text layout and drawing with inline color, image and digit
 * markup; translucent fills backed by two image caches; tile and frame drawing; small geometry and
 * trig routines; an in-memory gzip/deflate decoder; record-store persistence keyed by a one-byte
 * prefix; and handlers that turn incoming unit packets into commands on game objects. Rich text
 * starts in layoutText, which splits markup into positioned entries, passes through
 * getCachedLayout, which keeps them per font, and ends in drawRichVector and drawTextLine, which
 * paint them or, given a null painter, only measure. The deflate decoder keeps its bit position in
 * static fields, so readBits, huffmanDecode and decodeCodeLengths only work inside a gunzip call.
 * Unit positions travel over the network at half resolution: the packet handlers double them and
 * sendPosition halves them. A name-to-object table of globals serves the script-facing getters and
 * setters and also the image tags in text layout.
 */
package unnamed;

import com.tordetix.sanguo.SanguoMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Almost everything is static; the only instance state is an id counter reached through nextId.
 */
public class GameUtil {
   /**
    * Transform codes passed to TileSet drawing; 4 to 7 are the quarter-turn ones that swap a
    * frame's width and height, which drawVerticalStrip and drawHorizontalStrip rely on.
    */
   public static final int TRANS_NONE = 0;
   public static final int TRANS_MIRROR_ROT180 = 1;
   public static final int TRANS_MIRROR = 2;
   public static final int TRANS_ROT180 = 3;
   public static final int TRANS_MIRROR_ROT270 = 4;
   public static final int TRANS_ROT90 = 5;
   public static final int TRANS_ROT270 = 6;
   public static final int TRANS_MIRROR_ROT90 = 7;
   /**
    * Anchor values are bit flags combined by OR, e.g. ANCHOR_TOP_LEFT 20 is 16 + 4 and
    * ANCHOR_BOTTOM_HCENTER 33 is 32 + 1; drawGlyphString tests bits 1, 8, 2 and 32 directly.
    */
   public static final int ANCHOR_BOTTOM = 32;
   public static final int ANCHOR_HCENTER = 1;
   public static final int ANCHOR_LEFT = 4;
   public static final int ANCHOR_RIGHT = 8;
   public static final int ANCHOR_TOP = 16;
   public static final int ANCHOR_VCENTER = 2;
   public static final int ANCHOR_TOP_LEFT = 20;
   public static final int ANCHOR_CENTER = 3;
   public static final int ANCHOR_TOP_HCENTER = 17;
   public static final int ANCHOR_TOP_RIGHT = 24;
   public static final int ANCHOR_BOTTOM_LEFT = 36;
   public static final int ANCHOR_BOTTOM_RIGHT = 40;
   public static final int ANCHOR_BOTTOM_HCENTER = 33;
   public static final int ANCHOR_VCENTER_LEFT = 6;
   public static final int ANCHOR_VCENTER_RIGHT = 10;
   public static final byte MODE_0 = 0;
   public static final byte MODE_1 = 1;
   public static final byte MODE_2 = 2;
   /**
    * Seeded with the current time in milliseconds and shared by randomRange.
    */
   public static Random random = new Random(now());
   private static int[] scratchInts;
   /**
    * Row image for the ARGB value most recently filled by drawFrame; the same image is also held
    * in imageCache.
    */
   private static Image lastImage = null;
   /**
    * Maps an Integer ARGB value to a one-pixel-high row image as wide as GameCanvas.viewWidth,
    * built on first use in drawFrame and emptied only by clearAll.
    */
   private static Hashtable imageCache = new Hashtable();
   /**
    * getCachedImage and drawFrame use the literals 16, 32, 64, 500, 250 and 2000, equal to these
    * constants: strip height, big and small cache sizes, and the promotion, idle-reset and
    * eviction times in milliseconds.
    */
   private static final int STRIP_HEIGHT = 16;
   private static final int BIG_CACHE_SIZE = 32;
   private static final int SMALL_CACHE_SIZE = 64;
   private static final int PROMOTE_DELAY = 500;
   private static final int IDLE_RESET = 250;
   private static final int EVICT_AGE = 2000;
   /**
    * Big cache as parallel arrays of color, finished 16-row strip image and last-use time; only
    * the first bigCacheCount slots are live.
    */
   private static int[] cacheKeys = new int[32];
   private static Image[] cacheImages = new Image[32];
   private static int[] cacheTimes = new int[32];
   private static int bigCacheCount = 0;
   /**
    * Small cache of recently requested colors, with the time the current burst of requests began
    * and the time of the latest request; it holds no images and only decides when a color earns a
    * strip.
    */
   private static int[] smallCacheKeys = new int[64];
   private static int[] smallCacheFirst = new int[64];
   private static int[] smallCacheLast = new int[64];
   private static int smallCacheCount = 0;
   public static final int ARROW_TILE = 13;
   public static final int CORNER_TILE = 14;
   private static final int MENU_PADDING = 2;
   private static final int MENU_BORDER_COLOR = 4063232;
   private static final int MENU_FILL_COLOR = -1426391067;
   private static final int BLOCK_TYPE_BITS = 2;
   private static final int CODE_LENGTH_CODES = 19;
   private static final int CODE_LENGTH_BASE = 4;
   public static final int FRAME_NORMAL = 0;
   public static final int FRAME_GRAY = 1;
   public static final int FRAME_TINTED = 2;
   public static final int FRAME_BLENDED = 3;
   public static final int FRAME_DARK = 4;
   /**
    * Five colors for drawFrameStyled mode 0 and the base for modes 2 and 3: the fill, then
    * outlines from outermost to innermost. Modes that tint copy this array first, so the shared
    * values stay as they are.
    */
   public static final int[] borderColors = new int[]{16373143, 12612645, 14853212, 14922598, 15254928};
   /**
    * Up to 16 per-font layout caches, found by matching face, style and size; the first
    * cacheMapCount slots are in use.
    */
   private static int[] cacheFaces = new int[16];
   private static int[] cacheStyles = new int[16];
   private static int[] cacheSizes = new int[16];
   private static HashMap[] cacheMaps = new HashMap[16];
   private static int cacheMapCount = 0;
   private static int spareCount = 0;
   private static final int GZIP_FTEXT = 1;
   private static final int GZIP_FHCRC = 2;
   private static final int GZIP_FEXTRA = 4;
   private static final int GZIP_FNAME = 8;
   private static final int GZIP_FCOMMENT = 16;
   private static final int BLOCK_STORED = 0;
   private static final int BLOCK_FIXED = 1;
   private static final int BLOCK_DYNAMIC = 2;
   private static final int BLOCK_RESERVED = 3;
   private static final int MAX_BITS = 16;
   private static final int MAX_LITERAL_CODE = 287;
   private static final int MAX_DISTANCE_CODE = 31;
   private static final int MAX_CODE_LENGTH_CODE = 18;
   private static final int END_OF_BLOCK = 256;
   /**
    * Deflate length table indexed by literal symbol minus 257, giving a base length and the number
    * of extra bits that follow; e.g. symbol 266 is index 9, base 13 with 1 extra bit, so lengths
    * 13 or 14.
    */
   private static final int[] LENGTH_EXTRA_BITS = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99};
   private static final int[] LENGTH_BASE = new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0};
   /**
    * Deflate distance table indexed by distance code, giving a base and the extra bit count; e.g.
    * code 6 has base 9 with 2 extra bits, so distances 9 to 12.
    */
   private static final int[] DIST_EXTRA_BITS = new int[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
   private static final int[] DIST_BASE = new int[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
   /**
    * Order in which a dynamic block header lists the 3-bit lengths of the code-length alphabet.
    */
   private static final int[] CODE_LENGTH_ORDER = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
   /**
    * Bit reader state for gunzip: index of the next unread byte, the byte being consumed, and how
    * many of its bits are used (0 means the next read loads a fresh byte).
    */
   private static int readPos;
   private static int bitBuffer;
   private static int bitCount;
   public static final int COLOR_BLACK = 0;
   public static final int COLOR_GRAY = 8421504;
   public static final int COLOR_SILVER = 12632256;
   public static final int COLOR_WHITE = 16777215;
   public static final int COLOR_RED = 16711680;
   public static final int COLOR_YELLOW = 16776960;
   public static final int COLOR_GREEN = 65280;
   public static final int COLOR_CYAN = 65535;
   public static final int COLOR_SKY_BLUE = 7322617;
   public static final int COLOR_MAGENTA = 16711935;
   public static final int COLOR_LIGHT_YELLOW = 16777088;
   public static final int COLOR_SPRING_GREEN = 65408;
   public static final int COLOR_LIGHT_CYAN = 8454143;
   public static final int COLOR_LIGHT_BLUE = 8421631;
   public static final int COLOR_ROSE = 16711808;
   public static final int COLOR_ORANGE = 16744512;
   public static final int COLOR_DARK_BROWN = 4005888;
   public static final byte ACTION_1 = 1;
   public static final byte ACTION_2 = 2;
   public static final byte ACTION_3 = 3;
   public static final byte ACTION_4 = 4;
   public static final byte ACTION_5 = 5;
   public static final byte ACTION_6 = 6;
   public static final byte ACTION_7 = 7;
   public static final byte ACTION_8 = 8;
   public static final byte ACTION_9 = 9;
   public static final byte ACTION_10 = 10;
   public static final byte ACTION_11 = 11;
   public static final int TILE_WIDTH = 16;
   public static final int TILE_HEIGHT = 16;
   public static final int DIR_UP = 0;
   public static final int DIR_LEFT = 1;
   public static final int DIR_RIGHT = 2;
   public static final int DIR_DOWN = 3;
   public static final int DIR_NONE = -2;
   public static final int BIT_0 = 1;
   public static final int BIT_1 = 2;
   public static final int BIT_2 = 4;
   public static final int BIT_3 = 8;
   public static final int BIT_4 = 16;
   public static final int BIT_5 = 32;
   public static final int BIT_6 = 64;
   public static final int BIT_7 = 128;
   public static final int BIT_8 = 256;
   public static final byte STATUS_WAITING = -2;
   public static final byte STATUS_NONE = -1;
   public static final byte STATUS_INVALID = -100;
   public static final byte UNIT_TYPE_0 = 0;
   public static final byte UNIT_TYPE_PLAYER = 1;
   public static final byte UNIT_TYPE_3 = 3;
   public static final byte UNIT_TYPE_2 = 2;
   public static final byte UNIT_TYPE_4 = 4;
   public static final byte UNIT_TYPE_5 = 5;
   public static final byte UNIT_TYPE_6 = 6;
   public static final byte MAX_COUNT = 99;
   public static final byte PERCENT_FULL = 100;
   public static final int CORNER_NONE = -1;
   public static final int CORNER_TOP_LEFT = 0;
   public static final int CORNER_BOTTOM_LEFT = 1;
   public static final int CORNER_TOP_RIGHT = 2;
   public static final int CORNER_BOTTOM_RIGHT = 3;
   public static final int SIDE_0 = 0;
   public static final int SIDE_1 = 1;
   public static final int SIDE_2 = 2;
   public static final int SIDE_3 = 3;
   public static final byte PHASE_0 = 0;
   public static final byte PHASE_1 = 1;
   public static final byte PHASE_2 = 2;
   public static final byte SWITCH_OFF = 0;
   public static final byte SWITCH_ON = 1;
   public static final byte LEVEL_0 = 0;
   public static final byte LEVEL_1 = 1;
   public static final byte LEVEL_2 = 2;
   public static final byte TOGGLE_OFF = 0;
   public static final byte TOGGLE_ON = 1;
   public static final byte NO_SELECTION = -1;
   public static final AttributeHolder noHolder = null;
   public static final byte STEP_NONE = -1;
   public static final byte STEP_0 = 0;
   public static final byte STEP_1 = 1;
   public static final byte STEP_2 = 2;
   public static final int STAGE_0 = 0;
   public static final int STAGE_1 = 1;
   public static final int STAGE_2 = 2;
   public static final int OPTION_0 = 0;
   public static final int OPTION_1 = 1;
   public static final int OPTION_2 = 2;
   public static final int SLOT_0 = 0;
   public static final int SLOT_1 = 1;
   public static final int SLOT_2 = 2;
   public static final int SLOT_3 = 3;
   public static final int SLOT_4 = 4;
   public static final String MALE_FILE = "male.ctn";
   public static final String HORSE_FILE = "horse.ctn";
   public static final String EFFECT_FILE = "effect.ctn";
   public static final String MAGIC_FILE = "magic.ctn";
   public static final int KIND_0 = 0;
   public static final int KIND_1 = 1;
   public static final int KIND_2 = 2;
   public static final int KIND_3 = 3;
   public static final int KIND_4 = 4;
   public static final int KIND_5 = 5;
   public static final int KIND_6 = 6;
   public static final int FLAG_OFF = 0;
   public static final int FLAG_ON = 1;
   public static final int CATEGORY_0 = 0;
   public static final int CATEGORY_1 = 1;
   public static final int CATEGORY_2 = 2;
   public static final int CATEGORY_3 = 3;
   public static final int CATEGORY_4 = 4;
   public static final int CATEGORY_5 = 5;
   public static final int CATEGORY_6 = 6;
   /**
    * Indexed as direction * 2 + axis by dirStepX and dirStepY, giving -1, 0 or 1 to multiply by a
    * distance.
    */
   public static final int[] dirScaleX = new int[]{0, -1, -1, 0, 1, 0, 0, 1};
   public static final int[] dirScaleY = new int[]{0, 1, 1, 0, -1, 0, 0, -1};
   public static final int[] DIAG_DX = new int[]{1, -1, -1, -1, 1, 1, -1, 1};
   public static final int[] DIAG_DY = new int[]{-1, -1, -1, 1, 1, -1, 1, 1};
   public static final int DEFAULT_MARGIN = 20;
   public static final int DEFAULT_SPACING = 20;
   /**
    * Flat list of x, y pairs, read two entries at a time; all values are multiples of 20.
    */
   public static final int[] OFFSET_PAIRS = new int[]{0, 0, 20, 0, 40, 0, 0, 20, 20, 20, 40, 20, 0, 40, 20, 40, 40, 40, 60, 0, 60, 20, 60, 40, 0, 60, 20, 60, 40, 60, 60, 60, 80, 0, 80, 20, 80, 40, 80, 60, 0, 80, 20, 80, 40, 80, 60, 80, 80, 80};
   /**
    * Indexed as direction * 4 + parity * 2 + axis by the dirDeltaX method.
    */
   public static final int[] dirDeltaX = new int[]{0, 1, 0, -1, 1, 0, -1, 0, -1, 0, 1, 0, 0, -1, 0, 1};
   // sine of 0..90 degrees, scaled by 10000
   public static final int[] sinTable = new int[]{0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816, 9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000};
   /**
    * Name-to-value store behind the get, set and remove methods. layoutText also resolves
    * {#name,...} image tags here, so an image must be stored under its tag name before text that
    * uses it is laid out.
    */
   private static Hashtable globalVars = new Hashtable();
   /**
    * Characters that wrapText will not leave at the start of a line.
    */
   private static final String PUNCTUATION = ",.?:\"!;，。？：“”！；";
   public static final short OPCODE_101 = 101;
   public static final short OPCODE_102 = 102;
   public static final short OPCODE_103 = 103;
   public static final short OPCODE_104 = 104;
   public static final short OPCODE_105 = 105;
   public static final short OPCODE_106 = 106;
   public static final short OPCODE_107 = 107;
   public static final short OPCODE_108 = 108;
   public static final short OPCODE_109 = 109;
   public static final short OPCODE_110 = 110;
   public static final short OPCODE_111 = 111;
   public static final short OPCODE_113 = 113;
   public static final short OPCODE_114 = 114;
   public static final short OPCODE_115 = 115;
   public static final short OPCODE_116 = 116;
   public static final short OPCODE_117 = 117;
   public static final short OPCODE_120 = 120;
   public static final short OPCODE_121 = 121;
   public static final short OPCODE_122 = 122;
   public static final short OPCODE_123 = 123;
   public static final short OPCODE_124 = 124;
   public static final short OPCODE_125 = 125;
   public static final short OPCODE_126 = 126;
   public static final short OPCODE_127 = 127;
   public static final short OPCODE_128 = 128;
   public static final short OPCODE_129 = 129;
   public static final short OPCODE_130 = 130;
   public static final short OPCODE_131 = 131;
   public static final short OPCODE_132 = 132;
   public static final short OPCODE_133 = 133;
   public static final short OPCODE_134 = 134;
   public static final short OPCODE_135 = 135;
   public static final short OPCODE_136 = 136;
   public static final short OPCODE_137 = 137;
   public static final short OPCODE_138 = 138;
   public static final short OPCODE_139 = 139;
   public static final short OPCODE_142 = 142;
   public static final short OPCODE_143 = 143;
   public static final short OPCODE_144 = 144;
   public static final short OPCODE_145 = 145;
   public static final short OPCODE_146 = 146;
   public static final short OPCODE_147 = 147;
   public static final short OPCODE_148 = 148;
   public static final short OPCODE_149 = 149;
   public static final short OPCODE_150 = 150;
   public static final short OPCODE_151 = 151;
   public static final short OPCODE_152 = 152;
   public static final short OPCODE_153 = 153;
   public static final short OPCODE_154 = 154;
   public static final short OPCODE_155 = 155;
   public static final short OPCODE_156 = 156;
   public static final short OPCODE_157 = 157;
   public static final short OPCODE_158 = 158;
   public static final short OPCODE_159 = 159;
   public static final short OPCODE_160 = 160;
   public static final short OPCODE_161 = 161;
   public static final short OPCODE_162 = 162;
   public static final short OPCODE_163 = 163;
   public static final short OPCODE_164 = 164;
   public static final short OPCODE_165 = 165;
   public static final short OPCODE_172 = 172;
   public static final short OPCODE_173 = 173;
   public static final short OPCODE_174 = 174;
   public static final short OPCODE_186 = 186;
   public static final short OPCODE_187 = 187;
   public static final short OPCODE_188 = 188;
   public static final short OPCODE_189 = 189;
   public static final short OPCODE_190 = 190;
   public static final short OPCODE_191 = 191;
   public static final short OPCODE_192 = 192;
   public static final short OPCODE_193 = 193;
   public static final short OPCODE_194 = 194;
   public static final short OPCODE_195 = 195;
   public static final short OPCODE_196 = 196;
   public static final short OPCODE_197 = 197;
   public static final short OPCODE_198 = 198;
   public static final short OPCODE_199 = 199;
   public static final short OPCODE_200 = 200;
   public static final short OPCODE_235 = 235;
   public static final short OPCODE_236 = 236;
   public static final short OPCODE_237 = 237;
   public static final short OPCODE_238 = 238;
   public static final short OPCODE_239 = 239;
   public static final short OPCODE_297 = 297;
   public static final short OPCODE_336 = 336;
   public static final short OPCODE_348 = 348;
   public static final short OPCODE_2381 = 2381;
   public static final short OPCODE_2382 = 2382;
   /**
    * Packets kept for replay, keyed by makeLongKey(unit type, unit count); requestUnitInfo reuses
    * them and removePendingFor drops all entries of one type.
    */
   public static Hashtable pendingPackets = new Hashtable();
   /**
    * Per-instance counter stored in a Hashtable under a single key, read and written only under
    * that table's lock by nextId.
    */
   private Hashtable counters = new Hashtable();
   private Integer counterKey = new Integer(0);

   /**
    * Seeds the counter at 0, so the first nextId call returns 1.
    */
   public GameUtil() {
      this.counters.put(this.counterKey, this.counterKey);
   }

   /**
    * Lifts y by percent of height before drawing; e.g. height 40 and percent 50 draw 20 pixels
    * higher. Anchor 33 is bottom plus horizontal centre, so the text sits centred above that
    * point, with outline color 0 when outlined.
    */
   public static void drawAlignedText(CanvasPainter g, int x, int y, String text, int color, int height, int percent, int reserved, boolean outlined) {
      int drawY = y - height * percent / 100;
      if (outlined) {
         drawOutlinedString(g, text, x, drawY, color, 0, 33);
      } else {
         g.setColor(color);
         g.drawString(text, x, drawY, 33);
      }
   }

   // Accepts "<i>" followed by something, "<c" followed by 1..9 hex digits and '>', or any other tag character.
   static boolean isMarkupStart(String text, int pos) {
      // Returns false when '<' is the last character, and '<i' also needs a character after the
      // 'i'. For '<c' the loop accepts '>' after one to eight hex digits: '<cff0000>' passes,
      // '<c>' fails for lack of digits, and '<cxyz>' fails at 'x'.
      int length = text.length();
      int next = pos + 1;
      if (next >= length) {
         return false;
      }
      char tag = text.charAt(next);
      if (tag == 'i') {
         return pos + 2 < length;
      }
      if (tag != 'c') {
         return true;
      }
      int i = pos + 2;
      for(int digits = 0; i < length && digits <= 8; ++digits, ++i) {
         char c = text.charAt(i);
         if (c == '>') {
            return digits >= 1;
         }
         if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F')) {
            break;
         }
      }
      return false;
   }

   /**
    * Empty lines are kept, and a trailing newline yields a final empty string.
    */
   public static String[] splitLines(String text) {
      return splitString(text, '\n');
   }

   /**
    * colors[0] fills the rectangle and each later color strokes one rectangle a pixel further
    * inside. The pre-decrement and the first +1 / -2 step cancel, so the first outline uses the
    * same (x, y, width - 1, height - 1) as the fill, the second is inset by one, and so on.
    */
   public static void drawLayeredRect(CanvasPainter g, int x, int y, int width, int height, int[] colors) {
      int count = colors.length;
      g.setColor(colors[0]);
      g.fillRect(x, y, width - 1, height - 1);
      x--;
      y--;
      width++;
      height++;

      for(int i = 1; i < count; ++i) {
         ++x;
         ++y;
         width -= 2;
         height -= 2;
         g.setColor(colors[i]);
         g.strokeRect(x, y, width, height);
      }

   }

   /**
    * Opens '/' + name as a bundled resource through the MIDlet's class and reads it whole with
    * MirrorCache.readAll. Returns null after printing the error if the resource is missing or
    * reading throws; an opened stream is closed in every case.
    */
   public static byte[] loadResourceBytes(String name) {
      byte[] data = null;
      InputStream stream = null;

      try {
         stream = SanguoMIDlet.instance.getClass().getResourceAsStream("/" + name);
         data = MirrorCache.readAll(stream);
      } catch (Exception e) {
         System.out.println("load local resource error : " + name);
         e.printStackTrace();
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (Exception ignored) {
            }
         }

      }

      return data;
   }

   /**
    * Every delimiter splits, so empty pieces survive: "a,,b" gives {"a", "", "b"}, "a," gives
    * {"a", ""}, and "" gives {""}.
    */
   public static String[] splitString(String str, char delimiter) {
      Vector v = new Vector();
      int start = 0;

      int idx;
      while((idx = str.indexOf(delimiter, start)) != -1) {
         v.addElement(str.substring(start, idx));
         start = idx + 1;
      }

      v.addElement(str.substring(start));
      String[] out = new String[v.size()];
      v.copyInto(out);
      return out;
   }

   // Draws digits and "+-/()" with glyph tiles starting at baseTile; returns the advance width.
   public static int drawGlyphString(CanvasPainter g, TileSet tiles, int baseTile, String text, int x, int y, int spacing, int anchor) {
      if (tiles == null) {
         return 0;
      }
      // Every glyph's width comes from baseTile's getFrameHeight and its height from
      // getFrameWidth, so all glyphs advance by the same step regardless of which tile they use.
      int glyphWidth = tiles.getFrameHeight(baseTile);
      int glyphHeight = tiles.getFrameWidth(baseTile);
      int length = text.length();
      int totalWidth = length * glyphWidth;
      // Anchor bits 1 (horizontal centre) and 8 (right) move x left by half or all of the total
      // width, and bits 2 (vertical centre) and 32 (bottom) move y up by half or all of one glyph
      // height; e.g. three 6-pixel glyphs centred on x 50 start at 41.
      if ((anchor & 1) > 0) {
         totalWidth /= 2;
         x -= totalWidth;
      } else if ((anchor & 8) > 0) {
         x -= totalWidth;
      }

      if ((anchor & 2) > 0) {
         glyphHeight /= 2;
         y -= glyphHeight;
      } else if ((anchor & 32) > 0) {
         y -= glyphHeight;
      }

      int advance = 0;
      for(int i = 0; i < length; ++i) {
         int glyph = text.charAt(i);
         if (glyph >= '0' && glyph <= '9') {
            glyph -= '0';
         } else if (glyph == '+') {
            glyph = 10;
         } else if (glyph == '-') {
            glyph = 11;
         } else if (glyph == '/') {
            glyph = 12;
         } else if (glyph == '(') {
            glyph = 13;
         } else if (glyph == ')') {
            glyph = 14;
         } else {
            glyph = -1;
         }

         // With a null painter nothing is drawn but the advance is still returned, which
         // layoutText uses to size digit tags.
         if (g != null) {
            tiles.draw(g, glyph + baseTile, x, y);
         }

         // Spacing is added after every glyph, the last included; e.g. three 6-pixel glyphs with
         // spacing 1 return 21.
         int step = glyphWidth + spacing;
         x += step;
         advance += step;
      }

      return advance;
   }

   /**
    * Reads one record by id from the named RecordFile; returns null if opening or reading throws,
    * and closes the file whenever it was opened.
    */
   public static byte[] loadArchiveEntry(String name, int entryId) {
      RecordFile file = null;
      byte[] data = null;

      try {
         file = RecordFile.open(name, true);
         data = file.readRecordBytes(entryId);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (file != null) {
            try {
               file.close();
            } catch (Exception ignored) {
            }
         }

      }

      return data;
   }

   /**
    * Greedy wrap: character widths accumulate and a line breaks when the next character would pass
    * maxW, preferably at the last space after the line start. A '\n' forces a break, and a '\r'
    * right before it is left out of the line.
    */
   public static String[] wrapText(String text, int maxW, FontMetrics metrics) {
      Vector lines = new Vector();
      int total = text.length();
      int start = 0;
      int lineW = 0;

      for(int i = 0; i < total; ++i) {
         char c = text.charAt(i);
         if (c == '\n') {
            int end = i;
            if (i > 0 && text.charAt(i - 1) == '\r') {
               end = i - 1;
            }

            lines.addElement(text.substring(start, end));
            start = i + 1;
            lineW = 0;
         } else {
            int cw = metrics.charWidth(c);
            // The lineW != 0 test lets a single character wider than maxW sit alone on a line
            // instead of forcing endless breaks.
            if (lineW != 0 && lineW + cw > maxW) {
               int breakAt;
               if (c == ' ') {
                  breakAt = i;
               } else {
                  breakAt = text.lastIndexOf(32, i - 1);
               }

               // A space is only used if it lies after the line start. The space itself is
               // dropped: the new line begins after it and its width is recounted from there
               // through i, the character that overflowed.
               if (breakAt > start) {
                  lines.addElement(text.substring(start, breakAt));
                  start = breakAt + 1;
                  lineW = 0;

                  for(int j = start; j <= i; ++j) {
                     lineW += metrics.charWidth(text.charAt(j));
                  }
               } else {
                  // punctuation must not start a line, so the previous character moves along with it
                  if (PUNCTUATION.indexOf(c) >= 0) {
                     --i;
                     cw = metrics.charWidth(text.charAt(i));
                  }

                  // With no usable space the line is cut hard before i, or before i - 1 after the
                  // punctuation step, and the new line's width starts with that character; e.g. if
                  // ',' overflows right after 'x', the line ends before 'x' and the next begins
                  // "x,".
                  lines.addElement(text.substring(start, i));
                  start = i;
                  lineW = cw;
               }
            } else {
               lineW += cw;
            }
         }
      }

      // The tail is added only if it has width, so text ending in a newline gets no empty last
      // line.
      if (lineW > 0) {
         lines.addElement(text.substring(start));
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Glyph tiles start at index 0 and get no extra spacing.
    */
   public static int drawGlyphText(CanvasPainter g, TileSet tiles, String text, int x, int y, int anchor) {
      return drawGlyphString(g, tiles, 0, text, x, y, 0, anchor);
   }

   // Moves trailing entries of the current line to the next line so that a line does not start
   // with closing punctuation or end with opening punctuation; returns the new x or -1.
   static int breakLineAtPunctuation(Vector entries, int line, int lineX, int pendingWidth, int maxWidth, FontMetrics font, String text, int pos, String pending) {
      // Walks the current line's entries from the end. Reaching an entry that belongs to an
      // earlier line returns -1, meaning no break point was found on this line.
      for(int i = entries.size() - 1; i >= 0; --i) {
         Object[] entry = (Object[])entries.elementAt(i);
         if (((Integer)entry[0]).intValue() != line) {
            return -1;
         }

         // current is this entry's text and following is the next entry's text, or the pending
         // segment when this is the last entry; image entries and their neighbours count as empty
         // strings.
         String current = "";
         String following;
         if (i < entries.size() - 1) {
            Object[] nextEntry = (Object[])entries.elementAt(i + 1);
            if (nextEntry[2] instanceof String && !isLineBreakEntry(nextEntry)) {
               following = (String)nextEntry[2];
            } else {
               following = "";
            }
         } else {
            following = pending;
         }

         if (!isLineBreakEntry(entry) && entry[2] instanceof String) {
            current = (String)entry[2];
         }

         // A break is allowed before an opening bracket or quote that starts the following text,
         // or after closing punctuation that ends the current text.
         if (following.length() > 0 && "([\uff08\u3010\u300c\u300a\u201c".indexOf(following.charAt(0)) >= 0 || current.length() > 0
               && ",.;:!?)]%\u2026\uff09\u3011\u300d\u300b\u201d\u3001\u3002\uff0c\uff01\uff1f\uff1a\uff1b".indexOf(current.charAt(current.length() - 1)) >= 0) {
            // If the break falls after the last entry, nothing has to move, and 0 tells layoutText
            // to continue the new line at x 0.
            if (i == entries.size() - 1) {
               return 0;
            }

            // newX is the width of the entries that will move: the current x minus the x where the
            // first moved entry starts. The pending segment continues after them on the next line.
            int moveFrom = i + 1;
            int moveOffset = (Integer)((Object[])entries.elementAt(moveFrom))[3];
            String nextWord = extractPlainText(text, pos);
            int newX = lineX - moveOffset;
            // canFitWord returning true means the moved text, the pending segment and the next
            // word would still overflow a fresh line, so the move gains nothing and -1 is
            // returned.
            if (canFitWord(newX + pendingWidth, maxWidth, entries, moveFrom, "", pending, nextWord, font)) {
               return -1;
            }

            // Moved entries are relabelled to line + 1 and shifted left by moveOffset, so the
            // first of them starts at x 0.
            for(; moveFrom < entries.size(); ++moveFrom) {
               Object[] moved = (Object[])entries.elementAt(moveFrom);
               moved[0] = new Integer(line + 1);
               moved[3] = new Integer(((Integer)moved[3]).intValue() - moveOffset);
            }

            return newX;
         }

         // Otherwise an entry containing a space can be split there: the text after its last space
         // moves, together with every later entry, to the next line.
         if (!isLineBreakEntry(entry) && entry[2] instanceof String) {
            String word = (String)entry[2];
            int space = word.lastIndexOf(32);
            if (space >= 0) {
               // A space at the very end of the last entry needs no move, so 0 is returned.
               if (space == word.length() - 1 && i == entries.size() - 1) {
                  return 0;
               }

               int moveOffset;
               // If the space ends the word, the move starts at the next entry and that entry's x
               // is the offset. Otherwise the offset is this entry's x plus the width through the
               // space; e.g. "ab cd" at x 10 with 6-pixel characters gives 10 + 18 = 28.
               if (space == word.length() - 1) {
                  moveOffset = (Integer)((Object[])entries.elementAt(i + 1))[3];
               } else {
                  moveOffset = (Integer)entry[3];

                  for(int j = 0; j <= space; ++j) {
                     moveOffset += font.charWidth(word.charAt(j));
                  }
               }

               String nextWord = extractPlainText(text, pos);
               int newX = lineX - moveOffset;
               int moveFrom = i + 1;
               int tailStart = space + 1;
               if (canFitWord(newX + pendingWidth, maxWidth, entries, moveFrom, word.substring(tailStart), pending, nextWord, font)) {
                  return -1;
               }

               int shift;
               // A tail after the space becomes a new entry copied from this one and inserted
               // right after it, with x set to moveOffset so the shift below brings it to 0. The
               // head keeps the text before the space, and the space itself is dropped.
               if (space < word.length() - 1) {
                  Object[] tail = new Object[entry.length];
                  System.arraycopy(entry, 0, tail, 0, entry.length);
                  tail[2] = word.substring(tailStart);
                  shift = moveOffset;
                  tail[3] = new Integer(moveOffset);
                  entry[2] = word.substring(0, space);
                  entries.insertElementAt(tail, moveFrom);
               } else {
                  shift = moveOffset;
               }

               for(; moveFrom < entries.size(); ++moveFrom) {
                  Object[] moved = (Object[])entries.elementAt(moveFrom);
                  moved[0] = new Integer(line + 1);
                  moved[3] = new Integer(((Integer)moved[3]).intValue() - shift);
               }

               return newX;
            }
         }
      }

      return -1;
   }

   /**
    * Bit-by-bit integer square root: b steps down through the powers of four and root gains one
    * result bit per step, ending at the floor of the square root; e.g. 10 gives 3 and 16 gives 4.
    * Negative input never passes the comparison, so it yields 0.
    */
   public static long isqrt(long n) {
      long b = 4611686018427387904L;
      long root = 0L;

      while(b > 0L) {
         if (n >= root + b) {
            n -= root + b;
            root = (root >> 1) + b;
         } else {
            root >>= 1;
         }

         b >>= 2;
      }

      return root;
   }

   /**
    * Lays the text out with the default font through the layout cache and draws it on one row.
    * With a null painter nothing is drawn, and the returned end x is used as a width by callers
    * that start at x 0.
    */
   public static int drawRichText(CanvasPainter g, String text, int x, int y, int color, int outlineColor, boolean outlined, int anchor) {
      return drawRichBlocks(g, getCachedLayout(text, Downloader.defaultFont), x, y, color, outlineColor, outlined, anchor);
   }

   /**
    * Rectangles are {x, y, width, height}, and width 0 marks an empty one: an empty other changes
    * nothing and an empty target is replaced outright. E.g. (0, 0, 10, 10) with (5, 5, 10, 10)
    * becomes (0, 0, 15, 15).
    */
   public static void unionRect(int[] target, int[] other) {
      if (other[2] != 0) {
         if (target[2] == 0) {
            target[0] = other[0];
            target[1] = other[1];
            target[2] = other[2];
            target[3] = other[3];
         } else {
            int x = target[0];
            int y = target[1];
            int left = x < other[0] ? x : other[0];
            target[0] = left;
            int top = y < other[1] ? y : other[1];
            target[1] = top;
            target[2] = (x + target[2] > other[0] + other[2] ? x + target[2] : other[0] + other[2]) - left;
            target[3] = (y + target[3] > other[1] + other[3] ? y + target[3] : other[1] + other[3]) - top;
         }
      }

   }

   /**
    * Joins prefix, the text of entries from index from on (skipping image entries and any text
    * containing '<'), then pending and nextWord, and returns CharWidthSlack.measure of the result;
    * canFitWord subtracts that from a pixel width.
    */
   static int measureWrappedWidth(Vector entries, int from, String prefix, String pending, String nextWord, FontMetrics font) {
      StringBuffer buffer = new StringBuffer(prefix);

      for(int i = from; i < entries.size(); ++i) {
         Object[] entry = (Object[])entries.elementAt(i);
         if (!isLineBreakEntry(entry) && entry[2] instanceof String && ((String)entry[2]).indexOf(60) < 0) {
            buffer.append((String)entry[2]);
         }
      }

      return CharWidthSlack.measure(font, buffer.append(pending).append(nextWord).toString());
   }

   /**
    * Same as drawRichText, but with an explicit font for both the cached layout and the measuring.
    */
   public static int drawRichTextWithFont(CanvasPainter g, String text, int x, int y, int color, int outlineColor, boolean outlined, int anchor, FontMetrics font) {
      return drawRichVector(g, getCachedLayout(text, font), x, y, color, outlineColor, outlined, anchor, font);
   }

   /**
    * Concatenates with no separator; every element must be a String.
    */
   public static String joinStrings(Vector parts) {
      StringBuffer buffer = new StringBuffer();
      int size = parts.size();

      for(int i = 0; i < size; ++i) {
         buffer.append((String)parts.elementAt(i));
      }

      return buffer.toString();
   }

   /**
    * Integer percent scaling, e.g. a 30x20 image at 50 becomes 15x10.
    */
   public static Image scaleImage(Image image, int percent) {
      return resizeImage(image, image.getWidth() * percent / 100, image.getHeight() * percent / 100);
   }

   public static int drawRichBlocks(CanvasPainter g, Vector entries, int x, int y, int color, int outlineColor, boolean outlined, int anchor) {
      return drawRichVector(g, entries, x, y, color, outlineColor, outlined, anchor, Downloader.defaultFont);
   }

   /**
    * Null and empty lines are skipped. A newline follows each kept line unless it is the last
    * element, so a list ending in an empty line leaves a trailing newline, e.g. {"a", ""} gives
    * "a\n".
    */
   public static String joinLines(Vector lines) {
      StringBuffer buffer = new StringBuffer();
      int size = lines.size();

      for(int i = 0; i < size; ++i) {
         String line = (String)lines.elementAt(i);
         if (null != line && !line.equals("")) {
            buffer.append(line);
            if (i < size - 1) {
               buffer.append("\n");
            }
         }
      }

      return buffer.toString();
   }

   // Nearest-neighbour resize.
   public static Image resizeImage(Image src, int newWidth, int newHeight) {
      // Nearest-neighbour sampling: first builds a source row for every destination row and a
      // source column for every destination column, then copies pixels. Consecutive destination
      // rows that use the same source row are copied from the row above instead of being sampled
      // again.
      int srcWidth = src.getWidth();
      int srcHeight = src.getHeight();
      int[] srcPixels = new int[srcWidth * srcHeight];
      src.getRGB(srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight);
      int[] rowMap = new int[newHeight];
      int[] colMap = new int[newWidth];
      // Both accumulators advance on each of max(src, dst) steps, and whenever one passes the step
      // count its index moves on, so the indexes progress in the ratio of the two sizes; e.g. 4
      // source rows down to 2 map destination rows 0 and 1 to source rows 1 and 3.
      int rowSteps = srcHeight > newHeight ? srcHeight : newHeight;
      int dstRow = 0;
      int srcRow = 0;
      int srcAcc = 0;
      int dstAcc = 0;

      for(int i = 0; i <= rowSteps; ++i) {
         rowMap[dstRow] = (short)srcRow;
         srcAcc += srcHeight;
         dstAcc += newHeight;
         if (srcAcc > rowSteps) {
            srcAcc -= rowSteps;
            ++srcRow;
         }

         if (dstAcc > rowSteps) {
            dstAcc -= rowSteps;
            ++dstRow;
         }
      }

      int colSteps = srcWidth > newWidth ? srcWidth : newWidth;
      int dstCol = 0;
      int srcCol = 0;
      srcAcc = 0;
      dstAcc = 0;

      for(int i = 0; i <= colSteps; ++i) {
         colMap[dstCol] = (short)srcCol;
         srcAcc += srcWidth;
         dstAcc += newWidth;
         if (srcAcc > colSteps) {
            srcAcc -= colSteps;
            ++srcCol;
         }

         if (dstAcc > colSteps) {
            dstAcc -= colSteps;
            ++dstCol;
         }
      }

      int[] dstPixels = new int[newWidth * newHeight];
      int lastRow = -1;
      int dstOffset = 0;
      int srcOffset = 0;

      for(int y = 0; y < newHeight; ++y) {
         // lastRow starts at -1, so the first row is always sampled.
         if (lastRow == rowMap[y]) {
            System.arraycopy(dstPixels, dstOffset - newWidth, dstPixels, dstOffset, newWidth);
         } else {
            int col = 0;
            srcOffset = rowMap[y] * srcWidth;

            for(int x = 0; x < newWidth; ++x) {
               dstPixels[dstOffset + col] = srcPixels[srcOffset + colMap[x]];
               ++col;
            }

         }

         lastRow = rowMap[y];
         dstOffset += newWidth;
      }

      // Created with alpha processing on, so the source transparency carries over.
      return Image.createRGBImage(dstPixels, newWidth, newHeight, true);
   }

   /**
    * Draws entries left to right, ignoring their line and x fields, and returns the x after the
    * last one. With a null painter nothing is painted but widths are still summed.
    */
   public static int drawRichVector(CanvasPainter g, Vector entries, int x, int y, int color, int outlineColor, boolean outlined, int anchor, FontMetrics font) {
      int size = entries.size();

      for(int i = 0; i < size; ++i) {
         Object[] entry = (Object[])entries.elementAt(i);
         Object colorValue = entry[1];
         int textColor;
         if (colorValue != null) {
            textColor = (Integer)colorValue;
            // Color -1 marks an image entry. Animation frames cycle with GameCanvas.frameCount and
            // are centred on the font height. TileSet frames are drawn at half the font height
            // with anchor 6 (left, vertical centre), plus an optional second tile shifted right by
            // entry[6] when the entry has more than six slots.
            if (textColor == -1) {
               Object icon = entry[2];
               int iconWidth;
               if (icon instanceof Animation) {
                  Animation animation = (Animation)icon;
                  int animationId = (Integer)entry[4];
                  int[] bounds = animation.getFrameBounds(animationId);
                  int frames = animation.getFrameCount(animationId);
                  if (g != null && frames > 0) {
                     animation.drawFrame(g, animationId, GameCanvas.frameCount % frames, x - bounds[0], y - bounds[1] + (font.getHeight() - bounds[3] >> 1));
                  }

                  iconWidth = bounds[2];
               } else {
                  if (g != null) {
                     ((TileSet)icon).drawAnchored(g, (Integer)entry[4], x, y + font.getHeight() / 2, 0, 6);
                     if (entry.length > 6 && entry[5] != null) {
                        ((TileSet)entry[5]).drawAnchored(g, (Integer)entry[7], x + ((Integer)entry[6]).intValue(), y + font.getHeight() / 2, 0, 6);
                     }
                  }

                  // The advance uses the first tile's getFrameHeight, or bounds[2] for an
                  // animation; the second tile adds no width.
                  iconWidth = ((TileSet)entry[2]).getFrameHeight((Integer)entry[4]);
               }

               x += iconWidth;
               continue;
            }
         } else {
            textColor = color;
         }

         String text = (String)entry[2];
         Object style = entry[5];
         boolean drawOutline;
         // Style 1 forces no outline, style 2 forces one, and anything else follows the caller's
         // flag.
         if (style != null && ((Integer)style).intValue() == 1) {
            drawOutline = false;
         } else {
            drawOutline = entry[5] != null && ((Integer)entry[5]).intValue() == 2 ? true : outlined;
         }

         x = drawTextLine(g, text, x, y, anchor, textColor, outlineColor, drawOutline, true, font);
      }

      return x;
   }

   // Returns a 16-pixel-high strip of the given color once it has been requested repeatedly
   // for a while; null while the color is still only tracked in the small cache.
   private static Image getCachedImage(int color, int width) {
      // The time is truncated to int; safeDiff treats any negative difference, including one
      // caused by wrap-around, as a huge age.
      int now = (int)now();
      int oldest = 0;

      // A big-cache hit refreshes the entry's time and returns at once.
      for(int i = 0; i < bigCacheCount; ++i) {
         if (cacheKeys[i] == color) {
            cacheTimes[i] = now;
            return cacheImages[i];
         }
      }

      int found = -1;

      for(int i = 0; i < smallCacheCount; ++i) {
         if (smallCacheKeys[i] == color) {
            found = i;
            break;
         }
      }

      // A new color takes the next free small-cache slot, or, when all 64 are in use, the slot
      // idle longest. Nothing is drawn from the cache yet, so null is returned.
      if (found < 0) {
         int slot = smallCacheCount;
         if (slot < 64) {
            smallCacheCount = slot + 1;
         } else {
            for(int i = 1; i < 64; ++i) {
               if (safeDiff(now, smallCacheLast[i]) > safeDiff(now, smallCacheLast[oldest])) {
                  oldest = i;
               }
            }

            slot = oldest;
         }

         smallCacheKeys[slot] = color;
         smallCacheFirst[slot] = now;
         smallCacheLast[slot] = now;
         return null;
      }

      // A gap of more than 250 ms since the last request restarts the burst, so promotion needs
      // requests at least every 250 ms for 500 ms in a row. E.g. requests at 0, 200, 400 and 600
      // promote at 600, while a pause from 200 to 500 restarts the count at 500.
      if (safeDiff(now, smallCacheLast[found]) > 250) {
         smallCacheFirst[found] = now;
      }

      smallCacheLast[found] = now;
      if (safeDiff(now, smallCacheFirst[found]) < 500) {
         return null;
      }

      // When all 32 big-cache slots are taken, the least recently used strip is replaced only if
      // it has been unused for 2000 ms; otherwise null is returned and the caller draws row by
      // row.
      int slot = bigCacheCount;
      if (slot == 32) {
         slot = 0;

         for(int i = 1; i < 32; ++i) {
            if (safeDiff(now, cacheTimes[i]) > safeDiff(now, cacheTimes[slot])) {
               slot = i;
            }
         }

         if (safeDiff(now, cacheTimes[slot]) < 2000) {
            return null;
         }
      }

      // The strip is width pixels wide and 16 rows tall, all of the same ARGB value, so drawFrame
      // can cover 16 rows with one draw.
      int size = width * 16;
      int[] pixels = new int[size];

      for(int i = 0; i < size; ++i) {
         pixels[i] = color;
      }

      Image image = Image.createRGBImage(pixels, width, 16, true);
      cacheKeys[slot] = color;
      cacheImages[slot] = image;
      cacheTimes[slot] = now;
      // Only a fresh slot at the end raises the count; replacing an evicted slot leaves it
      // unchanged.
      if (slot == bigCacheCount) {
         bigCacheCount = slot + 1;
      }

      return image;
   }

   /**
    * Text containing <i>...</i> is drawn as digit glyphs from GameCanvas.digitTiles, using only
    * the part between the tags; the width gets 2 extra pixels, the same width layoutText reserves
    * for that tag.
    */
   public static int drawTextLine(CanvasPainter g, String text, int x, int y, int anchor, int color, int outlineColor, boolean outlined, boolean fromLayout, FontMetrics font) {
      try {
         if (text != null && text.length() != 0) {
            String digits = extractInnerTag(text);
            int width;
            if (digits == null) {
               if (g != null) {
                  if (outlined) {
                     drawOutlinedString(g, text, x, y, color, outlineColor, anchor);
                  } else {
                     g.setColor(color);
                     g.drawString(text, x, y, anchor);
                  }
               }

               width = font.stringWidth(text);
            } else {
               // An empty <i></i> draws nothing and leaves x unchanged.
               if (digits.length() == 0) {
                  return x;
               }

               width = drawGlyphString(g, GameCanvas.digitTiles, GameCanvas.digitBase, digits, x, y + Downloader.lineHeight / 2, 0, 6) + 2;
            }

            // Returns the x just past the drawn text. Any exception is printed, and x is returned
            // as if nothing had been drawn.
            return width + x;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return x;
   }

   // Elapsed time; a negative difference counts as infinitely old.
   private static int safeDiff(int a, int b) {
      // E.g. (1000, 400) gives 600, while (400, 1000) gives Integer.MAX_VALUE.
      int diff = a - b;
      return diff < 0 ? Integer.MAX_VALUE : diff;
   }

   /**
    * A black copy is drawn one pixel down-right, then the text on top, both anchored top-left
    * (20).
    */
   public static void drawShadowText(CanvasPainter g, String text, int x, int y, int color) {
      g.setTextStyle(Downloader.defaultFont);
      g.setColor(0);
      g.drawString(text, x + 1, y + 1, 20);
      g.setColor(color);
      g.drawString(text, x, y, 20);
   }

   /**
    * Drops the strip images and empties both caches; the keys and times stay in the arrays but are
    * not read once the counts are 0.
    */
   private static void clearImageCache() {
      for(int i = 0; i < 32; ++i) {
         cacheImages[i] = null;
      }

      bigCacheCount = 0;
      smallCacheCount = 0;
   }

   public static void drawOutlinedText(CanvasPainter g, String text, int x, int y, int anchor, int color) {
      g.setTextStyle(Downloader.defaultFont);
      g.setColor(0);
      g.drawString(text, x + 1, y + 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * The two colors are the values of COLOR_YELLOW and COLOR_WHITE.
    */
   public static void drawHighlightText(CanvasPainter g, String text, int x, int y, int anchor, boolean highlighted) {
      g.setTextStyle(Downloader.defaultFont);
      g.setColor(0);
      g.drawString(text, x + 1, y + 1, anchor);
      g.setColor(highlighted ? 16776960 : 16777215);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Layouts use width 100000, so in practice only explicit newlines break lines.
    */
   static Vector getCachedLayout(String text, FontMetrics font) {
      if (text != null && font != null) {
         int face = font.getFace();
         int style = font.getStyle();
         int size = font.getSize();
         HashMap cache = null;

         for(int i = 0; i < cacheMapCount; ++i) {
            if (cacheFaces[i] == face && cacheStyles[i] == style && cacheSizes[i] == size) {
               cache = cacheMaps[i];
               break;
            }
         }

         if (cache == null) {
            // Once 16 fonts have caches, any other font is laid out anew on every call without
            // caching.
            if (cacheMapCount == cacheMaps.length) {
               return layoutText(text, 100000, font, true);
            }

            cache = new HashMap();
            cacheFaces[cacheMapCount] = face;
            cacheStyles[cacheMapCount] = style;
            cacheSizes[cacheMapCount] = size;
            cacheMaps[cacheMapCount] = cache;
            ++cacheMapCount;
         }

         Vector cached = (Vector)cache.get(text);
         // A hit returns the same Vector instance every time, so callers must treat it as
         // read-only.
         if (cached != null) {
            return cached;
         }

         Vector layout = layoutText(text, 100000, font, true);
         // layouts holding images or digit tags are not cached
         if (text.indexOf("{#") < 0 && text.indexOf("<i>") < 0) {
            // The whole cache is cleared when it reaches 2048 entries instead of evicting single
            // entries.
            if (cache.size() >= 2048) {
               cache.clear();
            }

            cache.put(text, layout);
         }

         return layout;
      } else {
         // Null text or a null font bypasses the cache, and layoutText receives them as given.
         return layoutText(text, 100000, font, true);
      }
   }

   public static void drawOutlinedStringOn(CanvasPainter g, String text, int x, int y, boolean highlighted) {
      drawShadowText(g, text, x, y, highlighted ? 16776960 : 16777215);
   }

   /**
    * Adds delta to each pixel's packed ARGB value, except for white with zero alpha, which is
    * kept. Opaque white (-1) is turned into that transparent white, so white areas drop out of the
    * result. E.g. delta 0x10 on 0xFF202020 gives 0xFF202030.
    */
   public static Image tintImage(Image image, int delta) {
      int width = image.getWidth();
      int height = image.getHeight();
      int count = width * height;
      int[] pixels = new int[count];
      image.getRGB(pixels, 0, width, 0, 0, width, height);

      for(int i = 0; i < count; ++i) {
         int pixel = pixels[i];
         if (pixel == -1) {
            pixels[i] = 16777215;
         } else if (pixel != 16777215) {
            pixels[i] = pixel + delta;
         }
      }

      return Image.createRGBImage(pixels, width, height, true);
   }

   /**
    * Covers the rectangle with ceil(width / tileWidth) columns and ceil(height / tileHeight) rows
    * of the same frame and transform, with tile width taken from getFrameHeight. The clip trims
    * the last row and column; e.g. width 50 with 16-pixel tiles gives 4 columns. The saved clip is
    * restored through pushClip afterwards.
    */
   public static void drawTiled(CanvasPainter g, int x, int y, int width, int height, TileSet tiles, int tile, int transform) {
      int clipX = g.getClipLeft();
      int clipY = g.getClipTop();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int tileWidth = tiles.getFrameHeight(tile);
      int tileHeight = tiles.getFrameWidth(tile);
      int columns = width / tileWidth;
      if (width % tileWidth > 0) {
         ++columns;
      }

      int rows = height / tileHeight;
      if (height % tileHeight > 0) {
         ++rows;
      }

      g.clipRect(x, y, width, height);

      for(int row = 0; row < rows; ++row) {
         int drawX = x;

         for(int col = 0; col < columns; ++col) {
            tiles.drawTransformed(g, tile, drawX, y, transform);
            drawX += tileWidth;
         }

         y += tileHeight;
      }

      g.pushClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Type 1 is a networked player found with getPlayerById; types 3, 5 and 6 are sprites found
    * with getSpriteById; other types are ignored.
    */
   private static void handleSceneEntry(int type, int templateId, int unitId, boolean leaving, int npcArg) {
      if (type != 1) {
         if (type == 3 || type == 5 || type == 6) {
            NpcActor npc = GameState.getSpriteById(unitId);
            // A leaving sprite is removed outright. An arriving one is created only if not already
            // known, then its details are requested, and type 6 also gets command 10010 with its
            // index.
            if (leaving) {
               GameState.removeObject(npc, true, false);
               System.out.println("--------- 走出视野:id=" + templateId);
            } else if (npc == null) {
               Unit created = NpcActor.createNpc((byte)type, templateId, unitId, npcArg);
               GameState.addObject(created);
               requestUnitInfo(unitId);
               if (type == 6) {
                  created.sendCommand(10010, new Integer(created.getIndex()));
               }

               System.out.println("--------- 走入视野:id=" + templateId);
            }
         }
      } else {
         NetPlayer player = GameState.getPlayerById(unitId);
         // A leaving player is paused rather than deleted. It is removed only when it is not in a
         // team and not listed in GameState.team, while team members trigger command 14040
         // instead.
         if (leaving) {
            if (player != null) {
               player.paused = true;
               if (!player.inTeam()) {
                  if (GameState.team.get(new Integer(player.getIndex())) == null) {
                     GameState.removeObject(player, false, false);
                  }
               } else {
                  GameState.instance.sendCommand(14040, new Integer(player.getIndex()));
               }
            }
         } else {
            if (player == null) {
               player = NetPlayer.create(templateId, unitId);
               GameState.addObject(player);
               requestUnitInfo(unitId);
            }

            if (player.inTeam()) {
               GameState.instance.sendCommand(14041, new Integer(player.getIndex()));
            }

            // Setting x to -1000 marks the player as not yet placed: handleUnitUpdate sees x below
            // -500 and jumps the unit straight to the next reported position instead of moving it
            // there.
            SpriteManager position = player.state;
            position.setPosition(-1000, position.getPosY());
            player.paused = false;
            ChannelPoller.sendRequest(unitId);
         }
      }

   }

   /**
    * For transforms 4 to 7 the frame is turned a quarter turn, so its drawn width comes from
    * getFrameWidth instead of getFrameHeight. The frame is then drawn stretched to that width and
    * the given height, anchored top-left (20).
    */
   public static void drawVerticalStrip(CanvasPainter g, int x, int y, int height, TileSet tiles, int tile, int transform) {
      int width = transform != 4 && transform != 7 && transform != 6 && transform != 5 ? tiles.getFrameHeight(tile) : tiles.getFrameWidth(tile);
      tiles.drawScaled(g, tile, x, y, transform, 20, width, height);
   }

   // Reads count bits, least significant first.
   private static int readBits(byte[] data, int count) {
      int offset = bitCount;
      int value;
      // Offset 0 means the kept byte is used up, so a new one is loaded; otherwise the unread high
      // bits of the kept byte come first.
      if (offset == 0) {
         value = data[readPos++] & 255;
         bitBuffer = value;
      } else {
         value = bitBuffer >> offset;
      }

      // Further bytes are ORed in above the bits gathered so far and become the kept byte. E.g.
      // offset 5 and count 6 take 3 bits from the kept byte and 3 from the next, leaving bitCount
      // at 3.
      for(int shift = 8 - offset; shift < count; shift += 8) {
         value |= (bitBuffer = data[readPos++] & 255) << shift;
      }

      bitCount = bitCount + count & 7;
      return value & (1 << count) - 1;
   }

   public static void drawHorizontalStrip(CanvasPainter g, int x, int y, int width, TileSet tiles, int tile, int transform) {
      int height = transform != 4 && transform != 7 && transform != 6 && transform != 5 ? tiles.getFrameWidth(tile) : tiles.getFrameHeight(tile);
      tiles.drawScaled(g, tile, x, y, transform, 20, width, height);
   }

   /**
    * Follows the tree built by buildHuffmanTable one input bit at a time, least significant bit of
    * each byte first: a 0 bit takes the child index in the high 16 bits, a 1 bit the low 16 bits.
    * A leaf has its sign bit set, which ends the loop, and its low 16 bits are the symbol. It
    * shares readBits's position, so the two can be mixed freely.
    */
   private static int huffmanDecode(byte[] data, int[] table) {
      int node = table[0];

      while(node >= 0) {
         int bit = bitCount;
         if (bit == 0) {
            bitBuffer = data[readPos++] & 255;
         }

         if ((bitBuffer & 1 << bit) == 0) {
            node = table[node >> 16];
         } else {
            node = table[node & '\uffff'];
         }

         ++bit;
         bitCount = bit & 7;
      }

      return node & '\uffff';
   }

   /**
    * Raises y by Downloader.baselineOffset; every outline and shadow routine here draws through
    * this method.
    */
   public static void drawTextOffset(CanvasPainter g, String text, int x, int y, int anchor) {
      g.drawString(text, x, y - Downloader.baselineOffset, anchor);
   }

   /**
    * Reads a two-byte unsigned length and then that many bytes in Java's modified UTF-8, the
    * format DataOutputStream.writeUTF produces, decoding one-, two- and three-byte sequences.
    * Four-byte lead bytes, truncated sequences and bad continuation bytes throw
    * UTFDataFormatException.
    */
   public static final String readModifiedUTF(DataInputStream in) throws IOException {
      int strlen = in.readUnsignedShort();
      byte[] buf = new byte[strlen];
      char[] chars = new char[strlen];
      in.readFully(buf, 0, strlen);
      int i = 0;
      int j = 0;

      // fast path for leading ASCII
      while(i < strlen) {
         int c = buf[i] & 255;
         if (c > 127) {
            break;
         }

         ++i;
         chars[j++] = (char)c;
      }

      while(i < strlen) {
         byte first = buf[i];
         int c = first & 255;
         if (c < 128) {
            ++i;
            chars[j++] = (char)c;
         } else if (c < 224) {
            int end = i + 2;
            if (end > strlen) {
               throw new UTFDataFormatException("malformed input: partial character at end");
            }

            ++i;
            byte second = buf[i];
            if ((second & 192) != 128) {
               throw new UTFDataFormatException("malformed input around byte " + end);
            }

            // Two-byte form: five bits from the lead byte and six from the next; e.g. 0xC3 0xA9
            // gives 0xE9.
            chars[j++] = (char)(second & 63 | (first & 31) << 6);
            i = end;
         } else if (c < 240) {
            int end = i + 3;
            if (end > strlen) {
               throw new UTFDataFormatException("malformed input: partial character at end");
            }

            byte second = buf[i + 1];
            i += 2;
            byte third = buf[i];
            if ((second & 192) != 128 || (third & 192) != 128) {
               throw new UTFDataFormatException("malformed input around byte " + i);
            }

            // Three-byte form: four, six and six bits; e.g. 0xE4 0xB8 0xAD gives 0x4E2D.
            chars[j++] = (char)((first & 15) << 12 | (second & 63) << 6 | third & 63);
            i = end;
         } else {
            throw new UTFDataFormatException("malformed input around byte " + i);
         }
      }

      // j is smaller than strlen whenever multi-byte sequences were read, so only the filled part
      // of chars is used.
      return new String(chars, 0, j);
   }

   public static void drawTextColored(CanvasPainter g, String text, int x, int y, boolean highlighted) {
      drawOutlinedStringOn(g, text, x, y, highlighted);
   }

   /**
    * The length is one byte, or, when its top bit is set, 15 bits spread over two bytes; e.g. 0x81
    * 0x02 means 258. Each character is then read as two bytes with readChar, not as UTF-8.
    */
   public static String readShortString(DataInputStream in) throws IOException {
      int len = in.readByte();
      if ((len & 128) != 0) {
         len = ((len & 127) << 8) + (in.readByte() & 255);
      }

      char[] chars = new char[len];

      for(int i = 0; i < len; ++i) {
         chars[i] = in.readChar();
      }

      return new String(chars);
   }

   // Speech-bubble style box whose arrow points at (x, y).
   public static void drawMenuBox(CanvasPainter g, int x, int y, String[] lines, TileSet tiles) {
      if (lines == null) {
         return;
      }

      int cornerWidth = tiles.getFrameHeight(14);
      int cornerHeight = tiles.getFrameWidth(14);
      int arrowWidth = tiles.getFrameHeight(13);
      int arrowHeight = tiles.getFrameWidth(13);
      int count = lines.length;
      int lineHeight = Downloader.defaultFont.getHeight();
      int textWidth = 0;

      // Line widths come from drawRichText with a null painter, so markup is measured the same way
      // it is drawn.
      for(int i = 0; i < count; ++i) {
         int width = lines[i] != null ? drawRichText(null, lines[i], 0, 0, 0, 0, true, 0) : 0;
         if (textWidth < width) {
            textWidth = width;
         }
      }

      // The box is at least two corner widths plus 18 wide and fits every line plus 14 pixels of
      // padding, but is never shorter than two corner heights.
      int doubleCornerWidth = cornerWidth << 1;
      int boxWidth = textWidth + doubleCornerWidth;
      int minWidth = doubleCornerWidth + 18;
      if (boxWidth < minWidth) {
         boxWidth = minWidth;
      }

      int boxHeight = lineHeight * count + 14;
      int doubleCornerHeight = cornerHeight << 1;
      if (boxHeight < doubleCornerHeight) {
         boxHeight = doubleCornerHeight;
      }

      // The arrow tile is drawn later with its top-right corner at (x, y - arrowHeight), so it
      // ends at the target point and the box sits above it.
      int arrowX = x - arrowWidth;
      // The box starts centred on x, then moves left if the arrow would stick out past the left
      // corner.
      int left = x - cornerWidth - (boxWidth >> 1);
      int arrowRight = arrowX + 2;
      if (arrowRight < left + cornerWidth) {
         left = arrowRight - cornerWidth;
      }

      // If the arrow's 20-pixel opening would run into the right corner, the box is moved so that
      // the right corner begins exactly where the opening ends.
      int boxLeft = arrowX + 19 > left + boxWidth - 1 - cornerWidth ? arrowX + 20 + cornerWidth - boxWidth : left;
      int arrowY = y - arrowHeight;
      int top = arrowY - (boxHeight - 3);
      int innerLeft = boxLeft + 2;
      int boxRight = boxLeft + boxWidth;
      int innerRight = boxRight - 3;
      int middleTop = top + cornerHeight;
      int middleHeight = boxHeight - doubleCornerHeight;
      int middleWidth = boxWidth - doubleCornerWidth;
      // The translucent fill is laid in three parts so the corner tiles drawn afterwards are not
      // covered: the middle band between the corner rows, and the top and bottom bands between the
      // corners.
      drawFrame(g, -1426391067, boxLeft + 3, middleTop, innerRight - innerLeft - 1, middleHeight);
      int contentX = boxLeft + cornerWidth;
      int bandHeight = cornerHeight - 3;
      drawFrame(g, -1426391067, contentX, top + 3, middleWidth, bandHeight);
      drawFrame(g, -1426391067, contentX, top + boxHeight - cornerHeight, middleWidth, bandHeight);
      // Border lines: the top edge, the bottom edge split around the arrow's 20-pixel opening, and
      // both sides.
      g.setColor(4063232);
      g.fillRect(contentX, top + 2, middleWidth, 1);
      g.fillRect(contentX, arrowY, arrowRight - boxLeft - cornerWidth, 1);
      g.fillRect(arrowX + 20, arrowY, boxRight - cornerWidth - arrowX - 20, 1);
      g.fillRect(innerLeft, middleTop, 1, middleHeight);
      g.fillRect(innerRight, middleTop, 1, middleHeight);
      tiles.drawAnchored(g, 13, x, arrowY, 3, 24);
      drawCorners(g, boxLeft, top, boxWidth, boxHeight, tiles, 14);
      g.setColor(0);

      for(int i = 0; i < count; ++i) {
         String line = lines[i];
         if (line != null) {
            // Lines are stacked from 7 pixels below the top; only a line containing "{x}" is
            // outlined by default.
            drawRichText(g, line, contentX, top + 7 + lineHeight * i, 0, 0, line.indexOf("{x}") != -1, 20);
         }
      }

   }

   /**
    * True when the second rectangle lies inside the first, edges included; e.g. (0, 0, 10, 10)
    * contains (2, 2, 8, 8) but not (2, 2, 9, 8).
    */
   public static boolean rectContains(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return x1 <= x2 && x1 + w1 >= x2 + w2 && y1 <= y2 && y1 + h1 >= y2 + h2;
   }

   // Draws the visible part of a tile map centred on (focusX, focusY), clamped to the map edges.
   public static void drawTileMap(TileSet tiles, Vector tileRows, Vector transformRows, int focusX, int focusY, int viewWidth, int viewHeight, int tileWidth, int tileHeight, CanvasPainter g) {
      int rows = tileRows.size();
      // The map width comes from the first row's length, so all rows must be as long as the first.
      int mapWidth = ((byte[])tileRows.elementAt(0)).length * tileWidth;
      int mapHeight = rows * tileHeight;
      int halfWidth = viewWidth / 2;
      int cameraX;
      // Camera x is 0 near the left edge, mapWidth - viewWidth near the right edge, and focusX -
      // viewWidth / 2 otherwise. E.g. a 176-pixel view on a 320-pixel map with focus 300 gives 300
      // - (176 - 20) = 144.
      if (focusX < halfWidth) {
         cameraX = 0;
      } else {
         int rest = mapWidth - focusX;
         if (rest < halfWidth) {
            cameraX = focusX - (viewWidth - rest);
         } else {
            cameraX = focusX - halfWidth;
         }
      }

      int halfHeight = viewHeight / 2;
      int cameraY;
      if (focusY < halfHeight) {
         cameraY = 0;
      } else {
         int rest = mapHeight - focusY;
         if (rest < halfHeight) {
            cameraY = focusY - (viewHeight - rest);
         } else {
            cameraY = focusY - halfHeight;
         }
      }

      // The camera's remainder within a tile shifts drawing left and up by that many pixels, and
      // an extra row or column is drawn when the shifted span is not a whole number of tiles; e.g.
      // view 176, tile 16 and offset 5 give ceil(181 / 16) = 12 columns.
      int offsetX = cameraX % tileWidth;
      int offsetY = cameraY % tileHeight;
      int startX = 0 - offsetX;
      int startY = 0 - offsetY;
      int spanHeight = viewHeight + offsetY;
      int rowCount = spanHeight % tileHeight > 0 ? spanHeight / tileHeight + 1 : spanHeight / tileHeight;
      int spanWidth = viewWidth + offsetX;
      int colCount = spanWidth % tileWidth > 0 ? spanWidth / tileWidth + 1 : spanWidth / tileWidth;
      int firstRow = cameraY / tileHeight;
      int firstCol = cameraX / tileWidth;

      for(int r = 0; r < rowCount; ++r) {
         for(int c = 0; c < colCount; ++c) {
            int row = r + firstRow;
            byte[] tileLine = (byte[])tileRows.elementAt(row);
            int col = c + firstCol;
            // Tiles are drawn in screen coordinates from 0, each with the transform stored for its
            // cell in transformRows.
            tiles.drawAnchored(g, tileLine[col], startX + c * tileWidth, startY + r * tileHeight, ((byte[])transformRows.elementAt(row))[col], 0);
         }
      }

   }

   /**
    * Writes the intersection of two rectangles to out as {x, y, width, height}. Right and bottom
    * edges are computed in long so a large x + w does not wrap. Width or height comes out zero or
    * negative when the rectangles do not overlap; e.g. (0, 0, 10, 10) and (15, 0, 5, 5) give width
    * -5.
    */
   public static void clipRect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int[] out) {
      long right1 = (long)x1 + w1;
      long bottom1 = (long)y1 + h1;
      long right2 = (long)x2 + w2;
      long bottom2 = (long)y2 + h2;
      if (x1 < x2) {
         x1 = x2;
      }

      if (y1 < y2) {
         y1 = y2;
      }

      long width = (right1 > right2 ? right2 : right1) - x1;
      long height = (bottom1 > bottom2 ? bottom2 : bottom1) - y1;
      if (width < -2147483648L) {
         width = -2147483648L;
      }

      if (height < -2147483648L) {
         height = -2147483648L;
      }

      out[0] = x1;
      out[1] = y1;
      out[2] = (int)width;
      out[3] = (int)height;
   }

   public static void drawTileGrid(TileSet tiles, Vector tileRows, Vector transformRows, int tileWidth, int tileHeight, CanvasPainter g) {
      drawTileGridOffset(tiles, tileRows, transformRows, tileWidth, tileHeight, g, 0, 0);
   }

   /**
    * Inclusive on all four edges, so a point at x + width still counts as inside.
    */
   public static boolean pointInRect(int rectX, int rectY, int rectWidth, int rectHeight, int px, int py) {
      return rectX <= px && rectX + rectWidth >= px && rectY <= py && rectY + rectHeight >= py;
   }

   public static void drawTileGridOffset(TileSet tiles, Vector tileRows, Vector transformRows, int tileWidth, int tileHeight, CanvasPainter g, int offsetX, int offsetY) {
      int rows = tileRows.size();
      int columns = ((byte[])tileRows.elementAt(0)).length;

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < columns; ++col) {
            tiles.drawAnchored(g, ((byte[])tileRows.elementAt(row))[col], offsetX + col * tileWidth, offsetY + row * tileHeight, ((byte[])transformRows.elementAt(row))[col], 0);
         }
      }

   }

   /**
    * Strict comparisons, so rectangles that only touch do not overlap; e.g. (0, 0, 10, 10) and
    * (10, 0, 5, 5) return false.
    */
   public static boolean rectOverlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return w1 + x1 > x2 && x1 < x2 + w2 && h1 + y1 > y2 && y1 < y2 + h2;
   }

   // Fills a rectangle with an ARGB color; translucent colors are drawn with cached image strips.
   public static void drawFrame(CanvasPainter g, int argb, int x, int y, int width, int height) {
      int alpha = argb & ~0xffffff;
      // The alpha byte picks the path: zero draws nothing, full alpha uses a plain fillRect, and
      // anything between goes through images so the painter blends them.
      if (alpha == 0) {
         return;
      }

      if (alpha == -16777216) {
         g.setColor(argb & 16777215);
         g.fillRect(x, y, width, height);
         return;
      }

      int clipX = g.getClipLeft();
      int clipY = g.getClipTop();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // One row image per ARGB value, as wide as the view, is built on first use and kept in
      // imageCache.
      lastImage = (Image)imageCache.get(new Integer(argb));
      int offset = 0;
      if (lastImage == null) {
         int[] pixels = new int[GameCanvas.viewWidth];

         for(int i = 0; i < GameCanvas.viewWidth; ++i) {
            pixels[i] = argb;
         }

         lastImage = Image.createRGBImage(pixels, GameCanvas.viewWidth, 1, true);
         imageCache.put(new Integer(argb), lastImage);
      }

      // The clip is narrowed to the rectangle so the view-wide images stop at width; the previous
      // clip was saved above and is restored at the end.
      g.clipRect(x, y, width, height);
      Image strip;
      // Single-row fills skip getCachedImage, so they never count towards strip promotion.
      if (height > 1) {
         strip = getCachedImage(argb, lastImage.getWidth());
      } else {
         strip = null;
      }

      // With a strip, each draw covers 16 rows and the overhang past height is clipped; e.g.
      // height 40 takes 3 draws instead of 40.
      if (strip != null) {
         for(; offset < height; offset += 16) {
            g.drawImage(strip, x, y + offset, 20);
         }
      } else {
         for(; offset < height; ++offset) {
            g.drawImage(lastImage, x, y + offset, 20);
         }
      }

      g.pushClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Java evaluates arguments left to right, so the four ints are read in order into
    * setStartPosition's four parameters.
    */
   public static void handleStartPosition(PacketBuffer packet) {
      packet.handled = true;
      GameState.setStartPosition(packet.readInt(), packet.readInt(), packet.readInt(), packet.readInt());
   }

   // Splits marked-up text into entries: [0] line, [1] color (-1 marks an embedded image),
   // [2] text or image, [3] x offset, [4] set after a '|' marker, [5] style (1 = {x}, 2 = {d}).
   public static Vector layoutText(String text, int maxWidth, FontMetrics font, boolean resolveImages) {
      // maxWidth is in pixels. Each entry records the x where it starts, and lineX is where the
      // next entry will begin on the current line.
      Vector entries = new Vector();
      int length = text.length();
      String segment = "";
      int lineX = 0;
      int segmentWidth = 0;
      // Image entries reuse slot [4] for the frame index and, with four tag arguments, slots [5]
      // to [7] for a second tile, half the difference of the two widths, and the second frame.
      int barMark = 0;
      Object[] entry = null;
      int line = 0;
      Integer color = null;
      int plainStyle = 0;
      int outlineStyle = 0;

      for(int i = 0; i < length; ++i) {
         char c = text.charAt(i);
         markup: {
            // {#name,frame} or {#name,frame,name2,frame2} embeds an image looked up in globalVars;
            // a tag with another argument count, or no closing '}', falls through and is laid out
            // as plain characters.
            if (c == '{') {
               int next = i + 1;
               if (next < length && text.charAt(next) == '#') {
                  int argsStart = i + 2;
                  int close = text.indexOf(125, argsStart);
                  if (close != -1) {
                     String[] args = splitString(text.substring(argsStart, close), ',');
                     if (args.length == 2 || args.length == 4) {
                        // Pending text is flushed as its own entry first, so the image starts
                        // after it.
                        if (segmentWidth > 0) {
                           entry = new Object[6];
                           entry[0] = new Integer(line);
                           entry[1] = color;
                           entry[2] = segment;
                           entry[3] = new Integer(lineX);
                           if (barMark != 0) {
                              entry[4] = new Integer(1);
                           }

                           lineX += segmentWidth;
                           entries.addElement(entry);
                           segment = "";
                        }

                        if (args.length == 2) {
                           entry = new Object[6];
                        } else if (args.length == 4) {
                           entry = new Object[8];
                        }

                        entry[0] = new Integer(line);
                        entry[1] = new Integer(-1);
                        image: {
                           try {
                              entry[2] = args[0];
                              entry[3] = new Integer(lineX);
                              entry[4] = new Integer(Integer.parseInt(args[1]));
                              entry[2] = getGlobalObject((String)entry[2]);
                              // The second tile is used only when its frame is not negative;
                              // entry[6] is half the difference of the two widths and is never
                              // negative.
                              if (args.length == 4 && Integer.parseInt(args[3]) >= 0) {
                                 entry[5] = args[2];
                                 entry[7] = new Integer(Integer.parseInt(args[3]));
                                 entry[5] = getGlobalObject((String)entry[5]);
                                 int firstWidth = ((TileSet)entry[2]).getFrameHeight((Integer)entry[4]);
                                 int secondWidth = ((TileSet)entry[5]).getFrameHeight((Integer)entry[7]);
                                 if (firstWidth > secondWidth) {
                                    entry[6] = new Integer((firstWidth - secondWidth) / 2);
                                 } else {
                                    entry[6] = new Integer((secondWidth - firstWidth) / 2);
                                 }
                              }
                           } catch (Exception e) {
                              // When parsing or lookup throws, or the named object is neither a
                              // TileSet nor an Animation, the tag is not consumed and its
                              // characters are laid out as text.
                              e.printStackTrace();
                              break image;
                           }

                           Object icon = entry[2];
                           if (icon instanceof TileSet || icon instanceof Animation) {
                              int iconWidth;
                              if (icon instanceof Animation) {
                                 iconWidth = ((Animation)icon).getFrameBounds((Integer)entry[4])[2];
                              } else {
                                 iconWidth = ((TileSet)icon).getFrameHeight((Integer)entry[4]);
                              }

                              // An image that would pass maxWidth starts a new line at x 0.
                              if (lineX + iconWidth > maxWidth) {
                                 ++line;
                                 lineX = 0;
                              }

                              // With resolveImages false the raw tag text is kept in [2], so
                              // splitTextBlocks can put it back into the line strings.
                              if (!resolveImages) {
                                 entry[2] = text.substring(i, close + 1);
                              }

                              entry[0] = new Integer(line);
                              entry[3] = new Integer(lineX);
                              entries.addElement(entry);
                              lineX += iconWidth;
                              // i jumps to the '}' and the loop increment moves past it.
                              i = close;
                              break markup;
                           }
                        }
                     }
                  }
               }
            }

            // <i>digits</i> becomes a single entry holding the whole tag, sized with
            // drawGlyphString on a null painter plus 2 pixels. The first '<' after "<i>" must
            // begin "</i>", and content that is not a number is laid out as plain text.
            if (c == '<' && isMarkupStart(text, i)) {
               int next = i + 1;
               if (text.charAt(next) == 'i') {
                  if (text.charAt(i + 2) == '>') {
                     int numberStart = i + 3;
                     int tagStart = text.indexOf(60, numberStart);
                     int tagEnd = text.indexOf("</i>", numberStart);
                     if (tagStart != -1 && tagStart == tagEnd) {
                        String number = "";
                        int k = 0;

                        while(true) {
                           int p = numberStart + k;
                           if (text.charAt(p) == '<') {
                              break;
                           }

                           number = number + text.charAt(p);
                           ++k;
                        }

                        digits: {
                           try {
                              Integer.parseInt(number);
                           } catch (Exception e) {
                              break digits;
                           }

                           if (segmentWidth > 0) {
                              Object[] flushed = new Object[6];
                              flushed[0] = new Integer(line);
                              flushed[1] = color;
                              flushed[2] = segment;
                              flushed[3] = new Integer(lineX);
                              if (barMark != 0) {
                                 flushed[4] = new Integer(1);
                              }

                              lineX += segmentWidth;
                              entries.addElement(flushed);
                              segment = "";
                           }

                           int numberWidth = drawGlyphString(null, GameCanvas.digitTiles, GameCanvas.digitBase, number, 0, 0, 0, 20) + 2;
                           entry = new Object[6];
                           entry[1] = null;
                           entry[2] = text.substring(i, tagEnd + 4);
                           if (lineX + numberWidth > maxWidth) {
                              ++line;
                              lineX = 0;
                           }

                           entry[0] = new Integer(line);
                           entry[3] = new Integer(lineX);
                           lineX += numberWidth;
                           entries.addElement(entry);
                           i = tagEnd + 3;
                           break markup;
                        }
                     }
                  }
               } else {
                  // <cHEX> flushes pending text in the old color and sets a new one. A "{x}" right
                  // after the tag sets the plain style and "{d}" the outline style, and either is
                  // consumed.
                  if (text.charAt(next) == 'c') {
                     i += 2;
                     String hex = "";

                     for(; text.charAt(i) != '>'; ++i) {
                        hex = hex + text.charAt(i);
                     }

                     if (segmentWidth > 0) {
                        entry = new Object[6];
                        entry[0] = new Integer(line);
                        entry[1] = color;
                        entry[2] = segment;
                        entry[3] = new Integer(lineX);
                        if (barMark != 0) {
                           entry[4] = new Integer(1);
                           barMark = 0;
                        }

                        lineX += segmentWidth;
                        entries.addElement(entry);
                     }

                     int styleEnd = i + 4;
                     if (styleEnd <= length && "{x}".equals(text.substring(i + 1, styleEnd))) {
                        i += 3;
                        plainStyle = 1;
                     } else if (styleEnd <= length && "{d}".equals(text.substring(i + 1, styleEnd))) {
                        i += 3;
                        plainStyle = 0;
                        outlineStyle = 1;
                     } else {
                        plainStyle = 0;
                        outlineStyle = 0;
                     }

                     // The hex is parsed as a long and narrowed, so eight-digit values with the
                     // top bit set still fit; e.g. "ff0000" gives 16711680.
                     color = new Integer((int)Long.parseLong(hex, 16));
                     segment = "";
                     break markup;
                  }

                  // A closing tag is skipped as four characters; pending text is flushed with its
                  // color and style, and the default color (null) applies again.
                  if (text.charAt(next) == '/') {
                     i += 3;
                     if (segmentWidth > 0) {
                        entry = new Object[6];
                        entry[0] = new Integer(line);
                        entry[1] = color;
                        entry[2] = segment;
                        entry[3] = new Integer(lineX);
                        if (barMark != 0) {
                           entry[4] = new Integer(1);
                           barMark = 0;
                        }

                        if (plainStyle != 0) {
                           entry[5] = new Integer(1);
                        } else if (outlineStyle != 0) {
                           entry[5] = new Integer(2);
                        }

                        lineX += segmentWidth;
                        entries.addElement(entry);
                        segment = "";
                        segmentWidth = 0;
                     }

                     color = null;
                     // continue skips the segmentWidth reset at the bottom of the loop; the flush
                     // above has already reset it when there was text.
                     continue;
                  }
               }
            } else if (c == '|') {
               // '|' is never added to the text; it only marks the next flushed entry.
               barMark = 1;
            }

            char ch = text.charAt(i);
            // '\r' is skipped entirely.
            if (ch != '\r') {
               int nextX;
               if (ch == '\n') {
                  Object[] lineEnd = new Object[6];
                  lineEnd[0] = new Integer(line);
                  lineEnd[1] = color;
                  lineEnd[2] = segment;
                  lineEnd[3] = new Integer(lineX);
                  lineEnd[4] = null;
                  lineEnd[5] = null;
                  entries.addElement(lineEnd);
                  ++line;
                  segment = "";
                  segmentWidth = 0;
                  nextX = 0;
               } else {
                  int charWidth = font.charWidth(ch);
                  int total = lineX + segmentWidth + charWidth;
                  // A character overflows when lineX plus the segment plus the character passes
                  // maxWidth and still passes after subtracting CharWidthSlack.measure of the
                  // segment plus the character.
                  if (total > maxWidth && total - CharWidthSlack.measure(font, segment + ch) > maxWidth) {
                     String carry;
                     // Break choices in order: at the last space inside the segment, carrying the
                     // word after it; else, when the line already has entries, at a boundary found
                     // by breakLineAtPunctuation; else a hard break before this character.
                     if (ch != ' ') {
                        int space = segment.lastIndexOf(32);
                        if (space >= 0) {
                           nextX = 0;
                           String head = segment.substring(0, space);
                           carry = segment.substring(space + 1);
                           segment = head;
                        } else if (lineX > 0 && entries.size() > 0 && (segment.length() > 0 || ch != '|')) {
                           // On success nextX is the width already moved to the next line, and the
                           // whole segment is carried after it.
                           nextX = breakLineAtPunctuation(entries, line, lineX, segmentWidth + charWidth, maxWidth, font, text, i, segment + ch);
                           if (nextX >= 0) {
                              carry = segment;
                              segment = "";
                           } else {
                              carry = "";
                              nextX = 0;
                           }
                        } else {
                           carry = "";
                           nextX = 0;
                        }
                     } else {
                        carry = "";
                        nextX = 0;
                     }

                     // The segment so far closes this line. A space that caused the break is
                     // dropped; otherwise the new segment is the carry plus this character, and
                     // its width is recounted.
                     entry = new Object[6];
                     entry[0] = new Integer(line);
                     entry[1] = color;
                     entry[2] = segment;
                     entry[3] = new Integer(lineX);
                     if (barMark != 0) {
                        entry[4] = new Integer(1);
                        barMark = 0;
                     }

                     if (ch == ' ') {
                        segment = "";
                        charWidth = 0;
                     } else {
                        segment = carry + ch;

                        for(int k = 0; k < carry.length(); ++k) {
                           charWidth += font.charWidth(carry.charAt(k));
                        }
                     }

                     // Entries that breakLineAtPunctuation already moved to line + 1 sit at the
                     // end of the vector, so the closing entry is inserted before them to keep the
                     // entries ordered by line and x.
                     if (entries.size() > 0) {
                        int lastLine = (Integer)((Object[])entries.lastElement())[0];
                        int nextLine = line + 1;
                        if (lastLine == nextLine) {
                           int insertAt;
                           for(insertAt = entries.size(); insertAt > 0 && ((Integer)((Object[])entries.elementAt(insertAt - 1))[0]).intValue() == nextLine; --insertAt) {
                           }

                           entries.insertElementAt(entry, insertAt);
                        } else {
                           entries.addElement(entry);
                        }
                     } else {
                        entries.addElement(entry);
                     }

                     ++line;
                     segmentWidth = charWidth;
                  } else {
                     if (ch != '\n' && ch != '|') {
                        segment = segment + ch;
                        segmentWidth += charWidth;
                     }

                     nextX = lineX;
                  }

                  // A newline or the final character flushes the pending segment as an entry at
                  // nextX and advances the line counter.
                  if (ch == '\n' || i == text.length() - 1) {
                     entry = new Object[6];
                     entry[0] = new Integer(line);
                     entry[1] = color;
                     entry[2] = segment;
                     entry[3] = new Integer(nextX);
                     if (barMark != 0) {
                        entry[4] = new Integer(1);
                        barMark = 0;
                     }

                     entries.addElement(entry);
                     ++line;
                     segment = "";
                     segmentWidth = 0;
                     nextX = 0;
                  }
               }

               lineX = nextX;
            }

            continue;
         }

         segmentWidth = 0;
      }

      return entries;
   }

   /**
    * Reads the unit id, x and y and queues command 10061 when started, else 10060, with a five-int
    * array starting with 1. Unknown units are ignored, but the fields are still consumed.
    */
   public static void handleMoveEvent(PacketBuffer packet, boolean started) {
      int unitId = packet.readInt();
      int targetX = packet.readInt();
      int targetY = packet.readInt();
      Unit unit = GameState.getById(unitId);
      if (unit != null) {
         if (started) {
            unit.sendCommand(10061, new int[]{1, unitId, targetX, targetY, 0});
         } else {
            unit.sendCommand(10060, new int[]{1, unitId, targetX, targetY, 0});
         }
      }

   }

   /**
    * Wrapped lines with image tags left as text and colors written back as markup.
    */
   public static String[] splitText(String text, int maxWidth, FontMetrics font) {
      return splitTextBlocks(text, maxWidth, font, false);
   }

   /**
    * Fields are one unsigned byte and three ints; command 10130 receives them after a leading 1.
    */
   public static void handleRangeEvent(PacketBuffer packet) {
      int kind = packet.readUByte();
      int unitId = packet.readInt();
      int first = packet.readInt();
      int second = packet.readInt();
      Unit unit = GameState.getById(unitId);
      if (unit != null) {
         unit.sendCommand(10130, new int[]{1, kind, unitId, first, second});
      }

   }

   /**
    * Lays the text out with resolveImages false, then joins the entries of each line back into a
    * markup string, so each line can be passed to drawRichText again.
    */
   public static String[] splitTextBlocks(String text, int maxWidth, FontMetrics font, boolean compact) {
      new Vector();
      Vector entries = layoutText(text, maxWidth, font, false);
      Vector lines = new Vector();
      int size = entries.size();
      String current = "";
      int currentLine = 0;

      for(int i = 0; i < size; ++i) {
         Object[] entry = (Object[])entries.elementAt(i);
         int line = (Integer)entry[0];
         Object colorValue = entry[1];
         String piece;
         if (colorValue == null) {
            piece = (String)entry[2];
         } else {
            int rgb = (Integer)colorValue;
            if (rgb != -1) {
               // Colored entries are rewrapped in <cHEX>...</c>, with "{x}" added when the entry
               // has a style. Image entries (color -1) and uncolored ones keep their text as is.
               if (entry[5] != null) {
                  piece = "<c" + Integer.toHexString(rgb) + ">{x}" + entry[2] + "</c>";
               } else {
                  piece = "<c" + Integer.toHexString(rgb) + ">" + entry[2] + "</c>";
               }
            } else {
               piece = (String)entry[2];
            }
         }

         if (line != currentLine) {
            lines.addElement(current);
            current = piece;
            currentLine = line;
         } else {
            current = current + piece;
         }
      }

      // The last line is added unless it is empty and other lines exist, so empty input still
      // yields one empty string.
      if (current.length() > 0 || lines.size() == 0) {
         lines.addElement(current);
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Reads an int, two ints, two signed bytes and two more ints, in that order; the bytes keep
    * their sign in the command array.
    */
   public static void handleUnitDataEvent(PacketBuffer packet) {
      int unitId = packet.readInt();
      int first = packet.readInt();
      int second = packet.readInt();
      byte firstFlag = packet.readByte();
      byte secondFlag = packet.readByte();
      int third = packet.readInt();
      int fourth = packet.readInt();
      Unit unit = GameState.getById(unitId);
      if (unit != null) {
         unit.sendCommand(10070, new int[]{1, unitId, first, second, firstFlag, secondFlag, third, fourth});
      }

   }

   /**
    * Adds data as a new record and returns whatever RecordFile.write returns, or -1 if anything
    * throws; the file is closed either way.
    */
   public static int saveRecord(String name, byte[] data) {
      RecordFile file = null;

      try {
         file = RecordFile.open(name, true);
         return file.write(data, 0, data.length);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (file != null) {
            try {
               file.close();
            } catch (Exception ignored) {
            }
         }

      }

      return -1;
   }

   /**
    * Euclid's algorithm after putting the smaller value in a; e.g. (12, 18) runs 18 % 12 = 6, then
    * 12 % 6 = 0, and returns 6. A zero argument returns the other one.
    */
   public static int gcd(int a, int b) {
      if (a == 0) {
         return b;
      } else if (b == 0) {
         return a;
      } else {
         if (a >= b) {
            int swap = b;
            b = a;
            a = swap;
         }

         while(a != 0) {
            int rest = b % a;
            b = a;
            a = rest;
         }

         return b;
      }
   }

   /**
    * The position arrives as two shorts at half resolution and is doubled, e.g. 150 becomes 300.
    * The packet is marked handled before the unit lookup, so it counts as handled even for an
    * unknown unit.
    */
   public static void handleStatusEvent(PacketBuffer packet) {
      int unitId = packet.readInt();
      int targetId = packet.readInt();
      short rawX = packet.readShort();
      short rawY = packet.readShort();
      int x = rawX << 1;
      int y = rawY << 1;
      int kind = packet.readUByte();
      short value = packet.readShort();
      packet.handled = true;
      Unit unit = GameState.getById(unitId);
      if (unit != null) {
         unit.sendCommand(10150, new int[]{1, unitId, targetId, value, x, y, kind});
      }

   }

   /**
    * True for entries whose color slot is -1, which layoutText uses for embedded images; the text
    * helpers use it to skip entries that hold no text.
    */
   static boolean isLineBreakEntry(Object[] entry) {
      Object value = entry[1];
      return value instanceof Integer && ((Integer)value).intValue() == -1;
   }

   public static int defaultLineHeight() {
      return lineHeight(Downloader.defaultFont);
   }

   /**
    * A chunk shorter than the declared total goes to loader.appendChunk with its offset; a whole
    * file in one packet, or a total of 0, is saved directly. For names ending in ".pkg" the
    * declared total is also stored in loader.expectedSize.
    */
   public static void handleFileEvent(PacketBuffer packet) {
      String name = packet.readString();
      int fileId = packet.readInt();
      int totalSize = packet.readInt();
      int offset = packet.readInt();
      byte[] data = packet.readBytes();
      if (name.endsWith(".pkg")) {
         GameCanvas.loader.expectedSize = totalSize;
      }

      if (totalSize != 0 && totalSize > data.length) {
         GameCanvas.loader.appendChunk(name, fileId, data, totalSize, offset);
      } else {
         GameCanvas.loader.saveFile(name, fileId, data);
      }

   }

   // Gap between two rectangles in the given direction (0 up, 1 left, 2 right, 3 down), never negative.
   public static int computeMinCost(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int dirIndex) {
      int gap;
      switch(dirIndex) {
      case 0:
         gap = y1 - (y2 + h2);
         break;
      case 1:
         gap = x1 - (x2 + w2);
         break;
      case 2:
         gap = x2 - (x1 + w1);
         break;
      case 3:
         gap = y2 - (y1 + h1);
         break;
      default:
         gap = 0;
      }

      // E.g. direction 2 with (0, 0, 10, 10) and (25, 0, 5, 5) gives 25 - 10 = 15, and overlapping
      // rectangles give 0.
      return gap >= 0 ? gap : 0;
   }

   /**
    * Adds the pixels that drawOutlinedString spreads beyond the glyphs: 2 for modes 0 and 1 (one
    * pixel each side), 1 for mode 2 (one-pixel shadow), and none for other modes.
    */
   public static int lineHeight(FontMetrics font) {
      int height = font.getHeight();
      switch(GameCanvas.outlineMode) {
      case 0:
      case 1:
         height += 2;
         break;
      case 2:
         ++height;
      }

      return height;
   }

   /**
    * Only units of type 1 are removed; other ids are ignored.
    */
   public static void handlePlayerRemoved(PacketBuffer packet) {
      int unitId = packet.readInt();
      Unit unit = GameState.getById(unitId);
      if (unit != null && unit.getType() == 1) {
         GameState.removeObject(GameState.getById(unitId), false, false);
      }

   }

   /**
    * With no movement both outputs keep the defaults. Otherwise the larger of |dx| and |dy| picks
    * out[0], with ties going to the horizontal branch, and the sign of the other axis picks
    * out[1]; e.g. dx 5, dy -2 gives {1, 0}, and dx -1, dy 4 gives {0, 3}.
    */
   public static void computeDirection(int defaultPrimary, int defaultSecondary, int fromX, int fromY, int toX, int toY, int[] out) {
      int dx = toX - fromX;
      int dy = toY - fromY;
      out[0] = defaultPrimary;
      out[1] = defaultSecondary;
      if (dx == 0 && dy == 0) {
         return;
      }

      if (Math.abs(dx) - Math.abs(dy) >= 0) {
         if (dx >= 0) {
            out[0] = 1;
            out[1] = dy >= 0 ? 2 : 0;
         } else {
            out[0] = 2;
            out[1] = dy >= 0 ? 3 : 1;
         }
      } else if (dy >= 0) {
         out[0] = 0;
         out[1] = dx >= 0 ? 2 : 3;
      } else {
         out[0] = 3;
         out[1] = dx >= 0 ? 0 : 1;
      }

   }

   public static int measureDefaultText(String text) {
      return measureText(text, Downloader.defaultFont);
   }

   /**
    * Removes whatever unit has this id, of any type, and marks the packet handled.
    */
   public static void handleUnitDespawn(PacketBuffer packet) {
      int unitId = packet.readInt();
      packet.handled = true;
      GameState.removeObject(GameState.getById(unitId), false, false);
   }

   /**
    * E.g. axis 0, direction 1, parity 1 reads index 4 + 2 + 0 = 6, which holds -1.
    */
   public static int dirDeltaX(byte axis, int direction, int parity) {
      return dirDeltaX[(direction << 2) + ((parity & 1) << 1) + axis];
   }

   /**
    * Same outline padding as lineHeight, applied to a width.
    */
   public static int measureText(String text, FontMetrics font) {
      int width = font.stringWidth(text);
      switch(GameCanvas.outlineMode) {
      case 0:
      case 1:
         width += 2;
         break;
      case 2:
         ++width;
      }

      return width;
   }

   /**
    * A count byte, then for each unit a header byte whose top bit means leaving and whose low
    * seven bits give the type, then template and unit ids. Arriving sprites of types 3, 5 and 6
    * carry one more unsigned short, so the reads must follow this order to stay aligned.
    */
   public static void handleUnitList(PacketBuffer packet) {
      int count = packet.readUByte();

      for(int i = 0; i < count; ++i) {
         int header = packet.readUByte();
         boolean leaving = (header & 128) == 128;
         int type = header & 127;
         int templateId = packet.readInt();
         int unitId = packet.readInt();
         if (type != 1) {
            if (type == 3 || type == 5 || type == 6) {
               if (leaving) {
                  handleSceneEntry(type, templateId, unitId, leaving, -1);
               } else {
                  handleSceneEntry(type, templateId, unitId, leaving, packet.readUShort());
               }
            }
         } else {
            handleSceneEntry(type, templateId, unitId, leaving, -1);
         }
      }

      packet.handled = true;
   }

   /**
    * E.g. direction 2, axis 0 reads dirScaleX[4] = 1 and returns distance, while dirStepY with the
    * same inputs reads dirScaleY[4] = -1.
    */
   public static int dirStepX(byte axis, int direction, int distance) {
      return dirScaleX[(direction << 1) + axis] * distance;
   }

   /**
    * Returns the first record whose first byte equals prefix, without that byte, or null when none
    * matches or anything throws; this is the reader for appendRecord.
    */
   public static byte[] loadRecordWithPrefix(String name, byte prefix) {
      RecordFile file = null;

      try {
         file = RecordFile.open(name, false);
         RecordCursor cursor = file.enumerate(null, null, false);
         byte[] record;
         do {
            if (!cursor.hasNext()) {
               record = null;
               break;
            }

            record = cursor.nextRecord();
         } while(record.length <= 0 || record[0] != prefix);

         cursor.destroy();
         if (record != null) {
            byte[] body = new byte[record.length - 1];
            System.arraycopy(record, 1, body, 0, record.length - 1);
            record = body;
         }

         return record;
      } catch (Exception e) {
         return null;
      } finally {
         if (file != null) {
            try {
               file.close();
            } catch (Exception ignored) {
            }
         }

      }
   }

   public static void handleUnitUpdate(PacketBuffer packet) {
      // Rewinds first so the flag byte is read from the start of the payload. Flag bits 7 to 3
      // announce the position, move, stats, move-flags and extra sections in that order, and the
      // low three bits give the unit type.
      packet.rewind();
      int flags = packet.readUByte();
      boolean hasPosition = (flags >> 7 & 1) == 1;
      boolean hasMove = (flags >> 6 & 1) == 1;
      boolean hasStats = (flags >> 5 & 1) == 1;
      boolean hasMoveFlags = (flags >> 4 & 1) == 1;
      boolean hasExtra = (flags >> 3 & 1) == 1;
      int unitId = packet.readInt();
      int type = flags & 7;
      Unit unit;
      if (type != 1) {
         if (type != 3 && type != 5 && type != 6) {
            unit = null;
         } else {
            unit = GameState.getSpriteById(unitId);
         }
      } else {
         // An unknown type 1 id creates a NetPlayer at once, with the unit id also used as
         // template id, and asks for its details.
         NetPlayer player = GameState.getPlayerById(unitId);
         unit = player;
         if (unit != null) {
            player.lastSeen = now();
         } else {
            unit = NetPlayer.create(unitId, unitId);
            GameState.addObject(unit);
            requestUnitInfo(unitId);
            ChannelPoller.sendRequest(unitId);
         }
      }

      int targetX;
      int targetY;
      if (hasPosition) {
         int mapId = packet.readUShort();
         int zoneId;
         // the top bit announces an explicit zone id
         if (mapId >> 15 == 1) {
            zoneId = packet.readInt();
            mapId &= 32767;
         } else {
            zoneId = -1;
         }

         // mapChanged compares the stored home x, which holds the map id here, with the new map
         // id. Players store their zone in home y; other units copy the local player's home y.
         boolean mapChanged;
         if (unit != null) {
            mapChanged = unit.state.getHomeX() != mapId;
            unit.state.setHomeX(mapId);
            if (type == 1) {
               unit.state.setHomeY(zoneId);
            } else {
               unit.state.setHomeY(GameState.player.state.getHomeY());
            }
         } else {
            mapChanged = false;
         }

         int rawX = packet.readUShort();
         int rawY = packet.readUShort();
         targetX = rawX << 1;
         targetY = rawY << 1;
         // The unit jumps straight to the reported position when it is not placed yet (x below
         // -500, see the -1000 set in handleSceneEntry) or has changed map; otherwise movement is
         // left to fireAt below.
         if (unit != null && (unit.state.getPosX() < -500 || mapChanged)) {
            unit.state.setPosition(targetX, targetY);
         }
      } else {
         targetX = 0;
         targetY = 0;
      }

      int moveSpeed;
      int moveTarget;
      int moveRange;
      int moveExtra;
      // Move section: a speed byte, a target int and a range byte doubled, plus one more int for
      // sprite types; moveExtra stays -1 for players.
      if (hasMove) {
         moveSpeed = packet.readUByte();
         moveTarget = packet.readInt();
         moveRange = packet.readUByte() << 1;
         if (type == 3 || type == 5 || type == 6) {
            moveExtra = packet.readInt();
         } else {
            moveExtra = -1;
         }
      } else {
         moveSpeed = 0;
         moveTarget = 0;
         moveRange = 0;
         moveExtra = -1;
      }

      // Stats set range and priority to 200 and read speed and damage. For players, while the
      // local player has a team, the script function RefreshTeamPanel is called while holding the
      // VM's lock.
      if (unit != null && hasStats) {
         unit.range = 200;
         unit.speed = packet.readUByte();
         unit.priority = 200;
         unit.damage = packet.readUByte();
         if (type == 1 && GameState.player.hasTeam()) {
            ScriptVm vm = Context2.find("game_panel").getVm();
            synchronized(vm) {
               vm.callByName("RefreshTeamPanel", new int[]{vm.addObject(packet), vm.addObject(unit), unitId, unit.range, unit.speed, unit.priority, unit.damage});
            }
         }

         // If this unit is the local player's target, command 14020 goes to GameState.
         if (unit == GameState.player.target) {
            GameState.instance.sendCommand(14020, null);
         }
      }

      short moveFlags;
      if (unit != null && hasMoveFlags) {
         moveFlags = packet.readShort();
         // The script is told only when a bit other than the lowest changed; bit 0 is passed on to
         // fireAt below.
         if ((unit.mana & 65534) != (65534 & moveFlags)) {
            ScriptVm vm = Context2.findById(Context2.MAIN_ID).getVm();
            synchronized(vm) {
               vm.callByName("UnitMoveForthChanged", new int[]{vm.addObject(packet), vm.addObject(unit), type, unitId, moveFlags, unit.mana});
            }
         }

         unit.mana = moveFlags;
      } else {
         moveFlags = 0;
      }

      if (unit != null && hasExtra) {
         int extra = packet.readUByte();
         ScriptVm vm = Context2.find("game_world").getVm();
         synchronized(vm) {
            vm.callByName("UnitMoveFifthChanged", new int[]{vm.addObject(packet), vm.addObject(unit), type, unitId, extra});
         }
      }

      // Movement runs only for an unlocked unit with no queued commands, when the position, move
      // and move-flag sections all arrived and the unit shares the local player's map and zone.
      // The speed is doubled like the coordinates.
      if (unit != null && !unit.locked && unit.commandQueue.size() == 0 && hasPosition && hasMove && hasMoveFlags
            && unit.state.getHomeX() == GameState.player.state.getHomeX()
            && unit.state.getHomeY() == GameState.player.state.getHomeY()) {
         if (unit.state.getPosX() == targetX && unit.state.getPosY() == targetY) {
            unit.state.setPosition(targetX, targetY);
         } else {
            unit.fireAt(targetX, targetY, unit.minX, unit.minY, (moveFlags & 1) == 1, moveSpeed << 1, moveTarget, moveRange, moveExtra);
         }
      }

      // A player whose info is neither loaded nor requested gets one request; the flag stops later
      // updates from repeating it.
      if (type == 1 && unit != null && !unit.infoLoaded && !unit.infoRequested) {
         sendUnitRequest(unitId);
         unit.infoRequested = true;
      }

      packet.handled = true;
   }

   public static int dirStepY(byte axis, int direction, int distance) {
      return dirScaleY[(direction << 1) + axis] * distance;
   }

   /**
    * Returns 0 when the name is absent.
    */
   public static int getGlobalInt(String name) {
      return globalVars.containsKey(name) ? ((Integer)globalVars.get(name)).intValue() : 0;
   }

   public static void handleUnitEvent(PacketBuffer packet) {
      int header = packet.readUByte();
      boolean leaving = (header & 128) == 128;
      int type = header & 127;
      int templateId = packet.readInt();
      int unitId = packet.readInt();
      if (type != 1) {
         if (type == 3 || type == 5 || type == 6) {
            if (leaving) {
               handleSceneEntry(type, templateId, unitId, leaving, -1);
            } else {
               handleSceneEntry(type, templateId, unitId, leaving, packet.readUShort());
            }
         }
      } else {
         handleSceneEntry(type, templateId, unitId, leaving, -1);
      }

      packet.handled = true;
   }

   public static void clearAll() {
      imageCache.clear();
      clearImageCache();
   }

   public static Object getGlobalObject(String name) {
      return globalVars.get(name);
   }

   /**
    * Builds a new table holding the entries whose high half differs from type, instead of removing
    * entries while enumerating the keys.
    */
   public static void removePendingFor(int type) {
      Hashtable kept = new Hashtable();
      Enumeration keys = pendingPackets.keys();

      while(keys.hasMoreElements()) {
         Long key = (Long)keys.nextElement();
         if (keyHigh(key) != type) {
            kept.put(key, pendingPackets.get(key));
         }
      }

      pendingPackets = kept;
   }

   public static void clearGlobals() {
      globalVars.clear();
   }

   /**
    * Returns an empty string when the name is absent.
    */
   public static String getGlobalString(String name) {
      return globalVars.containsKey(name) ? (String)globalVars.get(name) : "";
   }

   /**
    * Opcode 348 carrying the unit id.
    */
   public static void sendUnitRequest(int unitId) {
      PacketBuffer packet = new PacketBuffer(348);

      try {
         packet.writeInt(unitId);
         Downloader.send(packet);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   // Returns the word after startIndex, skipping over <...> and {...} tags.
   static String extractPlainText(String text, int startIndex) {
      // Starts one past startIndex and stops at a space, a newline or the end; an unclosed tag
      // also ends the word. E.g. in "ab <c1>cd</c> e" from index 2 the result is "cd".
      StringBuffer buf = new StringBuffer();
      int i = startIndex;

      while(true) {
         ++i;
         if (i >= text.length()) {
            break;
         }

         char c = text.charAt(i);
         if (c != ' ' && c != '\n') {
            if (c == '<' || c == '{') {
               i = text.indexOf(c == '<' ? '>' : '}', i);
               if (i < 0) {
                  break;
               }
               continue;
            }

            buf.append(c);
         } else {
            break;
         }
      }

      return buf.toString();
   }

   /**
    * Tries a fixed list of platform and vendor system properties in order and keeps the first one
    * that is not blank; the result is trimmed, or empty when none is set.
    */
   public static String getImei() {
      String imei = System.getProperty("phone.imei");
      if (imei == null || "".equals(imei.trim())) {
         imei = System.getProperty("com.nokia.IMEI");
      }

      if (imei == null || "".equals(imei.trim())) {
         imei = System.getProperty("com.nokia.mid.imei");
      }

      if (imei == null || "".equals(imei.trim())) {
         imei = System.getProperty("com.sonyericsson.imei");
      }

      if (imei == null || "".equals(imei.trim())) {
         imei = System.getProperty("com.siemens.imei");
      }

      if (imei == null || "".equals(imei.trim())) {
         imei = System.getProperty("com.motorola.IMEI");
      }

      if (imei == null || "".equals(imei.trim())) {
         imei = System.getProperty("phone.IMEI");
      }

      if (imei == null || "".equals(imei.trim())) {
         imei = System.getProperty("com.samsung.imei");
      }

      if (imei == null || "".equals(imei.trim())) {
         imei = System.getProperty("IMEI");
      }

      if (imei == null) {
         imei = "";
      }

      return imei.trim();
   }

   // Stores data under a one-byte prefix, replacing the first record that has the same prefix.
   public static boolean appendRecord(String name, byte[] data, byte prefix) {
      RecordFile file = null;

      try {
         file = RecordFile.open(name, true);
         RecordCursor cursor = file.enumerate(null, null, false);
         int recordId;
         // The loop ends with the id of the first record whose first byte is prefix, or -1 when
         // the cursor runs out.
         while(true) {
            if (cursor.hasNext()) {
               recordId = cursor.nextRecordId();
               byte[] existing = file.readRecordBytes(recordId);
               if (existing.length <= 0 || existing[0] != prefix) {
                  continue;
               }
            } else {
               recordId = -1;
            }
            break;
         }

         cursor.destroy();
         // The stored form is the prefix byte followed by data, which loadRecordWithPrefix strips
         // again.
         int size = data.length + 1;
         byte[] record = new byte[size];
         System.arraycopy(data, 0, record, 1, data.length);
         record[0] = prefix;
         if (recordId == -1) {
            file.write(record, 0, size);
         } else {
            file.writeRecord(recordId, record, 0, size);
         }
      } catch (Exception e) {
         // Any exception yields false; finally still closes the file.
         return false;
      } finally {
         if (file != null) {
            try {
               file.close();
            } catch (Exception ignored) {
            }
         }

      }

      return true;
   }

   /**
    * Maps negative, zero and positive to 0, 1 and 2, usable as an array index.
    */
   private static int sign(int value) {
      return (value > 0 ? 1 : (value == 0 ? 0 : -1)) + 1;
   }

   /**
    * Big-endian; e.g. bytes 00 00 01 02 give 258.
    */
   public static int readInt(byte[] data, int offset) {
      int high = (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8;
      return data[offset + 3] & 255 | high;
   }

   public static boolean writeRecordAt(String name, int recordId, byte[] data) {
      RecordFile file = null;

      try {
         file = RecordFile.open(name, true);
         file.writeRecord(recordId, data, 0, data.length);
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      } finally {
         if (file != null) {
            try {
               file.close();
            } catch (Exception ignored) {
            }
         }

      }

      return true;
   }

   /**
    * cos d = sin(90 - d); e.g. 60 gives sinTable[30] = 5000.
    */
   public static int cosDegrees(int degrees) {
      return sinDegrees(90 - degrees);
   }

   /**
    * Drops one character at a time until the shortened text plus ".." fits maxWidth in the default
    * font. Text that fits from the start is returned unchanged, without dots.
    */
   public static String truncateText(String str, int maxWidth) {
      boolean truncated = false;

      for(int width = Downloader.defaultFont.stringWidth(str); width > maxWidth; width = Downloader.defaultFont.stringWidth(str + "..")) {
         truncated = true;
         str = str.substring(0, str.length() - 1);
      }

      return truncated ? str + ".." : str;
   }

   /**
    * Opcode 2381 carrying GameCanvas.getUIModel() followed by the file name.
    */
   public static void requestFile(String name) {
      PacketBuffer packet = new PacketBuffer(2381);

      try {
         packet.writeString(GameCanvas.getUIModel());
         packet.writeString(name);
         Downloader.send(packet);
         System.out.println("Get File : " + name);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Builds a binary decoding tree: inner nodes hold child indexes (high/low 16 bits),
   // leaves hold 0x80000000 | symbol.
   private static int[] buildHuffmanTable(byte[] lengths, int maxSymbol) {
      // Canonical codes: count the codes of each length, then the first code of each length is the
      // previous first code plus the previous count, shifted left one bit. E.g. lengths A 2, B 1,
      // C 3, D 3 give B 0, A 10, C 110 and D 111.
      int[] lengthCounts = new int[17];

      for(int i = 0; i < lengths.length; ++i) {
         ++lengthCounts[lengths[i]];
      }

      // Length 0 marks an unused symbol, so its count must not push the codes of real lengths.
      lengthCounts[0] = 0;
      int[] nextCode = new int[17];
      int code = 0;

      for(int bits = 1; bits <= 16; ++bits) {
         code = code + lengthCounts[bits - 1] << 1;
         nextCode[bits] = code;
      }

      // Node 0 is the root, and nextNode hands out fresh slots as paths are created.
      int[] tree = new int[(maxSymbol << 1) + 16];
      int nextNode = 1;

      for(int symbol = 0; symbol <= maxSymbol; ++symbol) {
         int bits = lengths[symbol];
         if (bits != 0) {
            int symbolCode = nextCode[bits]++;
            --bits;
            int node = 0;

            // Code bits are walked from the most significant down, creating missing children on
            // the way; the node reached after the last bit becomes the symbol's leaf.
            for(; bits >= 0; --bits) {
               int child;
               if ((1 << bits & symbolCode) == 0) {
                  int value = tree[node];
                  child = value >> 16;
                  if (child == 0) {
                     tree[node] = value | nextNode << 16;
                     child = nextNode;
                     ++nextNode;
                  }
               } else {
                  int value = tree[node];
                  child = '\uffff' & value;
                  if (child == 0) {
                     tree[node] = value | nextNode;
                     node = nextNode;
                     ++nextNode;
                     continue;
                  }
               }

               node = child;
            }

            // The leaf's sign bit is what makes huffmanDecode stop there.
            tree[node] = Integer.MIN_VALUE | symbol;
         }
      }

      return tree;
   }

   /**
    * The result lies in [min, max), and max <= min returns min; e.g. (3, 7) gives 3 to 6.
    */
   public static int randomRange(int min, int max) {
      return max <= min ? min : min + Math.abs(random.nextInt()) % (max - min);
   }

   /**
    * Opcode 107 for the main variant and 108 otherwise, carrying the player id, two ints and the
    * counter narrowed to one byte.
    */
   public static void sendCounterRequest(int counter, int first, int second, boolean isMain) {
      PacketBuffer packet;
      if (isMain) {
         packet = new PacketBuffer(107);
      } else {
         packet = new PacketBuffer(108);
      }

      try {
         packet.writeInt(Downloader.getPlayerId());
         packet.writeInt(first);
         packet.writeInt(second);
         packet.writeByte((byte)counter);
         Downloader.send(packet);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public static void log(String message) {
      System.out.println(message);
   }

   /**
    * Wraps to 0 at count; e.g. (4, 5) gives 0.
    */
   public static int nextIndex(int index, int count) {
      int next = index + 1;
      return next >= count ? 0 : next;
   }

   /**
    * Sends opcode 133, then, if the ui_gamemenu context exists, calls its LoadingFinish script
    * function while holding that VM's lock.
    */
   public static void notifyLoadingFinished() {
      PacketBuffer packet = new PacketBuffer(133);

      try {
         Downloader.send(packet);
         Context2 menu = Context2.find("ui_gamemenu");
         if (menu != null) {
            ScriptVm vm = menu.getVm();
            synchronized(vm) {
               vm.callByName("LoadingFinish", new int[0]);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads count code lengths with the code-length alphabet: 0 to 15 are lengths as is, 16 repeats
    * the previous length 3 to 6 times, 17 writes 3 to 10 zeros and 18 writes 11 to 138 zeros; e.g.
    * 18 with extra bits 5 writes 16 zeros. prev starts at 0 on each call.
    */
   private static byte[] decodeCodeLengths(byte[] data, int[] huffTable, int count) {
      byte[] codeLengths = new byte[count];
      int idx = 0;
      int prev = 0;

      while(idx < count) {
         int sym = huffmanDecode(data, huffTable);
         if (sym >= 16) {
            int repeat;
            if (sym == 16) {
               repeat = 3 + readBits(data, 2);
               sym = prev;
            } else if (sym == 17) {
               repeat = 3 + readBits(data, 3);
               sym = 0;
            } else {
               repeat = 11 + readBits(data, 7);
               sym = 0;
            }

            for(int n = 0; n < repeat; ++n) {
               codeLengths[idx++] = (byte)sym;
               prev = sym;
            }
         } else {
            codeLengths[idx++] = (byte)sym;
            prev = sym;
         }
      }

      return codeLengths;
   }

   // Sign glyph (10 plus, 11 minus) followed by the decimal digits.
   public static int[] intToDigits(int value) {
      // E.g. -305 gives {11, 3, 0, 5} and 7 gives {10, 7}; 10 and 11 are the indexes
      // drawGlyphString uses for '+' and '-'.
      Vector digits = new Vector();
      if (value < 0) {
         digits.addElement(new Integer(11));
         value = -value;
      } else {
         digits.addElement(new Integer(10));
      }

      String text = "" + value;

      for(int i = 0; i < text.length(); ++i) {
         digits.addElement(new Integer(text.charAt(i) - 48));
      }

      int size = digits.size();
      int[] result = new int[size];

      for(int i = 0; i < size; ++i) {
         result[i] = (Integer)digits.elementAt(i);
      }

      return result;
   }

   /**
    * Opcode 201 carrying a byte 8, the int -1, the text and an empty byte array.
    */
   public static void sendStringPacket(String text) {
      PacketBuffer packet = new PacketBuffer(201);

      try {
         packet.writeByte((byte)8);
         packet.writeInt(-1);
         packet.writeString(text);
         packet.writeBytes(new byte[0]);
         Downloader.send(packet);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * Removes the first record whose first byte is prefix, the same one appendRecord would
    * overwrite. Returns true also when nothing matched, and false only if something throws.
    */
   public static boolean deleteRecordsWithPrefix(String name, byte prefix) {
      RecordFile file = null;

      try {
         file = RecordFile.open(name, true);
         RecordCursor cursor = file.enumerate(null, null, false);
         int recordId;
         while(true) {
            if (cursor.hasNext()) {
               recordId = cursor.nextRecordId();
               byte[] existing = file.readRecordBytes(recordId);
               if (existing.length <= 0 || existing[0] != prefix) {
                  continue;
               }
            } else {
               recordId = -1;
            }
            break;
         }

         cursor.destroy();
         if (recordId != -1) {
            file.deleteRecord(recordId);
         }
      } catch (Exception e) {
         return false;
      } finally {
         if (file != null) {
            try {
               file.close();
            } catch (Exception ignored) {
            }
         }

      }

      return true;
   }

   /**
    * Wraps below 0 to count - 1 narrowed to a byte; e.g. (0, 5) gives 4.
    */
   public static int prevIndex(int index, int count) {
      int previous = index - 1;
      return previous < 0 ? (int)(byte)(count - 1) : previous;
   }

   public static void sendStartPacket() {
      Downloader.send(new PacketBuffer(113));
   }

   public static void removeGlobal(String name) {
      globalVars.remove(name);
   }

   /**
    * Big-endian, with the sign kept by the short cast; e.g. FF FE gives -2.
    */
   public static short readShort(byte[] data, int offset) {
      int high = (data[offset] & 255) << 8;
      return (short)(data[offset + 1] & 255 | high);
   }

   /**
    * Opcode 174: an int followed by three values, each narrowed to one byte.
    */
   public static void sendPacketFourBytes(int id, int first, int second, int third) {
      PacketBuffer packet = new PacketBuffer(174);

      try {
         packet.writeInt(id);
         packet.writeByte((byte)first);
         packet.writeByte((byte)second);
         packet.writeByte((byte)third);
         Downloader.send(packet);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Errors, including a missing file, are ignored.
    */
   public static void deleteFile(String name) {
      try {
         RecordFile.deleteFile(name);
      } catch (Exception ignored) {
      }

   }

   public static Integer boxInt(int value) {
      return new Integer(value);
   }

   /**
    * Opcode 105: the player id, then x and y halved to the network's half resolution (an odd value
    * loses its low bit), a direction byte and a short.
    */
   public static void sendPosition(int direction, int x, int y, int extra) {
      PacketBuffer packet = new PacketBuffer(105);

      try {
         packet.writeInt(Downloader.getPlayerId());
         packet.writeShort((short)(x >> 1));
         packet.writeShort((short)(y >> 1));
         packet.writeByte((byte)direction);
         packet.writeShort((short)extra);
         Downloader.send(packet);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public static boolean deleteRecord(String name, int recordId) {
      RecordFile file = null;

      try {
         file = RecordFile.open(name, true);
         file.deleteRecord(recordId);
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      } finally {
         if (file != null) {
            try {
               file.close();
            } catch (Exception ignored) {
            }
         }

      }

      return true;
   }

   /**
    * Packs a into the high 32 bits and b into the low 32 bits; for non-negative b, keyHigh returns
    * a and longToInt returns b. E.g. (1, 5) gives 4294967301.
    */
   public static Long makeLongKey(int a, int b) {
      return new Long(b | (long)a << 32);
   }

   /**
    * Opcode 162 carrying three ints.
    */
   public static void sendThreeIntPacket(int first, int second, int third) {
      PacketBuffer packet = new PacketBuffer(162);

      try {
         packet.writeInt(first);
         packet.writeInt(second);
         packet.writeInt(third);
         Downloader.send(packet);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Euclidean distance rounded down through isqrt; e.g. (0, 0) to (3, 4) gives 5.
    */
   public static int distance(int x1, int y1, int x2, int y2) {
      int dx = x2 - x1;
      int dy = y2 - y1;
      return (int)isqrt(dx * dx + dy * dy);
   }

   /**
    * Low 32 bits of a makeLongKey value.
    */
   public static int longToInt(Long key) {
      return (int)key.longValue();
   }

   /**
    * Opcode 116 carrying the player id and the given id.
    */
   public static void sendIdPacket(int id) {
      PacketBuffer packet = new PacketBuffer(116);

      try {
         packet.writeInt(Downloader.getPlayerId());
         packet.writeInt(id);
         Downloader.send(packet);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * A negative outlineColor draws plain text. Otherwise copies in outlineColor are drawn at
    * offsets set by GameCanvas.outlineMode: mode 0 all eight neighbours, mode 1 the four edge
    * neighbours, mode 2 one copy down-right. The text is drawn last at (x, y), on top; other modes
    * draw only the text.
    */
   public static void drawOutlinedString(CanvasPainter g, String text, int x, int y, int color, int outlineColor, int anchor) {
      if (text != null && text.length() != 0) {
         if (outlineColor < 0) {
            g.setColor(color);
            drawTextOffset(g, text, x, y, anchor);
            return;
         }

         switch(GameCanvas.outlineMode) {
         case 0:
            g.setColor(outlineColor);
            int right = x + 1;
            int up = y - 1;
            drawTextOffset(g, text, right, up, anchor);
            int left = x - 1;
            int down = y + 1;
            drawTextOffset(g, text, left, down, anchor);
            drawTextOffset(g, text, left, up, anchor);
            drawTextOffset(g, text, right, down, anchor);
            drawTextOffset(g, text, x, up, anchor);
            drawTextOffset(g, text, x, down, anchor);
            drawTextOffset(g, text, left, y, anchor);
            drawTextOffset(g, text, right, y, anchor);
            break;
         case 1:
            g.setColor(outlineColor);
            drawTextOffset(g, text, x, y - 1, anchor);
            drawTextOffset(g, text, x, y + 1, anchor);
            drawTextOffset(g, text, x - 1, y, anchor);
            drawTextOffset(g, text, x + 1, y, anchor);
            break;
         case 2:
            g.setColor(outlineColor);
            drawTextOffset(g, text, x + 1, y + 1, anchor);
         }

         g.setColor(color);
         drawTextOffset(g, text, x, y, anchor);
      }

   }

   /**
    * Like drawOutlinedString, but the outline copies surround (x + 1, y + 1) and the text is drawn
    * there, so the glyphs end up one pixel right and down. Mode 2 instead keeps the text at (x, y)
    * over a down-right copy, and other modes draw just the text at (x + 1, y + 1).
    */
   public static void drawShadowBorder(CanvasPainter g, String text, int x, int y, int color, int outlineColor, int anchor) {
      if (outlineColor < 0) {
         g.setColor(color);
         drawTextOffset(g, text, x, y, anchor);
         return;
      }

      switch(GameCanvas.outlineMode) {
      case 0:
         g.setColor(outlineColor);
         int right = x + 2;
         drawTextOffset(g, text, right, y, anchor);
         int down = y + 2;
         drawTextOffset(g, text, x, down, anchor);
         drawTextOffset(g, text, x, y, anchor);
         drawTextOffset(g, text, right, down, anchor);
         int middleX = x + 1;
         drawTextOffset(g, text, middleX, y, anchor);
         drawTextOffset(g, text, middleX, down, anchor);
         int middleY = y + 1;
         drawTextOffset(g, text, x, middleY, anchor);
         drawTextOffset(g, text, right, middleY, anchor);
         break;
      case 1:
         g.setColor(outlineColor);
         int shiftedX = x + 1;
         drawTextOffset(g, text, shiftedX, y, anchor);
         drawTextOffset(g, text, shiftedX, y + 2, anchor);
         int shiftedY = y + 1;
         drawTextOffset(g, text, x, shiftedY, anchor);
         drawTextOffset(g, text, x + 2, shiftedY, anchor);
         break;
      case 2:
         g.setColor(outlineColor);
         drawTextOffset(g, text, x + 1, y + 1, anchor);
         g.setColor(color);
         drawTextOffset(g, text, x, y, anchor);
         return;
      }

      g.setColor(color);
      drawTextOffset(g, text, x + 1, y + 1, anchor);
   }

   /**
    * Widest line, measured with markup when rich is true and with plain stringWidth otherwise;
    * returns 0 for a null array.
    */
   public static int maxStringWidth(String[] lines, boolean rich) {
      int result = 0;
      if (lines != null) {
         int max = 0;

         for(int i = 0; i < lines.length; ++i) {
            int width;
            if (rich) {
               width = drawRichText(null, lines[i], 0, 0, 0, 0, true, 0);
            } else {
               width = Downloader.defaultFont.stringWidth(lines[i]);
            }

            if (max < width) {
               max = width;
            }
         }

         result = max;
      }

      return result;
   }

   /**
    * Names containing "MenuConfig" are logged together with a stack trace; every value is then
    * stored, replacing any previous one.
    */
   public static void setGlobalInt(String name, int value) {
      if (name != null && name.indexOf("MenuConfig") >= 0) {
         System.out.println("[GVARMENU] set " + name + " = " + value);
         (new Exception("[GVARMENU-TRACE]")).printStackTrace();
      }

      globalVars.put(name, new Integer(value));
   }

   public static void drawFrameDefault(CanvasPainter canvas, int x, int y, int width, int height) {
      drawFrameStyled(canvas, x, y, width, height, 0, 0);
   }

   public static long now() {
      return System.currentTimeMillis();
   }

   public static void setGlobalObject(String name, Object value) {
      if (name != null && name.indexOf("MenuConfig") >= 0) {
         System.out.println("[GVARMENU] set " + name + " = " + value);
         (new Exception("[GVARMENU-TRACE]")).printStackTrace();
      }

      globalVars.put(name, value);
   }

   /**
    * The mode picks five colors: 0 the shared borderColors, 1 a gray set tinted when tint is
    * nonzero, 2 a tinted copy of borderColors, 3 a copy blended with tint, 4 a dark set that is
    * always tinted. colors[0] fills the rectangle, and colors[1] to [4] stroke outlines inset by 0
    * to 3 pixels.
    */
   public static void drawFrameStyled(CanvasPainter canvas, int x, int y, int width, int height, int mode, int tint) {
      int[] colors = null;
      switch(mode) {
      case 0:
         colors = borderColors;
         break;
      case 1:
         colors = new int[]{13421772, 7566195, 10526880, 11119017, 12566463};
         if (tint != 0) {
            for(int i = 0; i < 5; ++i) {
               colors[i] = ColorUtil.tint(colors[i], tint);
            }
         }
         break;
      case 2:
         // Copying first keeps the shared borderColors array unchanged.
         colors = new int[borderColors.length];
         System.arraycopy(borderColors, 0, colors, 0, borderColors.length);

         for(int i = 0; i < colors.length; ++i) {
            colors[i] = ColorUtil.tint(colors[i], tint);
         }
         break;
      case 3:
         colors = new int[borderColors.length];
         System.arraycopy(borderColors, 0, colors, 0, borderColors.length);

         for(int i = 0; i < colors.length; ++i) {
            colors[i] = ColorUtil.blend(colors[i], tint);
         }
         break;
      case 4:
         colors = new int[]{9959840, 2408244, 6153066, 6742899, 9496729};

         for(int i = 0; i < 5; ++i) {
            colors[i] = ColorUtil.tint(colors[i], tint);
         }
      }

      canvas.setColor(colors[0]);
      canvas.fillRect(x, y, width, height);
      canvas.setColor(colors[1]);
      canvas.strokeRect(x, y, width, height);
      canvas.setColor(colors[2]);
      canvas.strokeRect(x + 1, y + 1, width - 2, height - 2);
      canvas.setColor(colors[3]);
      canvas.strokeRect(x + 2, y + 2, width - 4, height - 4);
      canvas.setColor(colors[4]);
      canvas.strokeRect(x + 3, y + 3, width - 6, height - 6);
   }

   /**
    * Inflates one gzip member held entirely in memory. The bit position lives in static fields, so
    * the method is synchronized to keep concurrent calls from mixing their reads.
    */
   public static synchronized byte[] gunzip(byte[] data) throws IOException {
      bitCount = 0;
      bitBuffer = 0;
      readPos = 0;
      // readBits takes bytes least significant first, so the magic bytes 0x1f 0x8b read as 16 bits
      // give 35615; method 8 is deflate.
      if (readBits(data, 16) != 35615 || readBits(data, 8) != 8) {
         throw new IOException("Invalid GZIP format");
      }

      int flags = readBits(data, 8);
      // Skips the four-byte modification time, the extra-flags byte and the OS byte.
      readPos += 6;
      // Optional header parts follow in flag order: an extra field with a 16-bit length, a
      // zero-terminated name, a zero-terminated comment and a two-byte header CRC.
      if ((flags & 4) != 0) {
         int extraLength = readBits(data, 16);
         readPos += extraLength;
      }

      if ((flags & 8) != 0) {
         while(data[readPos++] != 0) {
         }
      }

      if ((flags & 16) != 0) {
         while(data[readPos++] != 0) {
         }
      }

      if ((flags & 2) != 0) {
         readPos += 2;
      }

      int start = readPos;
      // the uncompressed size is stored in the last four bytes
      readPos = data.length - 4;
      // The output buffer is allocated once at that size, from two 16-bit reads with the low half
      // first; reading then resumes at the first block.
      byte[] out = new byte[readBits(data, 16) | readBits(data, 16) << 16];
      readPos = start;
      int outPos = 0;

      int lastBlock;
      do {
         // Each block starts with a final-block bit and a two-bit type: 0 is stored, 2 is dynamic,
         // and any other type uses the fixed code tables.
         lastBlock = readBits(data, 1);
         int blockType = readBits(data, 2);
         if (blockType != 0) {
            int[] literalTable;
            int[] distanceTable;
            if (blockType != 2) {
               // Fixed literal/length code: 8 bits for 0 to 143, 9 for 144 to 255, 7 for 256 to
               // 279 and 8 for 280 to 287; all 32 distance codes use 5 bits.
               byte[] lengths = new byte[288];

               for(int i = 0; i < 144; ++i) {
                  lengths[i] = 8;
               }

               for(int i = 144; i < 256; ++i) {
                  lengths[i] = 9;
               }

               for(int i = 256; i < 280; ++i) {
                  lengths[i] = 7;
               }

               for(int i = 280; i < 288; ++i) {
                  lengths[i] = 8;
               }

               literalTable = buildHuffmanTable(lengths, 287);
               byte[] distanceLengths = new byte[32];

               for(int i = 0; i < 32; ++i) {
                  distanceLengths[i] = 5;
               }

               distanceTable = buildHuffmanTable(distanceLengths, 31);
            } else {
               // Dynamic header: 5 bits give the literal/length code count minus 257, 5 bits the
               // distance code count minus 1, and 4 bits the code-length code count minus 4; those
               // 3-bit lengths arrive in CODE_LENGTH_ORDER.
               int literalCount = readBits(data, 5);
               int literalCodes = literalCount + 257;
               int distanceCount = readBits(data, 5);
               int distanceCodes = distanceCount + 1;
               int codeLengthCodes = readBits(data, 4) + 4;
               byte[] codeLengths = new byte[19];

               for(int i = 0; i < codeLengthCodes; ++i) {
                  codeLengths[CODE_LENGTH_ORDER[i]] = (byte)readBits(data, 3);
               }

               int[] codeLengthTable = buildHuffmanTable(codeLengths, 18);
               byte[] literalLengths = decodeCodeLengths(data, codeLengthTable, literalCodes);
               literalTable = buildHuffmanTable(literalLengths, literalCount + 256);
               distanceTable = buildHuffmanTable(decodeCodeLengths(data, codeLengthTable, distanceCodes), distanceCount);
            }

            while(true) {
               int symbol = huffmanDecode(data, literalTable);
               // Symbol 256 ends the block, symbols below 256 are literal bytes, and symbols above
               // 256 are a length code followed by a distance code, each with extra bits.
               if (symbol == 256) {
                  break;
               }

               if (symbol > 256) {
                  symbol -= 257;
                  int copyLength = LENGTH_BASE[symbol];
                  int lengthBits = LENGTH_EXTRA_BITS[symbol];
                  if (lengthBits > 0) {
                     copyLength += readBits(data, lengthBits);
                  }

                  int distanceCode = huffmanDecode(data, distanceTable);
                  int distance = DIST_BASE[distanceCode];
                  int distanceBits = DIST_EXTRA_BITS[distanceCode];
                  if (distanceBits > 0) {
                     distance += readBits(data, distanceBits);
                  }

                  // from stays at the start of the match. E.g. distance 1 and length 5 copy 1
                  // byte, then 2, then the last 2, each chunk repeating bytes written just before.
                  int from = outPos - distance;

                  // overlapping copies are done in doubling chunks
                  for(; distance < copyLength; copyLength -= distance, distance <<= 1) {
                     System.arraycopy(out, from, out, outPos, distance);
                     outPos += distance;
                  }

                  System.arraycopy(out, from, out, outPos, copyLength);
                  outPos += copyLength;
                  continue;
               }

               out[outPos] = (byte)symbol;
               ++outPos;
            }
         } else {
            // Stored block: the rest of the current byte is dropped, then a 16-bit length and its
            // complement (not checked) come before the raw bytes.
            bitCount = 0;
            int storedLength = readBits(data, 16);
            readBits(data, 16);
            System.arraycopy(data, readPos, out, outPos, storedLength);
            readPos += storedLength;
            outPos += storedLength;
         }
      } while(lastBlock == 0);

      return out;
   }

   /**
    * Big-endian, matching readInt.
    */
   public static void writeInt(byte[] data, int offset, int value) {
      data[offset] = (byte)(value >> 24 & 255);
      data[offset + 1] = (byte)(value >> 16 & 255);
      data[offset + 2] = (byte)(value >> 8 & 255);
      data[offset + 3] = (byte)(value & 255);
   }

   /**
    * One corner tile is drawn four times, each flush with its corner: plain at top-left, transform
    * 2 (mirror) at top-right, 1 (mirror plus 180) at bottom-left and 3 (180) at bottom-right.
    */
   public static void drawCorners(CanvasPainter g, int x, int y, int width, int height, TileSet tiles, int tile) {
      int tileWidth = tiles.getFrameHeight(tile);
      int tileHeight = tiles.getFrameWidth(tile);
      tiles.drawTransformed(g, tile, x, y, 0);
      int rightX = width + x - tileWidth;
      tiles.drawTransformed(g, tile, rightX, y, 2);
      int bottomY = y + height - tileHeight;
      tiles.drawTransformed(g, tile, x, bottomY, 1);
      tiles.drawTransformed(g, tile, rightX, bottomY, 3);
   }

   /**
    * Text between the first "<i>" and the first "</i>", or null when either is missing; e.g.
    * "a<i>42</i>" gives "42".
    */
   public static String extractInnerTag(String text) {
      int start = text.indexOf("<i>");
      int end = text.indexOf("</i>");
      if (start != -1 && end != -1) {
         start += 3;
         return text.substring(start, end);
      } else {
         return null;
      }
   }

   public static void writeShort(byte[] data, int offset, short value) {
      data[offset] = (byte)(value >> 8 & 255);
      data[offset + 1] = (byte)(value & 255);
   }

   /**
    * Digits pick tiles from the block at numberTileBase + set * numberTileStride. The row is
    * centred on x using the first glyph's width times the count and lifted by height * percent /
    * 100, and each glyph advances by its own width.
    */
   public static void drawNumberRow(CanvasPainter g, int x, int y, int[] digits, int set, int height, int percent, int style) {
      int baseTile = GameCanvas.numberTileBase + set * GameCanvas.numberTileStride;
      int drawX = x - digits.length * GameCanvas.digitTiles.getFrameHeight(baseTile) / 2;
      int drawY = y - height * percent / 100;

      for(int i = 0; i < digits.length; ++i) {
         int tile = digits[i] + baseTile;
         GameCanvas.digitTiles.draw(g, tile, drawX, drawY);
         drawX += GameCanvas.digitTiles.getFrameHeight(tile);
      }

   }

   /**
    * Returns false as soon as width plus nextWord's characters fits maxWidth. Returns true when
    * the text overflows even after the slack allowance, which makes breakLineAtPunctuation give up
    * on the move.
    */
   static boolean canFitWord(int width, int maxWidth, Vector entries, int from, String prefix, String pending, String nextWord, FontMetrics font) {
      for(int i = 0; i < nextWord.length(); ++i) {
         width += font.charWidth(nextWord.charAt(i));
      }

      if (width <= maxWidth) {
         return false;
      }

      // cheap lower bound first, assuming one pixel per character
      int chars = prefix.length() + pending.length() + nextWord.length();

      for(int i = from; i < entries.size(); ++i) {
         Object[] entry = (Object[])entries.elementAt(i);
         if (!isLineBreakEntry(entry) && entry[2] instanceof String) {
            chars += ((String)entry[2]).length();
         }
      }

      if (width - chars > maxWidth) {
         return true;
      }

      // The exact check comes last and subtracts CharWidthSlack.measure of the joined text.
      return width - measureWrappedWidth(entries, from, prefix, pending, nextWord, font) > maxWidth;
   }

   /**
    * Normalises any angle into 0 to 359, then folds it into the 0 to 90 table with its quadrant's
    * sign. E.g. -30 becomes 330 and returns -sinTable[30] = -5000, while 150 returns sinTable[30]
    * = 5000.
    */
   public static int sinDegrees(int degrees) {
      int angle = (degrees < 0 ? degrees + (-degrees / 360 + 1) * 360 : degrees) % 360;
      if (angle >= 0 && angle <= 90) {
         return sinTable[angle];
      } else if (angle > 90 && angle <= 180) {
         return sinTable[180 - angle];
      } else if (angle > 180 && angle <= 270) {
         return -sinTable[angle - 180];
      } else if (angle > 270 && angle < 360) {
         return -sinTable[360 - angle];
      } else {
         return 0;
      }
   }

   /**
    * Increments and returns under the counters lock, so concurrent callers get distinct values.
    */
   public int nextId() {
      synchronized(this.counters) {
         int next = ((Integer)this.counters.get(this.counterKey)).intValue() + 1;
         this.counters.put(this.counterKey, new Integer(next));
         return next;
      }
   }

   /**
    * If pendingPackets holds a packet for the unit's (type, count) pair, it is rewound, given this
    * unit id and dispatched locally instead of asking the server. Otherwise opcode 196 with the
    * unit id is sent, and a write failure is printed but the packet is still sent.
    */
   public static void requestUnitInfo(int unitId) {
      Unit unit = GameState.getById(unitId);
      if (unit != null) {
         PacketBuffer cached = (PacketBuffer)pendingPackets.get(makeLongKey(unit.getType(), unit.getCount()));
         if (cached != null) {
            cached.rewind();
            cached.setUnitId(unitId);
            GameState.dispatch(cached);
            return;
         }
      }

      PacketBuffer packet = new PacketBuffer(196);

      try {
         packet.writeInt(unitId);
      } catch (IOException e) {
         e.printStackTrace();
      }

      Downloader.send(packet);
   }

   /**
    * High 32 bits of a makeLongKey value.
    */
   public static int keyHigh(Long key) {
      return (int)(key.longValue() >> 32);
   }
}
