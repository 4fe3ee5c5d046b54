package com.altarel.IMP.activity.video;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altarel.host.Screens;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the video and folder tests need beyond com.altarel.host: files on the card and list taps. */
public final class VideoHost {
    private VideoHost() {
    }

    /** A small file on the card (a video by its extension). */
    public static File file(String path) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[256]);
        return f;
    }

    /** The screen in front, behind any dialog. */
    public static View screen(Screens s) {
        return s.activity().getWindow().getDecorView();
    }

    /** The shown texts of the views with these id names. */
    public static List<String> texts(View root, String... names) {
        List<String> texts = new ArrayList<>();
        for (TextView v : find(root, TextView.class)) {
            if (v.isShown() && v.getId() != View.NO_ID && v.getText().length() > 0
                    && Arrays.asList(names).contains(v.getResources().getResourceEntryName(v.getId()))) {
                texts.add(v.getText().toString());
            }
        }
        return texts;
    }

    /** The views of this type under root. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
