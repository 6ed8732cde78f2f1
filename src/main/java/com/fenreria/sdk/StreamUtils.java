package com.fenreria.sdk;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

@SuppressWarnings("WeakerAccess")
public  class StreamUtils {

    /**
     * Falls back to the platform default charset, which can differ between devices.
     */
    public static Charset defaultCharsetIfNull(Charset charset) {
        return charset == null ? Charset.defaultCharset() : charset;
    }

    public static void writeString(String text, OutputStream os, Charset encoding) {
        // A null text writes nothing. An IOException is rethrown unchecked.
        if (text != null)
            try {
                os.write(text.getBytes(defaultCharsetIfNull(encoding)));
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
    }

    /**
     * encoding must not be null here, unlike in writeString. The stream is read to its end but not
     * closed.
     */
    public static String readString(InputStream ins, Charset encoding) throws IOException {
        ByteArrayOutputStream ous = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = ins.read(buffer)) != -1) {
            ous.write(buffer, 0, len);
        }

        return ous.toString(encoding.name());
    }

    /**
     * Reads the whole stream into memory. The stream is not closed.
     */
    public static byte[] readBytes(InputStream ins) {
        ByteArrayOutputStream ous = new ByteArrayOutputStream();
        StreamUtils.copy(ins, ous);
        return ous.toByteArray();
    }

    public static String readStringByName(InputStream ins, String charSetName) throws IOException {
        return readString(ins, CharsetUtils.toCharset(charSetName));
    }

    public static String bytesToString(byte[] bytes, String charsetName) throws IOException {
        return new String(bytes, CharsetUtils.toCharset(charsetName));
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Unconditionally close a <code>OutputStream</code>.
     * <p>
     * Equivalent to {@link OutputStream#close()}, except any exceptions will be ignored. This is
     * typically used in finally blocks.
     * @param output
     *            A (possibly null) OutputStream
     */
    public static void closeQuietly(OutputStream output) {
        closeQuietly((Closeable) output);
    }

    /**
     * Returns -1 when more than Integer.MAX_VALUE bytes were copied, even though every byte was
     * still written. Use copyLarge for the real count.
     */
    public static int copy(InputStream input, OutputStream output) {
        long count = copyLarge(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    /**
     * Copy bytes from an <code>InputStream</code> to an <code>OutputStream</code>
     * using a new buffer of the given size.
     * @param input
     *            the <code>InputStream</code> to read from
     * @param output
     *            the <code>OutputStream</code> to write to
     * @param bufSize
     *            the size of the buffer to use for the copy
     * @return the number of bytes copied
     */
    public static long copyWithBufferSize(InputStream input, OutputStream output, int bufSize) {
        return copyLarge(input, output, new byte[bufSize]);
    }

    public static long copyLarge(InputStream input, OutputStream output) {
        return copyWithBufferSize(input, output, 4096);
    }

    /**
     * Neither stream is closed or flushed. Read and write failures surface as the original
     * IOException, unchecked.
     */
    public static long copyLarge(InputStream input, OutputStream output, byte[] buffer) {
        try {
            long count = 0;
            int n = 0;
            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
                 count += n;
            }
            return count;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception passes through unwrapped. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
