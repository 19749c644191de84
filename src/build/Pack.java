import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Writes each folder under the source root as one pack (folder name + ".pak") in ResourceArchive's format:
 * three big-endian ints (total length, index length, entry count), the index (per entry a 4-byte size, the
 * name, 0x0D), then the entries back to back. Scripts and tables (.s .bss .sgs) get the leading BOM that
 * getString drops and CR line ends. A file ending in ".txt" is written as bytes under its name without
 * ".txt": each number is one byte, a number ending in 's' a big-endian short, "name" its length and its
 * characters; '#' starts a comment. Other files are stored as they are.
 * Usage: java Pack.java <source root> <output folder>
 */
public class Pack {
    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        for (File dir : new File(args[0]).listFiles(File::isDirectory)) {
            File[] files = dir.listFiles(File::isFile);
            // Sorting fixes the entry order, and so each name's index, whatever order the file
            // system lists the files in.
            Arrays.sort(files);
            ByteArrayOutputStream index = new ByteArrayOutputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (File f : files) {
                String name = f.getName();
                byte[] bytes = Files.readAllBytes(f.toPath());
                if (name.matches(".*\\.(s|bss|sgs)")) {
                    // CRs are dropped before LFs become CR LF, so a file already in CR LF does not
                    // end up with CR CR LF.
                    String text = "\uFEFF" + new String(bytes, StandardCharsets.UTF_8).replace("\r", "").replace("\n", "\r\n");
                    bytes = text.getBytes(StandardCharsets.UTF_8);
                } else if (name.endsWith(".txt")) {
                    name = name.substring(0, name.length() - 4);
                    bytes = numbers(new String(bytes, StandardCharsets.UTF_8));
                }
                // The check runs after conversion, so a script's BOM and added CRs count toward
                // the limit. 32767 bytes is the largest size accepted.
                if (bytes.length >= 32768)
                    throw new IOException(f + " is too big for a pack entry");
                new DataOutputStream(index).writeInt(bytes.length);
                index.write(name.getBytes(StandardCharsets.US_ASCII));
                index.write(0x0D);
                data.write(bytes);
            }
            DataOutputStream pak = new DataOutputStream(Files.newOutputStream(new File(out, dir.getName() + ".pak").toPath()));
            // The total counts the 12-byte header too: a 20-byte index and 100 data bytes give
            // 132.
            pak.writeInt(12 + index.size() + data.size());
            pak.writeInt(index.size());
            pak.writeInt(files.length);
            index.writeTo(pak);
            data.writeTo(pak);
            pak.close();
        }
    }

    static byte[] numbers(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // '#' cuts to the end of its line, even inside quotes. Splitting on whitespace means a
        // quoted name cannot hold a space, and blank input leaves one empty token.
        for (String token : text.replaceAll("#.*", "").trim().split("\\s+")) {
            if (token.isEmpty())
                continue;
            if (token.startsWith("\"")) {
                String name = token.substring(1, token.length() - 1);
                // writeBytes keeps only each character's low byte, so only ASCII names come out as
                // written.
                out.writeByte(name.length());
                out.writeBytes(name);
            } else if (token.endsWith("s")) {
                // "300s" gives 0x01 0x2C. A plain number keeps only its low 8 bits, so "255" and
                // "-1" both give 0xFF.
                out.writeShort(Integer.parseInt(token.substring(0, token.length() - 1)));
            } else {
                out.writeByte(Integer.parseInt(token));
            }
        }
        return bytes.toByteArray();
    }
}
