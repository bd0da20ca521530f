package com.obdelor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import gameserver.GameServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, against the game server stand-in, and prints what
 * the screen shows: mvn test -Dtest=Launch (the plain test run leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        GameServer server = new GameServer();
        try {
            Activity app = ObdelorTest.launch();
            System.out.println("Title: " + app.getTitle());
            show(app.findViewById(android.R.id.content));
        } finally {
            server.stop();
        }
    }

    private static void show(View view) {
        if (view instanceof WebView) {
            System.out.println("Page: " + ((WebView) view).getUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId())
                    + ": " + (text.getText().length() > 0 ? text.getText() : text.getHint()));
        }
    }
}
