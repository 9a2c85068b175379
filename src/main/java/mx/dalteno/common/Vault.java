/*
 * Keeps one text, the saved account, in the app's private storage under the given name.
 */
package mx.dalteno.common;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Vault {
    private final File file;

    public Vault(Context context, String name) { file = new File(context.getFilesDir(), name); }

    /** The saved text, or null when nothing is saved. */
    public String read() throws IOException { return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null; }

    public void save(String value) throws IOException { Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8)); }

    public void clear() { file.delete(); }
}
