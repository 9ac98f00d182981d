/*
 * Stands in for: the media files the app's backend hosts (wallpapers, pictures, audio, material
 * pages) and its captcha images. They are made from the seed's descriptions: PNG pictures of one
 * colour, WAV tones, HTML or other text, zip archives of named text files, and captcha PNGs
 * showing digits. JDK only (no AWT).
 */
package replacement.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Media {

    private Media() {
    }

    static String type(Map<String, Object> spec) {
        if (spec.containsKey("png")) {
            return "image/png";
        }
        if (spec.containsKey("wav")) {
            return "audio/wav";
        }
        if (spec.containsKey("zip")) {
            return "application/zip";
        }
        if (spec.containsKey("text")) {
            return Json.str(spec.get("type"), "application/octet-stream");
        }
        return "text/html; charset=utf-8";
    }

    static byte[] render(Map<String, Object> spec) {
        if (spec.containsKey("png")) {
            Map<String, Object> p = Json.map(spec.get("png"));
            int w = (int) Json.num(p.get("w"), 64);
            int h = (int) Json.num(p.get("h"), 64);
            int rgb = Integer.parseInt(Json.str(p.get("color"), "#808080").substring(1), 16);
            int[] px = new int[w * h];
            java.util.Arrays.fill(px, rgb);
            return png(w, h, px);
        }
        if (spec.containsKey("wav")) {
            Map<String, Object> p = Json.map(spec.get("wav"));
            return wav((int) Json.num(p.get("hz"), 440), (int) Json.num(p.get("ms"), 500));
        }
        if (spec.containsKey("zip")) {
            return zip(Json.map(spec.get("zip")));
        }
        return Json.str(spec.containsKey("text") ? spec.get("text") : spec.get("html"), "")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** A zip archive holding each entry's text under its name. */
    static byte[] zip(Map<String, Object> entries) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream out = new ZipOutputStream(bytes);
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(Json.str(e.getValue(), "").getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // 5x7 digits, one row per 5-bit number
    private static final int[][] DIGITS = {
            {14, 17, 19, 21, 25, 17, 14}, {4, 12, 4, 4, 4, 4, 14}, {14, 17, 1, 2, 4, 8, 31},
            {31, 2, 4, 2, 1, 17, 14}, {2, 6, 10, 18, 31, 2, 2}, {31, 16, 30, 1, 1, 17, 14},
            {6, 8, 16, 30, 17, 17, 14}, {31, 1, 2, 4, 8, 8, 8}, {14, 17, 17, 14, 17, 17, 14},
            {14, 17, 17, 15, 1, 2, 12}};

    /** A 120x48 PNG with the code's digits drawn on a speckled background. */
    static byte[] captcha(String code) {
        int w = 120, h = 48, scale = 4;
        int[] px = new int[w * h];
        Random r = new Random(code.hashCode());
        for (int i = 0; i < px.length; i++) {
            px[i] = r.nextInt(8) == 0 ? 0xb0b0b0 : 0xf4f4f4;
        }
        for (int d = 0; d < code.length(); d++) {
            int[] glyph = DIGITS[code.charAt(d) - '0'];
            int x0 = 8 + d * 27;
            int y0 = 6 + r.nextInt(8);
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 5; col++) {
                    if ((glyph[row] >> (4 - col) & 1) != 0) {
                        for (int dy = 0; dy < scale; dy++) {
                            for (int dx = 0; dx < scale; dx++) {
                                int x = x0 + col * scale + dx;
                                int y = y0 + row * scale + dy;
                                if (x < w && y < h) {
                                    px[y * w + x] = 0x203060;
                                }
                            }
                        }
                    }
                }
            }
        }
        return png(w, h, px);
    }

    static byte[] png(int w, int h, int[] rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    int c = rgb[y * w + x];
                    raw.write(c >> 16 & 0xff);
                    raw.write(c >> 8 & 0xff);
                    raw.write(c & 0xff);
                }
            }
            Deflater def = new Deflater();
            def.setInput(raw.toByteArray());
            def.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!def.finished()) {
                z.write(buf, 0, def.deflate(buf));
            }
            def.end();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(w);
            d.writeInt(h);
            d.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** 8 kHz mono 16-bit PCM sine tone. */
    static byte[] wav(int hz, int ms) {
        int rate = 8000;
        int n = rate * ms / 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        le32(out, 36 + n * 2);
        writeAscii(out, "WAVEfmt ");
        le32(out, 16);
        le16(out, 1);
        le16(out, 1);
        le32(out, rate);
        le32(out, rate * 2);
        le16(out, 2);
        le16(out, 16);
        writeAscii(out, "data");
        le32(out, n * 2);
        for (int i = 0; i < n; i++) {
            le16(out, (int) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write(v >> 8 & 0xff);
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v & 0xffff);
        le16(out, v >>> 16);
    }
}
