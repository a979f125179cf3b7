package com.melbezo.cleverbot.PersistentState;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public final class PersistenceHelpers {
    private PersistenceHelpers() {
    }

    /**
     * Returns null if the file is missing or cannot be read or parsed, so callers must handle
     * null.
     */
    public static <T> T Load(String stateFile, Class<T> classType, Context c) {
        try (FileInputStream fis = c.openFileInput(stateFile)) {
            Serializer serializer = new Persister();
            return serializer.read(classType, fis);
        } catch (FileNotFoundException e) {

        } catch (Exception e) {

        }
        return null;
    }

    /**
     * The state is written to a temporary file that then replaces the old one, so a failed write
     * keeps the last saved state. Every exception is caught, so the caller gets no sign of whether
     * the write happened.
     */
    public static void Save(String stateFileName, Object state, Context c) {
        try {
            try (FileOutputStream fos = c.openFileOutput(stateFileName + ".tmp", Context.MODE_PRIVATE)) {
                Serializer serializer = new Persister();
                serializer.write(state, fos);
            }
            c.getFileStreamPath(stateFileName + ".tmp").renameTo(c.getFileStreamPath(stateFileName));
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } catch (Exception e) {
        }
    }
}
