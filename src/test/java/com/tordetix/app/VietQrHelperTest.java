/*
 * Tests VietQrHelper: CRC, parsing donation links, building the VietQR payload, and QR matrix
 * encoding. Payloads are checked field by field against hand-built strings. Matrices for each
 * fixed mask and for the automatic choice (-1) are rendered to pixels and decoded with ZXing, and
 * the result must be error level M. Penalty scores from QrMatrix must match ZXing's own MaskUtil
 * rules, read by reflection, and the automatic mask must be the lowest-scoring one. Text over the
 * version 10 capacity must be refused.
 */
package com.tordetix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.encoder.ByteMatrix;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

public class VietQrHelperTest {

    /**
     * This link lists its parameters in a different order from DonationDialogTest, with `nv=3`.
     */
    static final String LINK = "https://donate-portal.example/nhan-nguyen-bao?so=100000&nv=3&tk=abc_1&nh=vib&stk=0123456789";

    /** Decodes a module grid (with a 4-module quiet zone, 4 px a module) with ZXing. */
    static Result decode(boolean[][] grid) throws Exception {
        // At 4 px a module with a 4-module border on each side, a 21-module grid becomes (21 + 8)
        // × 4 = 116 px a side.
        int cell = 4;
        int n = (grid.length + 8) * cell;
        int[] px = new int[n * n];
        // Everything starts white, so the border stays light as a quiet zone.
        java.util.Arrays.fill(px, 0xFFFFFFFF);
        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid.length; x++) {
                if (!grid[y][x]) continue;
                for (int dy = 0; dy < cell; dy++) {
                    for (int dx = 0; dx < cell; dx++) {
                        // Each dark module fills a 4 × 4 block, shifted four modules in from the
                        // top left.
                        px[((y + 4) * cell + dy) * n + (x + 4) * cell + dx] = 0xFF000000;
                    }
                }
            }
        }
        return decode(n, px);
    }

    /** Decodes an n x n image of ARGB pixels holding one QR code with its quiet zone. */
    static Result decode(int n, int[] px) throws Exception {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // PURE_BARCODE tells ZXing the image holds only the code, so it skips locating it; the
        // image must be clean and upright.
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        return new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(n, n, px))), hints);
    }

    @Test
    public void donationLinkGivesVietQrPayloadWithCrc() {
        // A fixed check string pins which CRC-16 variant crc16 computes.
        assertEquals("29B1", VietQrHelper.crc16("123456789"));

        DonationRequest r = VietQrHelper.parseDonationUrl(LINK);
        assertNull(r.errorMessage);
        assertEquals("MCG abc_1", r.transferContent);
        assertEquals("970441", r.bankAccount.bankBin);
        // Tag 38 has length 54: 14 (`0010A000000727`) + 4 (`0124`) + 24 (the BIN and account
        // fields) + 12 (`0208QRIBFTTA`). Tag 62 has length 13, from `08 09 MCG abc_1`.
        String payload = VietQrHelper.buildQrPayload(r);
        String body = "000201" + "010212"
                + "3854" + "0010A000000727" + "0124" + "0006970441" + "01100123456789" + "0208QRIBFTTA"
                + "5303704" + "5406100000" + "5802VN" + "6213" + "0809MCG abc_1" + "6304";
        // The CRC covers the body including `6304`, the CRC field's own id and length.
        assertEquals(body + VietQrHelper.crc16(body), payload);

        DonationRequest vpb = VietQrHelper.parseDonationUrl(
                "http://pay.donate-portal.example/nhan-nguyen-bao?so=250000&nv=1&tk=%20Xy_9%20&nh=vpb&stk=987654");
        assertEquals("970432", vpb.bankAccount.bankBin);
        assertEquals("MCG Xy_9", vpb.transferContent);
        // 250000 is formatted with a dot between thousands.
        assertEquals("250.000", VietQrHelper.formatAmount(vpb.amount));
    }

    @Test
    public void badLinksGiveTheirErrorTexts() {
        String base = "https://donate-portal.example/nhan-nguyen-bao?nv=1&nh=vib&stk=0123456789";
        // Both the smaller and the larger amount are refused with the lien_ket text.
        assertEquals(VietQrHelper.getMessage("lien_ket"),
                VietQrHelper.parseDonationUrl(base + "&so=120000&tk=abc_1").errorMessage);
        assertEquals(VietQrHelper.getMessage("lien_ket"),
                VietQrHelper.parseDonationUrl(base + "&so=10050000&tk=abc_1").errorMessage);
        // A space inside the token fails, unlike the spaces trimmed from its ends above.
        assertEquals(VietQrHelper.getMessage("dang_nhap_lai"),
                VietQrHelper.parseDonationUrl(base + "&so=100000&tk=abc%20def").errorMessage);
        DonationRequest unknownBank = VietQrHelper.parseDonationUrl(
                "https://donate-portal.example/nhan-nguyen-bao?so=100000&nv=1&tk=abc_1&nh=acb&stk=0123456789");
        // An unknown bank is not a parse error: the request comes back without an account, and the
        // overlay then shows chua_stk.
        assertNull(unknownBank.errorMessage);
        assertNull(unknownBank.bankAccount);
        // Not the donation host or path: no request at all.
        assertNull(VietQrHelper.parseDonationUrl("https://donate-portal.example.evil.test/nhan-nguyen-bao?so=100000"));
        assertNull(VietQrHelper.parseDonationUrl("https://donate-portal.example/khac?so=100000"));
    }

    @Test
    public void qrMatrixDecodesBackAtLevelMWithEveryMask() throws Exception {
        String payload = VietQrHelper.buildQrPayload(VietQrHelper.parseDonationUrl(LINK));
        StringBuilder v10 = new StringBuilder();
        while (v10.length() < 200) v10.append("MCG-").append(v10.length());
        String[] texts = { "MCG", payload, v10.toString() };
        for (String text : texts) {
            // -1 is the automatic choice; 0 to 7 are the fixed masks.
            for (int mask = -1; mask < 8; mask++) {
                boolean[][] grid = VietQrHelper.encodeQrMatrix(text, mask);
                Result result = decode(grid);
                assertEquals(text + " mask " + mask, text, result.getText());
                // The level is read from the decoded symbol's metadata.
                assertEquals("M", result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
            }
        }
    }

    /** ZXing's penalty rules; rule 3 on the grid inside a light 4-module border (the quiet zone). */
    static int referencePenalty(boolean[][] g) throws Exception {
        // MaskUtil and its rule methods are package-private in ZXing, so they are reached by
        // reflection.
        Class<?> mu = Class.forName("com.google.zxing.qrcode.encoder.MaskUtil");
        int n = g.length;
        ByteMatrix plain = new ByteMatrix(n, n);
        ByteMatrix framed = new ByteMatrix(n + 8, n + 8);
        // The framed matrix is cleared to light, giving the 4-module border that rule 3 reads as
        // light space at the edges.
        framed.clear((byte) 0);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                // ByteMatrix takes (x, y), while the grid is indexed [y][x].
                plain.set(x, y, g[y][x]);
                framed.set(x + 4, y + 4, g[y][x]);
            }
        }
        int sum = 0;
        for (int rule = 1; rule <= 4; rule++) {
            Method m = mu.getDeclaredMethod("applyMaskPenaltyRule" + rule, ByteMatrix.class);
            m.setAccessible(true);
            // Only rule 3 sees the border; the other rules score the bare grid.
            sum += (Integer) m.invoke(null, rule == 3 ? framed : plain);
        }
        return sum;
    }

    @Test
    public void automaticMaskIsTheLowestPenalty() throws Exception {
        String payload = VietQrHelper.buildQrPayload(VietQrHelper.parseDonationUrl(LINK));
        for (String text : new String[] { "mcg abc", payload }) {
            int best = -1;
            int bestScore = Integer.MAX_VALUE;
            for (int mask = 0; mask < 8; mask++) {
                boolean[][] g = VietQrHelper.encodeQrMatrix(text, mask);
                QrMatrix q = new QrMatrix(g.length);
                // Rows are cloned so that scoring cannot change the grid that is compared to
                // ZXing.
                for (int y = 0; y < g.length; y++) q.modules[y] = g[y].clone();
                int score = q.getPenaltyScore();
                assertEquals(text + " mask " + mask, referencePenalty(g), score);
                // With a strict `<`, the lowest-numbered mask wins a tie, so the automatic choice
                // must agree on ties too.
                if (score < bestScore) {
                    bestScore = score;
                    best = mask;
                }
            }
            // The matrix from mask -1 must be identical to the one from the best fixed mask.
            assertArrayEquals(VietQrHelper.encodeQrMatrix(text, best), VietQrHelper.encodeQrMatrix(text, -1));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void textLongerThanVersion10IsRefused() {
        // 214 characters must be refused, while the text of over 200 characters above encodes and
        // decodes.
        char[] big = new char[214];
        java.util.Arrays.fill(big, 'a');
        VietQrHelper.encodeQrMatrix(new String(big), -1);
    }
}
