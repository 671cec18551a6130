/*
 * Parses donation links, validates their amount, prize and username parameters, and turns a valid
 * request into a bank-transfer QR code. parseDonationUrl checks the scheme, host and normalized
 * path, then reads the query through getQueryParam and urlDecode and fills a DonationRequest.
 * buildVietQrPayload packs the bank, amount and transfer content into nested id-length-value
 * fields and ends them with a CRC-16. encodeQrMatrix turns that text into a module grid, using the
 * shared GF(256) tables built in the static block for Reed-Solomon error correction. The static
 * block must run before any encoding.
 */
package com.tordetix.app;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class VietQrHelper {
  /**
   * parseDonationUrl accepts only amounts in [MIN_AMOUNT, MAX_AMOUNT] that are exact multiples of
   * AMOUNT_STEP; 150000 passes, while 120000 fails because 120000 % 50000 = 20000.
   */
  static final long MIN_AMOUNT = 50_000L;
  static final long MAX_AMOUNT = 10_000_000L;
  static final long AMOUNT_STEP = 50_000L;
  public static final String DONATION_PATH = "/nhan-nguyen-bao";
  /**
   * Every preset lies inside the accepted range and is a multiple of AMOUNT_STEP, so each one
   * passes the amount check.
   */
  public static final long[] AMOUNT_OPTIONS = {50_000L, 100_000L, 200_000L, 500_000L, 1_000_000L, 3_000_000L, 5_000_000L, 10_000_000L};

  static final Pattern USERNAME_PATTERN = Pattern.compile("^[A-Za-z0-9_]{1,16}$");
  /**
   * At most nine digits, so Long.parseLong on a match can never overflow.
   */
  static final Pattern NUMBER_PATTERN = Pattern.compile("^[0-9]{1,9}$");
  /**
   * A positive integer with no leading zero and at most ten digits; the empty string does not
   * match.
   */
  static final Pattern POSITIVE_NUMBER_PATTERN = Pattern.compile("^[1-9][0-9]{0,9}$");
  static final Pattern ACCOUNT_PATTERN = Pattern.compile("^[0-9]{6,19}$");
  /**
   * Used with find(), so it matches the bare domain or any subdomain ending in it. Because of the
   * end anchor, a host that only contains the domain earlier in the string does not match.
   */
  static final Pattern DOMAIN_PATTERN = Pattern.compile("(^|\\.)donate-portal\\.example$");

  /**
   * Insertion-ordered key-to-text table filled once in the static block; a lookup of an unknown
   * key yields null.
   */
  private static final Map MESSAGES = new LinkedHashMap();
  /**
   * Indexed by QR version 1 to 10, with index 0 unused. Data capacity is total minus per-block EC
   * times block count; for version 1 that is 26 - 10*1 = 16 bytes.
   */
  static final int[] EC_CODEWORDS_TOTAL = {0, 26, 44, 70, 100, 134, 172, 196, 242, 292, 346};
  static final int[] EC_CODEWORDS_PER_BLOCK = {0, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26};
  static final int[] EC_BLOCK_COUNT = {0, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5};
  /**
   * Centre coordinates of the alignment patterns for each version; versions 1 and 0 have none.
   */
  static final int[][] ALIGNMENT_POSITIONS = {
      {}, {}, {6, 18}, {6, 22}, {6, 26}, {6, 30}, {6, 34}, {6, 22, 38}, {6, 24, 42}, {6, 26, 46}, {6, 28, 50}
  };
  /**
   * GF_EXP is twice the field period long, so gfMultiply can index it with a sum of two logs (at
   * most 508) without reducing modulo 255.
   */
  static final int[] GF_EXP = new int[512];
  static final int[] GF_LOG = new int[256];

  static {
    MESSAGES.put("tieu_de", "Ủng hộ");
    MESSAGES.put("lien_ket", "Liên kết ủng hộ không hợp lệ.");
    MESSAGES.put("dang_nhap_lai", "Hãy thoát ra màn đăng nhập rồi vào lại để mở màn ủng hộ (chưa biết tên tài khoản để ghi nội dung chuyển khoản).");
    MESSAGES.put("chua_stk", "Chưa có tài khoản nhận ủng hộ, hãy báo GM.");
    MESSAGES.put("dang_tai", "Đang tải thông tin chuyển khoản…");
    MESSAGES.put("huong_dan", "Mở ứng dụng ngân hàng quét mã QR, không sửa nội dung chuyển khoản.");
    MESSAGES.put("huong_dan_vib", "Mở ứng dụng ngân hàng quét mã QR, không sửa nội dung chuyển khoản.");
    MESSAGES.put("anh_chu", "Mở ứng dụng ngân hàng quét mã QR, không sửa nội dung chuyển khoản.");

    // GF(256) exp/log tables with the QR primitive polynomial 0x11d.
    int value = 1;
    // Starting from 1, each step doubles the value and reduces by 0x11d on overflow past 8 bits.
    // This walks all 255 non-zero field elements exactly once and fills log as the inverse of exp.
    for (int exponent = 0; exponent < 255; exponent++) {
      GF_EXP[exponent] = value;
      GF_LOG[value] = exponent;
      value <<= 1;
      if ((value & 0x100) != 0) {
        value ^= 0x11d;
      }
    }
    // Repeats the 255-entry cycle so that GF_EXP[e] == GF_EXP[e - 255] for every e up to 511.
    for (int exponent = 255; exponent < 512; exponent++) {
      GF_EXP[exponent] = GF_EXP[exponent - 255];
    }
  }

  private VietQrHelper() {}

  public static String getMessage(String key) {
    return (String) MESSAGES.get(key);
  }

  /**
   * Precondition: pathname starts with '/', because the first character is dropped. Segments are
   * compared lower-cased with "%2e" read as '.', but other segments are kept with their original
   * text. For example, "/a/%2E%2E/nhan-nguyen-bao" becomes "/nhan-nguyen-bao".
   */
  static String normalizePath(String pathname) {
    String[] parts = pathname.substring(1).split("/", -1);
    ArrayList normalized = new ArrayList();
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i].toLowerCase(Locale.ROOT).replace("%2e", ".");
      boolean last = i == parts.length - 1;
      if (part.equals("..")) {
        if (!normalized.isEmpty()) {
          normalized.remove(normalized.size() - 1);
        }
        // A trailing ".." or "." leaves an empty last segment, so the result ends in '/'. "/x/."
        // gives "/x/", which no longer equals the bare path.
        if (last) {
          normalized.add("");
        }
      } else if (part.equals(".")) {
        if (last) {
          normalized.add("");
        }
      } else {
        normalized.add(parts[i]);
      }
    }

    StringBuilder out = new StringBuilder();
    for (Object item : normalized) {
      out.append('/').append(item);
    }
    // An input that normalizes to no segments, such as "/..", yields "/".
    return out.length() == 0 ? "/" : out.toString();
  }

  /**
   * Case-insensitive substring check for an account parameter, written plainly or with '='
   * percent-encoded, or for the donation path text. A null input gives false.
   */
  public static boolean hasTransferMarker(String linkText) {
    if (linkText == null) {
      return false;
    }
    String lower = linkText.toLowerCase(Locale.ROOT);
    return lower.indexOf("stk=") >= 0
        || lower.indexOf("stk%3d") >= 0
        || lower.indexOf("nhan-nguyen-bao") >= 0;
  }

  // CRC-16 with polynomial 0x1021 and initial value 0xFFFF, as four upper-case hex digits.
  public static String crc16(String input) {
    int crc = 0xffff;
    for (int i = 0; i < input.length(); i++) {
      // Only the low 8 bits of each char enter the checksum, so the input is treated as Latin-1 or
      // ASCII bytes.
      crc ^= (input.charAt(i) & 0xff) << 8;
      for (int bit = 0; bit < 8; bit++) {
        crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xffff : (crc << 1) & 0xffff;
      }
    }

    // Left-pads to four digits; a CRC of 0x0A1B gives "0A1B".
    String hex = Integer.toHexString(crc).toUpperCase(Locale.ROOT);
    while (hex.length() < 4) {
      hex = "0" + hex;
    }
    return hex;
  }

  /**
   * Appends the low `length` bits of value, most significant first, as Integer 0 or 1; a length of
   * 0 appends nothing.
   */
  private static void appendBits(List bits, int value, int length) {
    for (int bit = length - 1; bit >= 0; bit--) {
      bits.add(((value >>> bit) & 1));
    }
  }

  /**
   * Precondition: request.bankAccount is non-null, which parseDonationUrl does not guarantee.
   */
  public static String[][] buildDetailRows(DonationRequest request) {
    return new String[][] {
        {"Ngân hàng", request.bankAccount.bankName},
        {"Số tài khoản", request.bankAccount.accountNumber},
        {"Số tiền", formatAmount(request.amount)},
        {"Nội dung", request.transferContent},
    };
  }

  static int gfMultiply(int a, int b) {
    // Multiplies by adding discrete logs; zero has no log, so it is handled first.
    return a == 0 || b == 0 ? 0 : GF_EXP[GF_LOG[a] + GF_LOG[b]];
  }

  /**
   * '+' becomes a space and each valid %XX escape becomes one raw byte. Other characters are added
   * as their UTF-8 bytes, with a surrogate pair encoded together. Decoding all collected bytes as
   * UTF-8 at the end lets escapes that span several bytes join up, so "%C3%A1" yields "á".
   */
  static String urlDecode(String value) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      if (ch == '+') {
        bytes.write(' ');
        continue;
      }
      // An escape is decoded only when both following characters exist and are hex digits;
      // otherwise the '%' is copied literally.
      if (ch == '%' && i + 2 < value.length() && hexDigitValue(value.charAt(i + 1)) >= 0 && hexDigitValue(value.charAt(i + 2)) >= 0) {
        int high = hexDigitValue(value.charAt(++i));
        int low = hexDigitValue(value.charAt(++i));
        bytes.write(high * 16 + low);
      } else {
        byte[] encoded = String.valueOf(ch).getBytes(StandardCharsets.UTF_8);
        if (Character.isHighSurrogate(ch) && i + 1 < value.length()) {
          encoded = value.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
          i++;
        }
        bytes.write(encoded, 0, encoded.length);
      }
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }

  private static int hexDigitValue(char ch) {
    if (ch >= '0' && ch <= '9') {
      return ch - '0';
    }
    if (ch >= 'a' && ch <= 'f') {
      return ch - 'a' + 10;
    }
    if (ch >= 'A' && ch <= 'F') {
      return ch - 'A' + 10;
    }
    return -1;
  }

  public static String getInstructions(DonationRequest request) {
    // Chooses the text by bank id, with a null bankAccount falling back to the general text, then
    // substitutes the username for "{tk}".
    String key = request.bankAccount != null && "vib".equals(request.bankAccount.bankId) ? "huong_dan_vib" : "huong_dan";
    return ((String) MESSAGES.get(key)).replace("{tk}", request.username);
  }

  private static boolean isWhitespaceChar(char ch) {
    // ASCII whitespace plus no-break space, byte-order mark, the line and paragraph separators,
    // and every Unicode space separator.
    return ch == '\t'
        || ch == '\n'
        || ch == 0x000B
        || ch == '\f'
        || ch == '\r'
        || ch == ' '
        || ch == 0x00A0
        || ch == 0xFEFF
        || ch == 0x2028
        || ch == 0x2029
        || Character.getType(ch) == Character.SPACE_SEPARATOR;
  }

  /**
   * Returns the decoded value of the first pair whose decoded key equals name. A key with no '='
   * yields "", and a missing key or a null or empty query yields null. Empty pairs from "&&" are
   * skipped.
   */
  static String getQueryParam(String query, String name) {
    if (query == null || query.isEmpty()) {
      return null;
    }
    String[] pairs = query.split("&", -1);
    for (String pair : pairs) {
      if (pair.isEmpty()) {
        continue;
      }
      int equals = pair.indexOf('=');
      String decodedKey = urlDecode(equals < 0 ? pair : pair.substring(0, equals));
      if (!decodedKey.equals(name)) {
        continue;
      }
      String rawValue = equals < 0 ? "" : pair.substring(equals + 1);
      return urlDecode(rawValue);
    }
    return null;
  }

  // Byte-mode QR encoder (versions 1-10); a mask outside 0..7 picks the lowest-penalty mask.
  public static boolean[][] encodeQrMatrix(String text, int maskPattern) {
    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    // Picks the smallest version from 1 to 10 whose capacity fits the UTF-8 byte length plus the
    // header.
    int version = selectQrVersion(data.length);
    if (version == 0) {
      throw new IllegalArgumentException("QR quá dài: " + data.length + " byte");
    }

    int dataCapacity = EC_CODEWORDS_TOTAL[version] - EC_CODEWORDS_PER_BLOCK[version] * EC_BLOCK_COUNT[version];
    ArrayList dataBits = new ArrayList();
    appendBits(dataBits, 0b0100, 4);
    // The header is the byte-mode indicator, then the byte count in 8 bits, or 16 bits from
    // version 10.
    appendBits(dataBits, data.length, version < 10 ? 8 : 16);
    for (byte ch : data) {
      appendBits(dataBits, ch & 0xff, 8);
    }

    int capacityBits = dataCapacity * 8;
    // Adds up to four zero terminator bits, fewer if capacity is nearly full, then zero bits to
    // reach a byte boundary.
    appendBits(dataBits, 0, Math.min(4, capacityBits - dataBits.size()));
    appendBits(dataBits, 0, (8 - (dataBits.size() % 8)) % 8);
    int padByte = 0xec;
    while (dataBits.size() < capacityBits) {
      appendBits(dataBits, padByte, 8);
      // XOR with 0xec ^ 0x11 toggles the filler between 0xec and 0x11 on each pass.
      padByte ^= 0xec ^ 0x11;
    }

    ArrayList dataWords = new ArrayList();
    for (int i = 0; i < dataBits.size(); i += 8) {
      int value = 0;
      for (int bit = 0; bit < 8; bit++) {
        value = (value << 1) | (Integer) dataBits.get(i + bit);
      }
      dataWords.add(value);
    }

    int blockCount = EC_BLOCK_COUNT[version];
    int ecPerBlock = EC_CODEWORDS_PER_BLOCK[version];
    int totalCodewords = EC_CODEWORDS_TOTAL[version];
    // For version 10, with 346 total codewords in 5 blocks, 346 % 5 = 1. That gives 4 short blocks
    // of 69 - 26 = 43 data words, and the remaining block takes 44, for a total of 216.
    int shortBlockCount = blockCount - totalCodewords % blockCount;
    int shortBlockDataWords = totalCodewords / blockCount - ecPerBlock;
    int generator[] = computeGeneratorPoly(ecPerBlock);
    List blocks = new ArrayList();
    int offset = 0;

    for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
      int blockDataWords = shortBlockDataWords + (blockIndex < shortBlockCount ? 0 : 1);
      // Clamps keep subList in range; offset only moves by the words actually taken.
      List blockData = new ArrayList(dataWords.subList(
          Math.min(offset, dataWords.size()),
          Math.min(offset + blockDataWords, dataWords.size())));
      offset += blockData.size();
      int blockEc[] = computeEcCodewords(blockData, generator);
      // The EC is computed on the real data first. A 0 placeholder is then inserted so that every
      // block has the same length for interleaving.
      if (blockIndex < shortBlockCount) {
        blockData.add(0);
      }
      for (int ecIndex = 0; ecIndex < blockEc.length; ecIndex++) {
        blockData.add(blockEc[ecIndex]);
      }
      blocks.add(blockData);
    }

    // Interleave the blocks, skipping the padding slot of short blocks.
    ArrayList finalCodewords = new ArrayList();
    for (int i = 0; i < ((List) blocks.get(0)).size(); i++) {
      for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
        // Skips the placeholder at index shortBlockDataWords in short blocks, so it never reaches
        // the output.
        if (i != shortBlockDataWords || blockIndex >= shortBlockCount) {
          finalCodewords.add((Integer) ((List) blocks.get(blockIndex)).get(i));
        }
      }
    }

    // Version 1 is 21 modules wide and version 10 is 57.
    int size = version * 4 + 17;
    QrMatrix matrix = new QrMatrix(size);

    // Row and column 6 carry the timing patterns, dark on even indices.
    for (int i = 0; i < size; i++) {
      boolean timingBit = i % 2 == 0;
      matrix.setFunctionModule(6, i, timingBit);
      matrix.setFunctionModule(i, 6, timingBit);
    }

    // Finder patterns are centred three modules in from three corners, leaving the bottom-right
    // corner free.
    matrix.drawFinderPattern(3, 3);
    matrix.drawFinderPattern(size - 4, 3);
    matrix.drawFinderPattern(3, size - 4);

    int alignmentPositions[] = ALIGNMENT_POSITIONS[version];
    int count = alignmentPositions.length;
    for (int row = 0; row < count; row++) {
      for (int col = 0; col < count; col++) {
        // Skips the three corners that overlap finder patterns. Modules at Chebyshev distance 1
        // from the centre are light; the centre and the outer ring are dark.
        if ((row != 0 || col != 0) && (row != 0 || col != count - 1) && (row != count - 1 || col != 0)) {
          for (int y = -2; y <= 2; y++) {
            for (int x = -2; x <= 2; x++) {
              matrix.setFunctionModule(
                  alignmentPositions[row] + x,
                  alignmentPositions[col] + y,
                  Math.max(Math.abs(x), Math.abs(y)) != 1);
            }
          }
        }
      }
    }

    // Reserves the format areas with mask 0 so data placement skips them; the final call rewrites
    // them for the chosen mask.
    matrix.drawFormatBits(0);
    if (version >= 7) {
      int remainder = version;
      for (int i = 0; i < 12; i++) {
        // Twelve shift-and-reduce steps leave a 12-bit remainder, which is appended below the
        // 6-bit version to form an 18-bit word.
        remainder = (remainder << 1) ^ ((remainder >>> 11) * 0x1f25);
      }
      int versionBits = version << 12 | remainder;
      for (int i = 0; i < 18; i++) {
        boolean bit = ((versionBits >>> i) & 1) != 0;
        // Each bit goes into a 3-wide block near one corner and is mirrored across the diagonal;
        // for version 7 (size 45), bit 0 lands at row 34, column 0.
        int row = size - 11 + i % 3;
        int col = i / 3;
        matrix.setFunctionModule(row, col, bit);
        matrix.setFunctionModule(col, row, bit);
      }
    }

    // Zig-zag placement of the codeword bits in column pairs, skipping the timing column.
    int bitIndex = 0;
    for (int col = size - 1; col >= 1; col -= 2) {
      // The vertical timing column is skipped by shifting that pair one column left.
      if (col == 6) {
        col = 5;
      }
      for (int rowStep = 0; rowStep < size; rowStep++) {
        for (int colStep = 0; colStep < 2; colStep++) {
          int x = col - colStep;
          // Direction alternates per column pair. For size 21, columns 20 and 8 run upward, while
          // 18 and 5 run downward.
          boolean upward = (((col + 1) & 2) == 0);
          int y = upward ? size - 1 - rowStep : rowStep;
          // Placement stops after the last codeword bit; any further non-function modules keep
          // their existing value.
          if (!matrix.isFunction[y][x] && bitIndex < finalCodewords.size() * 8) {
            int byteValue = (Integer) finalCodewords.get(bitIndex >>> 3);
            matrix.modules[y][x] = ((byteValue >>> (7 - (bitIndex & 7))) & 1) != 0;
            bitIndex++;
          }
        }
      }
    }

    // Each candidate is applied, given its format bits and scored, then applied again with the
    // same mask before the next one is tried. The lowest score wins, and ties keep the earlier
    // mask.
    if (maskPattern < 0 || maskPattern > 7) {
      int bestScore = 1_000_000_000;
      for (int candidate = 0; candidate < 8; candidate++) {
        matrix.applyMask(candidate);
        matrix.drawFormatBits(candidate);
        int score = matrix.getPenaltyScore();
        if (score < bestScore) {
          bestScore = score;
          maskPattern = candidate;
        }
        matrix.applyMask(candidate);
      }
    }
    matrix.applyMask(maskPattern);
    matrix.drawFormatBits(maskPattern);
    return matrix.modules;
  }

  public static BankAccount createBankAccount(String bankId, String accountNumber) {
    String account = accountNumber == null ? "" : accountNumber;
    // Only the two exact lower-case bank ids with a 6 to 19 digit account are accepted; a null
    // account becomes "" and fails the pattern.
    if ("vib".equals(bankId) && ACCOUNT_PATTERN.matcher(account).matches()) {
      return new BankAccount("vib", "VIB", "970441", account);
    }
    if ("vpb".equals(bankId) && ACCOUNT_PATTERN.matcher(account).matches()) {
      return new BankAccount("vpb", "VPBank", "970432", account);
    }
    return null;
  }

  /**
   * Returns null when the link is not a donation link at all, meaning a bad scheme, host or path.
   * Returns a request with errorMessage set when the link is a donation link but its parameters
   * are invalid.
   */
  public static DonationRequest parseDonationUrl(String url) {
    if (url == null) {
      return null;
    }

    // Tabs and line breaks are removed anywhere in the string, not only at the ends.
    String value = url.trim().replace("\t", "").replace("\n", "").replace("\r", "");
    String lowerUrl = value.toLowerCase(Locale.ROOT);
    String withoutScheme;
    // The scheme is matched case-insensitively, but the offsets cut the original string.
    if (lowerUrl.startsWith("https://")) {
      withoutScheme = value.substring(8);
    } else if (lowerUrl.startsWith("http://")) {
      withoutScheme = value.substring(7);
    } else {
      return null;
    }

    // Backslashes before the query or fragment count as path separators.
    int pathStart = withoutScheme.length();
    for (int i = 0; i < withoutScheme.length(); i++) {
      char ch = withoutScheme.charAt(i);
      if (ch == '?' || ch == '#') {
        pathStart = i;
        break;
      }
    }
    String beforePath = withoutScheme.substring(0, pathStart).replace('\\', '/');
    String remainder = withoutScheme.substring(pathStart);
    withoutScheme = beforePath + remainder;

    int hostEnd = withoutScheme.length();
    for (int i = 0; i < withoutScheme.length(); i++) {
      char ch = withoutScheme.charAt(i);
      if (ch == '/' || ch == '?' || ch == '#') {
        hostEnd = i;
        break;
      }
    }
    String authority = withoutScheme.substring(0, hostEnd);
    String pathAndQuery = withoutScheme.substring(hostEnd);
    // Drops any user-info up to the last '@' and any port after the last ':' before the host is
    // checked.
    int at = authority.lastIndexOf('@');
    if (at >= 0) {
      authority = authority.substring(at + 1);
    }
    int colon = authority.lastIndexOf(':');
    String host = (colon >= 0 ? authority.substring(0, colon) : authority).toLowerCase(Locale.ROOT);
    if (!DOMAIN_PATTERN.matcher(host).find()) {
      return null;
    }

    int hash = pathAndQuery.indexOf('#');
    if (hash >= 0) {
      pathAndQuery = pathAndQuery.substring(0, hash);
    }
    int question = pathAndQuery.indexOf('?');
    String pathname = question >= 0 ? pathAndQuery.substring(0, question) : pathAndQuery;
    String search = question >= 0 ? pathAndQuery.substring(question + 1) : "";
    // A path of "" or one starting at '?' is treated as "/", so normalizePath always receives a
    // leading slash.
    if (!DONATION_PATH.equals(normalizePath(pathname.isEmpty() ? "/" : pathname))) {
      return null;
    }

    DonationRequest donation = new DonationRequest();
    String rawAmount = getQueryParam(search, "so");
    long amount = rawAmount != null && NUMBER_PATTERN.matcher(rawAmount).matches()
        ? Long.parseLong(rawAmount)
        : -1L;
    String prize = getQueryParam(search, "nv");
    if (prize == null) {
      prize = "";
    }
    // Either check failing gives the same link error. The prize parameter is required even though
    // it is only stored.
    if (amount < MIN_AMOUNT
        || amount > MAX_AMOUNT
        || amount % AMOUNT_STEP != 0
        || !POSITIVE_NUMBER_PATTERN.matcher(prize).matches()) {
      donation.errorMessage = (String) MESSAGES.get("lien_ket");
      return donation;
    }

    // Surrounding Unicode whitespace is stripped before the 1 to 16 character username check.
    String username = trimWhitespace(getQueryParam(search, "tk"));
    if (username == null || !USERNAME_PATTERN.matcher(username).matches()) {
      donation.errorMessage = (String) MESSAGES.get("dang_nhap_lai");
      return donation;
    }

    donation.amount = amount;
    donation.prize = prize;
    donation.username = username;
    donation.transferContent = "MCG " + username;
    // May be null when the bank or account parameters are missing or invalid; callers that build
    // the payload need a non-null account.
    donation.bankAccount = createBankAccount(getQueryParam(search, "nh"), getQueryParam(search, "stk"));
    return donation;
  }

  static int selectQrVersion(int dataLength) {
    for (int version = 1; version <= 10; version++) {
      int capacity = EC_CODEWORDS_TOTAL[version] - EC_CODEWORDS_PER_BLOCK[version] * EC_BLOCK_COUNT[version];
      int headerBits = 4 + (version < 10 ? 8 : 16);
      // A 12-bit header (4 + 8) plus 14 bytes fits version 1's 128 bits, but 15 bytes does not, so
      // 15 bytes moves to version 2. A return of 0 means even version 10 is too small.
      if (headerBits + dataLength * 8 <= capacity * 8) {
        return version;
      }
    }
    return 0;
  }

  /**
   * Returns the coefficients below the implicit leading 1 of the product of (x - 2^i) for i from 0
   * to degree-1, highest power first.
   */
  static int[] computeGeneratorPoly(int degree) {
    int poly[] = new int[degree];
    poly[degree - 1] = 1;
    int root = 1;
    for (int i = 0; i < degree; i++) {
      for (int j = 0; j < degree; j++) {
        poly[j] = gfMultiply(poly[j], root);
        if (j + 1 < degree) {
          poly[j] ^= poly[j + 1];
        }
      }
      root = gfMultiply(root, 2);
    }
    return poly;
  }

  static int[] computeEcCodewords(List data, int generator[]) {
    int degree = generator.length;
    int ec[] = new int[degree];
    for (int i = 0; i < data.size(); i++) {
      // Polynomial long division done in place: the remainder shifts left by one word and the
      // generator, scaled by the leading term, is XORed in.
      int factor = (Integer) data.get(i) ^ ec[0];
      System.arraycopy(ec, 1, ec, 0, degree - 1);
      ec[degree - 1] = 0;
      for (int j = 0; j < generator.length; j++) {
        ec[j] ^= gfMultiply(generator[j], factor);
      }
    }
    return ec;
  }

  public static String getImageFileName(DonationRequest request) {
    return "ung-ho-" + request.amount + ".png";
  }

  public static String formatAmount(long amount) {
    // Puts a '.' before each group of three digits counted from the right; 1500000 becomes
    // "1.500.000".
    return String.valueOf(amount).replaceAll("\\B(?=(\\d{3})+(?!\\d))", ".");
  }

  // EMV-style field: id, two-digit length, value.
  static String toTlv(String fid, String value) {
    // The two-digit length is the value's char count; for example, toTlv("58", "VN") gives
    // "5802VN".
    String length = String.valueOf(value.length());
    if (length.length() < 2) {
      length = "0" + length;
    }
    return fid + length + value;
  }

  static String trimWhitespace(String value) {
    if (value == null) {
      return null;
    }
    int start = 0;
    int end = value.length();
    while (start < end && isWhitespaceChar(value.charAt(start))) {
      start++;
    }
    while (end > start && isWhitespaceChar(value.charAt(end - 1))) {
      end--;
    }
    return value.substring(start, end);
  }

  public static String buildQrPayload(DonationRequest request) {
    // Precondition: request.bankAccount is non-null.
    return buildVietQrPayload(request.bankAccount.bankBin, request.bankAccount.accountNumber, request.amount, request.transferContent);
  }

  public static String buildVietQrPayload(String bankBin, String accountNumber, long amount, String description) {
    // The account field nests bank identifier and account number as TLVs inside TLVs, and the
    // transfer content is nested under field 62.
    String payload = ""
        + toTlv("00", "01")
        + toTlv("01", "12")
        + toTlv(
            "38",
            toTlv("00", "A000000727")
                + toTlv("01", toTlv("00", bankBin) + toTlv("01", accountNumber))
                + toTlv("02", "QRIBFTTA"))
        + toTlv("53", "704")
        + toTlv("54", String.valueOf(amount))
        + toTlv("58", "VN")
        + toTlv("62", toTlv("08", description))
        + "6304";
    // The CRC tag and length "6304" are already part of payload, so the checksum covers them as
    // well as all the fields before them.
    return payload + crc16(payload);
  }

}
