package engine.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {

    /**
     * Reads a whole classpath resource, given with its leading "/". Returns null when the resource
     * is missing or cannot be read.
     */
    public static byte[] loadBytes(String absPath) {
        InputStream in = ResourceLoader.class.getResourceAsStream(absPath);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
