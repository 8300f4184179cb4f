// Stand-in for the Walle channel reader, which no registry here serves: it reads the "channel" of
// the JSON stored under ID 0x71777777 in the installed APK's signing block, null where there is none.
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class WalleChannelReader {
  private static final int CHANNEL_BLOCK_ID = 0x71777777;
  private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
  private static final String SIGNING_BLOCK_MAGIC = "APK Sig Block 42";

  public static String getChannel(Context context) throws IOException, JSONException {
    String json = readSigningBlockValue(context.getApplicationInfo().sourceDir, CHANNEL_BLOCK_ID);
    return json == null ? null : new JSONObject(json).optString("channel", null);
  }

  private static String readSigningBlockValue(String apkPath, int id) throws IOException {
    try (RandomAccessFile apk = new RandomAccessFile(apkPath, "r")) {
      // The end of central directory record is 22 bytes, followed by a comment of up to 65535.
      int tailSize = (int) Math.min(apk.length(), 22 + 0xffff);
      ByteBuffer tail = read(apk, apk.length() - tailSize, tailSize);
      int eocd = tailSize - 22;
      while (eocd >= 0 && tail.getInt(eocd) != END_OF_CENTRAL_DIRECTORY) {
        eocd--;
      }
      if (eocd < 0) {
        throw new IOException("not a zip file: " + apkPath);
      }
      long centralDirectory = tail.getInt(eocd + 16) & 0xffffffffL;
      if (centralDirectory < 32) {
        return null;
      }
      // The signing block ends right before the central directory: its size, then the magic.
      ByteBuffer footer = read(apk, centralDirectory - 24, 24);
      if (!SIGNING_BLOCK_MAGIC.equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII))) {
        return null;
      }
      long blockSize = footer.getLong(0);
      ByteBuffer pairs = read(apk, centralDirectory - blockSize, (int) (blockSize - 24));
      while (pairs.remaining() >= 12) {
        long pairSize = pairs.getLong();
        int pairId = pairs.getInt();
        byte[] value = new byte[(int) (pairSize - 4)];
        pairs.get(value);
        if (pairId == id) {
          return new String(value, StandardCharsets.UTF_8);
        }
      }
      return null;
    }
  }

  private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws IOException {
    byte[] bytes = new byte[size];
    file.seek(offset);
    file.readFully(bytes);
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }
}
