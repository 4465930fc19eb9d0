/*
 * Reads and writes length-prefixed byte arrays on a FileChannel, copies streams into files or
 * other streams, and reads an Android raw resource as text. serializeByteArray writes a 4-byte
 * big-endian length followed by the bytes, and deserializeByteArray reads them back in that same
 * order, so paired calls must stay in step on the channel. readFromRaw feeds findFullClassName,
 * and both return an empty string instead of throwing when reading or parsing fails.
 */
package com.midavel.tools.io;

import android.content.Context;
import android.support.annotation.RawRes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IoUtils {
    public static int readInt(FileChannel channel) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        channel.read(buffer);
        ((Buffer) buffer).rewind();
        // The rewind moves the position back to 0, so getInt decodes the four bytes just read,
        // big-endian by ByteBuffer's default.
        return buffer.getInt();
    }

    public static void writeInt(FileChannel channel, int value) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(value);
        ((Buffer) buffer).rewind();
        // putInt left the position at 4, and rewinding it to 0 makes all four bytes available to
        // the write.
        channel.write(buffer);
    }

    public static byte[] deserializeByteArray(FileChannel channel) throws IOException {
        // The array size comes from the 4-byte prefix written by serializeByteArray, so a prefix
        // of 3 allocates and fills a 3-byte array.
        byte[] buffer = new byte[readInt(channel)];
        channel.read(ByteBuffer.wrap(buffer));
        return buffer;
    }

    public static void serializeByteArray(FileChannel channel, byte[] buffer) throws IOException {
        writeInt(channel, buffer.length);
        channel.write(ByteBuffer.wrap(buffer));
    }

    public static void createFileFromInputStream(InputStream inputStream, File f) throws IOException {
        OutputStream outputStream = new FileOutputStream(f);
        IOUtils.copy(inputStream, outputStream);
        outputStream.close();

        // The input stream is closed here as well, so the caller must not use it after this call.
        inputStream.close();
    }

    public static String readFromRaw(Context context, @RawRes int classesFromRaw){
        InputStream fileInputStream = null;
        String fromFile = "";
        try {
            // With a null context nothing is read and the empty string is returned.
            if (context != null) {
                fileInputStream = context.getResources().openRawResource(classesFromRaw);
                fromFile = IOUtils.toString(fileInputStream);
                IOUtils.closeQuietly(fileInputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fromFile;
    }

    public static String findFullClassName(Context context, String simpleActivityName, @RawRes int classesFromRaw) {
        String status;
        try {
            // The resource must hold a JSON object mapping simple names to full names; an empty or
            // unparseable resource, or a missing key, gives "".
            JSONObject classNamesJson = new JSONObject(readFromRaw(context, classesFromRaw));
            status=classNamesJson.optString(simpleActivityName,"");
        } catch (JSONException e) {
            e.printStackTrace();
            status="";
        }

        return status;
    }

    /**
     * Copies in 1 KB chunks and returns false on a read or write error; the finally block closes
     * both streams whether or not the copy succeeded.
     */
    public static boolean copyStream(InputStream in, OutputStream out) {
        byte[] b = new byte[1024];
        int read;
        try {
            while ((read = in.read(b)) != -1) {
                out.write(b, 0, read);
            }
        }catch (IOException e){
            e.printStackTrace();
            return false;
        }finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
}
