/*
 * Reads a packed resource file: a 12-byte header of three big-endian ints (total length, index
 * length, entry count), then an index, then the data region. Each index record is 4 size bytes
 * followed by the name, with records split by 0x0D; offsets are running sums of the sizes, so
 * entries lie back to back in data. indexOf finds an entry by comparing a path minus its first
 * byte with the stored names, and getImage, getString and readDecompressed slice data at that
 * entry. data is only loaded when the constructor flag is true, so those getters need that flag.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// ---------- 自定义资源归档 ----------
public class ResourceArchive {
	static  ResourceArchive instance=null;
    private byte[] data;             // 整包数据（去掉头索引后）
    private byte[][] entries;        // 索引中的资源名
    private short[] sizes;
    /**
     * Offsets count from the start of data, i.e. from just after the header and the index.
     */
    public int[] offsets;

    private int indexLength;
    private int totalLength;
    private int entryCount;

    /* 数据块头部标识 */
    public static final byte[] plainMagic = {0x0A, 0x0B, 0x0C, 0x21};
    public static final byte[] compressedMagic = {0x0A, 0x0B, 0x0C, 0x2E};

    /* 载入资源包索引，flag 为 true 时同时载入数据区 */
    public ResourceArchive(String src,boolean flag) {
        try {
            // The String class serves only as a handle for getResourceAsStream.
            DataInputStream ins = new DataInputStream("o".getClass().getResourceAsStream(src));
            byte[] int4 = new byte[4];

            ins.read(int4);
            totalLength = readInt(int4);
            ins.read(int4);
            indexLength = readInt(int4);
            ins.read(int4);
            entryCount = readInt(int4);

            /* 载入索引区 */
            byte[] idxblock = new byte[indexLength];
            ins.readFully(idxblock);

            entries = new byte[entryCount][];
            offsets = new int[entryCount];
            sizes = new short[entryCount];

            // startOfLine marks the first byte of the current record, valid counts the entries
            // stored so far, and off is the running data offset.
            int startOfLine = 0, valid = 0, off = 0;
            System.out.println(src);
            for (int i = 0; i < idxblock.length; i++) {
                if (idxblock[i] == 0x0D || i == idxblock.length - 1) { // 回车 或 最后一字节
                    // Only segments with at least one name byte after the 4 size bytes become
                    // entries.
                    if (i - startOfLine - 4 > 0) {
                        // The four size bytes are combined big-endian and cast to short, so only
                        // the low 16 bits are kept; bytes 00 00 01 2C give 256 | 44 = 300.
                        sizes[valid] = (short) (
                                idxblock[startOfLine] << 24 |
                                        idxblock[startOfLine + 1] << 16 |
                                        idxblock[startOfLine + 2] << 8 |
                                        idxblock[startOfLine + 3] & 0xFF);
                        // The offset is taken before this entry's size is added, so the first
                        // entry starts at 0.
                        offsets[valid] = off;
                        off += sizes[valid];

                        int nameLen = i - startOfLine - 4;
                        entries[valid] = new byte[nameLen];
                        for (int x = 0; x < nameLen; x++) {
                            entries[valid][x] = idxblock[startOfLine + 4 + x];
                        }
                        startOfLine = i + 1;
 					valid++;

                    }
                }
            }

            /* 需要时载入全部数据 */
            if (flag) {
                // totalLength covers the whole file, so the data length is what remains after the
                // 12-byte header and the index.
                data = new byte[totalLength - indexLength - 12];
                ins.readFully(data);
            }
            ins.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /* 32 位 big-endian -> int */
    public static int readInt(byte[] int4) {
        // Each byte is masked with 0xFF so negative bytes do not sign-extend; {0, 0, 1, 0x2C}
        // gives 300.
        return (0xFF & int4[0]) << 24 | (0xFF & int4[1]) << 16 |
                (0xFF & int4[2]) << 8 | 0xFF & int4[3];
    }

    /* ---------- 对外接口 ---------- */

    /* 读取图片 */
    public Image getImage(String path) {
        Image img = null;
        int index = indexOf(path);
        // An unknown name returns null, and a decoding failure below also leaves img null.
        if (index == -1) {
            return null;
        }
        try {
            img = Image.createImage(data, offsets[index],sizes[index]);
        } catch (Exception e) {
        }
        return img;
    }

    /* 读取字符串（UTF-8 编码，跳过首字符） */
    public String getString(String path) {
        int index = indexOf(path);
        int os = offsets[index];
        int size = sizes[index];
        // Each decoded char consumes at least one input byte, so count never exceeds size.
        char[] buffer = new char[size * 2];
        int i = 0, count = 0;
        while (i < size) {
            char ch;
            // A lead byte with the top bit set is read as 3 bytes (4+6+6 bits) if bit 0x20 is set,
            // otherwise as 2 bytes (5+6 bits); E4 B8 AD gives 0x4000 + 0xE00 + 0x2D = 0x4E2D.
            if ((data[i + os] & 128) != 0) { // 非ASCII字符，可能是utf字符
                if ((data[i + os] & 32) != 0) {    //3bytes
                    ch = (char) ((char) ((data[i + os] & 15) << 12) +
                            (((char) (data[i + 1 + os] & 63)) << 6) +
                            (data[i + 2 + os] & 63));
                    i += 2;
                } else {                                 //2bytes
                    ch = (char) (((char) ((data[i + os] & 31) << 6)) +
                            (data[i + 1 + os] & 63));
                    i++;
                }
            } else {  // ASCII字符 情况
                ch = (char) data[i + os];
            }
            buffer[count++] = ch;
            i++;
        }
        // Starting at index 1 drops the first decoded char, so the entry must decode to at least
        // one char.
        return new String(buffer, 1, count - 1);
    }

    /* 读取资源流（必要时解压） */
    public InputStream openStream(String path) {
        InputStream is = null;
           try {
         		// Any exception, including the out-of-range index that an unknown name (-1)
         		// causes, makes this return null.
         		byte[] d = readDecompressed(path);
          	 is =new ByteArrayInputStream(d);
           }catch (Exception e) {
        	   return null;
		}
        return is;
    }

    /* ---------- 内部工具：字节比较、线性查找、解压 ---------- */

    /* 读取资源数据，带压缩标识时进行 LZSS 解压 */
    public byte[] readDecompressed(String src) {
    int index=indexOf(src);
    int size = sizes[index];
    byte[] infos = new byte[size];
    // The entry is copied, so the array that is returned does not share storage with data.
    System.arraycopy(data, offsets[index], infos, 0, infos.length);
    // result is 0 for the plain marker, 1 for an unrecognized header and 2 for the compressed
    // marker.
    int result = 0;
    ByteArrayInputStream stream = new ByteArrayInputStream(infos);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte b[] = new byte[4];
	        try {
	            stream.read(b);
	            for (int i = 2; i >= 0; i--) {//先检验前三个字节是否正确
	                if (b[i] != plainMagic[i]) {
	                    result = 1;
	                }
	            }
	            // The first three marker bytes match, so the fourth decides: 0x21 is plain and
	            // 0x2E is compressed.
	            if (result == 0 && b[3] != plainMagic[3]) { //检验第四个字节
	                if (b[3] == compressedMagic[3]) {
	                    result = 2;
	                } else {
	                    result = 1;
	                }
	            }
	            if (result == 2) {
	                // The stream is already past the 4 marker bytes, so only the payload is
	                // decompressed; plain or unrecognized entries are returned as the raw copy,
	                // marker bytes included.
	                decompress(stream, bos, 0, 1);
	                infos= bos.toByteArray();
	            }
 } catch (Exception e) {

    }
	          return infos;
    }

    /* 返回目标名称在索引中的位置，找不到返回 -1 */
 public int indexOf(String path) {
        if (path == null) {
            return -1;
        }
        byte[] key = path.getBytes();
        // The scan is linear, so for duplicate names the first entry wins.
        for(int i=0;i<offsets.length;i++){
            if (matches(i, key)) {
                return i;
            }
        }
      return -1;
    }

    /* 判断第 id 条是否与目标名称（忽略首字节）完全一致 */
    private boolean matches(int id, byte[] key) {
        // The key's first byte is ignored, so "/a.png" matches a stored "a.png"; the key comes
        // from getBytes in the platform default encoding.
        if (entries[id].length != key.length - 1) {
            return false;
        }
        for (int i = 1; i < key.length; i++) {
            if (entries[id][i - 1] != key[i]) {
                return false;
            }
        }
        return true;
    }

    /* LZSS 解压缩函数 */
	public final int decompress(ByteArrayInputStream is, ByteArrayOutputStream os, int windowPos, int memory) {
		// The window is a 4096-byte ring, so positions are masked with 4095; a match copies
		// between 3 and 18 bytes.
		int windowOffset = 4096;
		int fileGetLength = 18;
		int threshHold = 2;
		int state = 0;
		int flags = 0;
		int writePos = 0;
		int matchPos = 0;
		int getLength = 0;
		int getOffset = 0;
		int ch = 0;
		byte[] bigbuffer = new byte[windowOffset + fileGetLength - 1];
		int decompressedSize = 0;
		if (state == 0) {
			// The window starts zero-filled and writing begins at 4096 - 18 = 4078.
			writePos = windowOffset - fileGetLength;
			flags = 0;
		}
		while (true) {
			// 复制窗口中的匹配串
			if (state == 2 && matchPos <= getLength) {
				byte copied = bigbuffer[(getOffset + matchPos) & (windowOffset - 1)];
				bigbuffer[writePos++] = copied;
				os.write(copied);
				windowPos++;
				writePos &= (windowOffset - 1);
				matchPos++;
				decompressedSize++;
				continue;
			}
			// Each flag byte is ORed with 0xff00, so bit 8 stays set until its eight flags have
			// been shifted out, and then the next flag byte is read.
			if (((flags >>>= 1) & 0x100) == 0) {
				if ((ch = is.read()) == -1)
					break;
				flags = ch | 0xff00;
			}
			// A set flag bit means one literal byte follows; a clear bit means a two-byte offset
			// and length pair follows.
			if ((flags & 0x1) == 0x1) {
				if ((ch = is.read()) != -1) {
					bigbuffer[writePos++] = (byte) ch;
					writePos &= (windowOffset - 1);
					os.write((byte) ch);
					windowPos++;
					decompressedSize++;
					state = 1;
					continue;
				}
			} else {
				int ch2;
				if ((ch = is.read()) != -1 && (ch2 = is.read()) != -1) {
					// The 12-bit offset takes its low 8 bits from the first byte and its high 4
					// from the second byte's top nibble: ch = 0x34 and ch2 = 0x12 give offset
					// 0x134 and getLength 4, so 5 bytes are copied.
					getOffset = ch | ((ch2 & 0xf0) << 4);
					getLength = (ch2 & 0xf) + threshHold;
					matchPos = 0;
					state = 2;
					continue;
				}
			}
			// Input that ends inside a token stops decoding here.
			break;
		}
		if (decompressedSize == 0)
			return -1;
		return decompressedSize;
	}

}
