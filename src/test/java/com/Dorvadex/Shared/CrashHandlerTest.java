/*
 * Checks that the installed crash handler appends each uncaught throwable to
 * UnhandledExceptions.txt in the given folder, with its message, the messages of its causes and
 * its stack frames. It then passes the throwable on to the handler that was the default before it
 * was installed. A lambda that records each throwable is set as that earlier handler. The real
 * default is put back in a finally block, so a failed step cannot leave the replaced handler in
 * place for later tests in the same process.
 */
package com.Dorvadex.Shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Dorvadex.Shared.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void uncaughtExceptionIsWrittenToFolder() throws Exception {
        // Kept so the finally block can restore the process-wide default handler.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crashes");
        folder.mkdirs();
        final List<Throwable> passedOn = new ArrayList<>();
        try {
            // Set before install, so install finds this recorder as the default it hands crashes
            // on to, and the count of two below can be checked.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
            CrashHandler.install(folder.getAbsolutePath());
            // Reads back the handler that install made the default, then calls it directly so no
            // real thread has to die.
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("first crash"));
            // A throwable with a cause, so the file must hold the inner message as well as the
            // outer one.
            handler.uncaughtException(Thread.currentThread(), new RuntimeException("outer", new IllegalArgumentException("inner cause")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        String text = FileUtils.readFile(new File(folder, "UnhandledExceptions.txt"));
        // Both crashes are kept, with the cause of the second.
        assertTrue(text.contains("Exception message: first crash"));
        assertTrue(text.contains("Exception message: outer"));
        assertTrue(text.contains("Exception message: inner cause"));
        // Both exceptions are created in this class, so its name appears in the stack frames that
        // were written.
        assertTrue(text.contains("CrashHandlerTest"));
        // Each crash then goes on to the handler that was the default before, which ends the process.
        assertEquals(2, passedOn.size());
    }
}
