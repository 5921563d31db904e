/*
 * Stand-in support, not a library class: reads the stand-ins' data files. They come from the
 * folder that the system property "stubs.data" names, else from stubs/data on the class path.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads a named data file as UTF-8 text or JSON, and fails with IllegalStateException when the
 * file is absent, unreadable or not a JSON object.
 */
public final class StubData {

    private StubData() {
    }

    public static String read(String name) {
        String dir = System.getProperty("stubs.data");
        try (InputStream in = dir != null
                ? new FileInputStream(new File(dir, name))
                : StubData.class.getClassLoader().getResourceAsStream("stubs/data/" + name)) {
            if (in == null) {
                throw new IllegalStateException("No stand-in data file " + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read stand-in data file " + name, e);
        }
    }

    public static JSONObject json(String name) {
        try {
            return new JSONObject(read(name));
        } catch (JSONException e) {
            throw new IllegalStateException("Bad stand-in data file " + name, e);
        }
    }
}
