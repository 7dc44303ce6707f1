package com.evdevio.mvt;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {
    @Test
    public void launcherOpensTheMainScreen() {
        grantStorage();
        launch();
        String screen = screen();
        System.out.println(screen);
        assertTrue(screen, screen.contains("tab: Popular: music"));
        assertTrue(screen, screen.contains("row: Nova Lane - Summer Lights | Nova Lane"));
        assertTrue(screen, screen.contains("left drawer: No downloaded music yet"));
        assertTrue(screen, screen.contains("right drawer: No downloaded videos yet"));
        assertTrue(screen, screen.contains("player bar: hidden"));
        assertEquals("launcher", activity.getIntent().getStringExtra("start"));
    }
}
