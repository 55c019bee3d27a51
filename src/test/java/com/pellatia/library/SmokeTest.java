package com.pellatia.library;

import static org.junit.Assert.*;

import android.view.View;
import com.pellatia.AppTestBase;
import java.io.File;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SmokeTest extends AppTestBase {
    @Test
    public void tabbedLibraryStarts() throws Exception {
        wav(new File(mediaDir(), "music/a.wav"), 1.0, 8000, 440, "Alpha", "Art", "Alb", "Gen");
        ActivityController<TabbedLibraryUI> c = Robolectric.buildActivity(TabbedLibraryUI.class).setup();
        TabbedLibraryUI ui = c.get();
        waitFor("tabs", 10000, () -> ui.getTabHost().getVisibility() == View.VISIBLE && service != null);
        assertTrue(AudioService.isServiceRunning());
    }
}
