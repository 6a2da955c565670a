// Stand-in backend for local runs and tests: makes the files it serves (PNG images, PDF documents, HTML pages).
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class BackendMedia {

    interface Pixel {
        int rgb(int x, int y);
    }

    private BackendMedia() {
    }

    /** Encodes a w x h RGB image as PNG (8-bit truecolour, no filtering). */
    static byte[] png(int w, int h, Pixel pixel) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + 3 * w];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int c = pixel.rgb(x, y);
                        row[1 + 3 * x] = (byte) (c >> 16);
                        row[2 + 3 * x] = (byte) (c >> 8);
                        row[3 + 3 * x] = (byte) c;
                    }
                    z.write(row);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A 160x120 picture in a colour taken from the name, with diagonal stripes. */
    static byte[] picture(String name) {
        int c = name.hashCode();
        int r = 60 + (c & 0x7f), g = 60 + ((c >> 8) & 0x7f), b = 60 + ((c >> 16) & 0x7f);
        int base = (r << 16) | (g << 8) | b, light = ((r + 60) << 16) | ((g + 60) << 8) | (b + 60);
        return png(160, 120, (x, y) -> ((x + y) / 12) % 2 == 0 ? base : light);
    }

    /** The default profile picture: a grey silhouette (head and shoulders) on a light background. */
    static byte[] avatar() {
        return png(96, 96, (x, y) -> {
            int dx = x - 48, head = (y - 36) * (y - 36) + dx * dx, body = (y - 100) * (y - 100) + dx * dx;
            return head < 18 * 18 || body < 38 * 38 ? 0x9e9e9e : 0xeeeeee;
        });
    }

    /** A member card pattern drawn from the member code: 25x25 modules with three corner markers, 8 px each. */
    static byte[] memberCode(String code) {
        byte[] bits;
        try {
            bits = MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        final byte[] hash = bits;
        int n = 25, scale = 8, quiet = 4;
        return png((n + 2 * quiet) * scale, (n + 2 * quiet) * scale, (px, py) -> {
            int x = px / scale - quiet, y = py / scale - quiet;
            if (x < 0 || y < 0 || x >= n || y >= n) return 0xffffff;
            for (int[] f : new int[][]{{0, 0}, {n - 7, 0}, {0, n - 7}}) {
                int fx = x - f[0], fy = y - f[1];
                if (fx >= -1 && fy >= -1 && fx <= 7 && fy <= 7) {
                    int ring = Math.max(Math.abs(fx - 3), Math.abs(fy - 3));
                    return ring == 3 || ring <= 1 ? 0 : 0xffffff;
                }
            }
            int i = (y * n + x) % (hash.length * 8);
            return ((hash[i / 8] >> (i % 8)) & 1) == 1 ? 0 : 0xffffff;
        });
    }

    /** A Letter-size PDF (Helvetica), one page per list of lines, the title on top of each page. */
    static byte[] pdf(String title, List<List<String>> pages) {
        List<String> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages.size(); i++) {
            StringBuilder s = new StringBuilder("BT /F1 20 Tf 72 720 Td (" + pdfText(title) + ") Tj /F1 12 Tf 0 -32 Td");
            for (String line : pages.get(i)) s.append(" (").append(pdfText(line)).append(") Tj 0 -18 Td");
            s.append(" ET BT /F1 9 Tf 72 48 Td (Page ").append(i + 1).append(" of ").append(pages.size()).append(") Tj ET");
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            objs.add("<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) out.append(String.format("%010d 00000 n \n", off));
        out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** ASCII only (one byte per char, so lengths and offsets hold), with PDF string escapes. */
    private static String pdfText(String s) {
        return s.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    static byte[] html(String title, List<String> paragraphs) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
                .append(esc(title)).append("</title></head>\n<body><h1>").append(esc(title)).append("</h1>\n");
        for (String p : paragraphs) b.append("<p>").append(esc(p)).append("</p>\n");
        return b.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
