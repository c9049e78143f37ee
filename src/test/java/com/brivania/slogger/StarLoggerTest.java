/*
 * Checks three StarLogger behaviours in one pass: a trace line reaches a LogFile_ file, a log file
 * backdated ten days is removed once init runs with 7, and zip packs the live log into an archive
 * entry with the same name.
 */
package com.brivania.slogger;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StarLoggerTest {

    @Test
    public void tracesReachTheLogFileAndTheZipAndOldFilesGo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "starslogs");
        dir.mkdirs();
        File old = new File(dir, "LogFile_old.txt");
        new FileOutputStream(old).close();
        old.setLastModified(System.currentTimeMillis() - 10L * 24 * 3600 * 1000);

        StarLogger.init(context, 7);
        StarLogger.trace("login", null, 42);
        File log = null;
        // Polls for up to about two seconds, so the line may be written after trace returns.
        for (int i = 0; i < 100 && log == null; i++) {
            Thread.sleep(20);
            for (File f : StarLogger.getFiles()) {
                if (f.getName().startsWith("LogFile_") && new String(Files.readAllBytes(f.toPath()),
                        StandardCharsets.UTF_8).contains("login 42 ")) {
                    log = f;
                }
            }
        }
        assertTrue(log != null);
        assertTrue(!old.exists());

        File zip = StarLogger.zip("a@chat.example");
        try (ZipFile archive = new ZipFile(zip)) {
            ZipEntry entry = archive.getEntry(log.getName());
            // The entry must exist and be non-empty, since a zero size would mean the log was not
            // copied.
            assertTrue(entry != null && entry.getSize() > 0);
        }
    }
}
