package com.altarel.IMP;

import com.altarel.host.Host;
import com.altarel.host.Screens;

import java.io.File;

/** Card folders of songs for the library tests, and the app started on one. */
public final class FreshApp {
    private FreshApp() {
    }

    /** First start on a fresh card with these files, EULA accepted: the Home dashboard, with the card scanned. */
    public static Screens home(File media) throws Exception {
        Host.start(media);
        return Screens.home();
    }

    /** A card folder holding tagged MP3s under Music/, named after their titles. */
    public static File card(File folder, String... titles) throws Exception {
        for (String title : titles) {
            Host.writeMp3(new File(folder, "Music/" + title + ".mp3"), title, "Band", "Album");
        }
        return folder;
    }
}
