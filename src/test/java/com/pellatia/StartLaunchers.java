/*
 * Starts two launcher screens under Robolectric with native graphics and reports what each one
 * shows: the text of every visible non-empty TextView and a PNG of its window, plus any dialog
 * still showing. openWith starts OpenWith with a VIEW intent that points at a generated WAV file.
 * tabbedLibrary starts TabbedLibraryUI, lists two of its tab specs, then starts the current tab's
 * content activity itself. Before each report the looper and services run for three seconds, so
 * background loading and delayed messages have finished.
 */
package com.pellatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pellatia.library.Audio;
import com.pellatia.library.TabbedLibraryUI;
import com.pellatia.playerui.OpenWith;
import com.pellatia.wp.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The README's start command (mvn -B test -Dtest=StartLaunchers): starts each launcher as Android
 * would, prints what it shows and saves a PNG of its window under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLaunchers extends AppTestBase {

    @Test
    public void openWith() throws Exception {
        // Three seconds of a 440 Hz tone at 8000 samples per second, tagged with a title and an
        // artist but with no album or genre.
        File track = wav(new File(mediaDir(), "Music/Morning.wav"), 3, 8000, 440, "Morning", "Pellatia", null, null);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(track), "audio/wav");
        show("OpenWith", Robolectric.buildActivity(OpenWith.class, view).setup().get());
    }

    @Test
    public void tabbedLibrary() throws Exception {
        wav(new File(mediaDir(), "Music/Morning.wav"), 3, 8000, 440, "Morning", "Pellatia", "Day", "Ambient");
        TabbedLibraryUI library = Robolectric.buildActivity(TabbedLibraryUI.class).setup().get();
        show("TabbedLibraryUI", library);
        // Robolectric stands in a TabHost that draws nothing: list its tabs and start the current
        // tab's content activity as the real TabHost would.
        ShadowTabHost tabs = shadowOf(library.getTabHost());
        System.out.println("tabs visible: " + (library.getTabHost().getVisibility() == View.VISIBLE));
        String[] names = library.getResources().getStringArray(R.array.strarrMainList);
        // Only the first and third names of the array are looked up; getSpecByTag matches the tag
        // string exactly, so each one is the name with Tag in front.
        for (String tag : new String[] { "Tag" + names[0], "Tag" + names[2] }) {
            ShadowTabHost.ShadowTabSpec spec = shadowOf(tabs.getSpecByTag(tag));
            System.out.println("tab: " + spec.getIndicatorLabel() + " -> "
                    + spec.getContentAsIntent().getComponent().getClassName());
        }
        // The current spec's content intent is passed to a built Audio activity, so any extras the
        // tab put on it reach that screen.
        Intent content = shadowOf(tabs.getCurrentTabSpec()).getContentAsIntent();
        show("TabbedLibraryUI-tab", Robolectric.buildActivity(Audio.class, content).setup().get());
    }

    private void show(String name, Activity activity) throws Exception {
        // Three seconds of looper and service time let background tasks and delayed messages
        // finish before the window is read.
        run(3000);
        System.out.println("== " + name);
        // Only the most recent dialog is reported, and only while it is still showing; a dismissed
        // one is skipped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // An AlertDialog prints as title / message; any other dialog prints as its class name.
            System.out.println("dialog: " + (dialog instanceof AlertDialog
                    ? shadowOf((AlertDialog) dialog).getTitle() + " / "
                    + shadowOf((AlertDialog) dialog).getMessage()
                    : dialog.getClass().getSimpleName()));
            printTexts(dialog.getWindow().getDecorView());
            save(name + "-dialog", dialog.getWindow().getDecorView());
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        save(name, root);
    }

    private static void save(String name, View root) throws Exception {
        // A view that has not been laid out has width or height 0, and createBitmap rejects a zero
        // size, so each side is raised to at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and an existing file of the same name is
        // overwritten.
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view returns at once, so no text in its whole subtree is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty labels are left out; containers are walked depth first, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
