/*
 * Stores strings, and objects serialized with Gson, in files in the app's private storage, and
 * reads them back. writeObject and readObject wrap writeText and readText with the same underscore
 * naming policy, so an object written by one reads back with the other. Failures are printed or
 * logged and never thrown, so a failed write is silent and a failed read returns null.
 */
package com.fenreria.sdk;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileStorage {

    public static void writeText(Context context, String buffer, String filename) {
        OutputStreamWriter outputStreamWriter = null;
        FileOutputStream out = null;
        try
        {
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStreamWriter = new OutputStreamWriter(out);
            outputStreamWriter.write(buffer);
            outputStreamWriter.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            // Closing the writer also closes the stream under it, and the second close does no
            // harm.
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Nullable
    public static String readText(Context context, String filename) {
        String line;
        try {
            StringBuilder sb=new StringBuilder();
            InputStream inputStream = context.openFileInput(filename);
            if ( inputStream != null )
            {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader= new BufferedReader(inputStreamReader);
                // readLine drops line breaks, so a file with lines a and b reads back as "ab".
                // That is harmless for single-line JSON but changes multi-line text. An empty file
                // gives an empty string.
                while (( line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
                inputStream.close();
            }
            return sb.toString();
        } catch (FileNotFoundException e) {
            Log.e("SerializeObject", "FileNot Found in ReadSettings filename = " + filename);
        }
        catch (IOException e) {
            Log.e("SerializeObject", "IO Error in ReadSettings filename = " + filename);
        }
        // Reached only after a missing file or an I/O error.
        return null;
    }

    public static void writeObject(Context context, String filename, Object object) {
        if (context == null) {
            return;
        }
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        // A null object is written as the text null.
        String adStr = gson.toJson(object);
        writeText(context, adStr, filename);
    }

    public static <T> T readObject(Context context, String filename, Class<T> clazz) {
        if (context == null) {
            return null;
        }
        String json = readText(context, filename);
        if (json == null) {
            return null;
        }
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        try {
            // Malformed JSON is swallowed and gives null, just like a missing file or a null
            // context.
            return gson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
        }
        return null;
    }

}
