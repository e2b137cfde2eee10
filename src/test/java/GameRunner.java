import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet S in MicroEmulator's headless host, inside this JVM, and drives it the way a
 * player does: through MainCanvas.instance.keyPressed/keyReleased. The record store is kept in
 * files under target/test-home, so a second start sees what the first one saved.
 */
final class GameRunner {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final File HOME = new File("target/test-home");
    static final String JAD = "target/restaurant.jad";

    private GameRunner() {
    }

    /** Clears the record store of earlier runs; call once before the first start of a test. */
    static void clearRecords() {
        System.setProperty("user.home", HOME.getAbsolutePath());
        delete(HOME);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** A JAD like the built one, with one attribute replaced (value null drops it). */
    static String jadWith(String name, String value) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : new String(java.nio.file.Files.readAllBytes(new File(JAD).toPath())).split("\n")) {
            if (!line.startsWith(name + ":")) {
                sb.append(line).append('\n');
            }
        }
        if (value != null) {
            sb.append(name).append(": ").append(value).append('\n');
        }
        File f = File.createTempFile("game", ".jad");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write(sb.toString());
        }
        return f.getPath();
    }

    /** Starts S with the given JAD and waits until its loop runs. */
    static void start(String jad) throws Exception {
        System.setProperty("user.home", HOME.getAbsolutePath());
        // a phone starts each run in a fresh VM; here the last run's statics stay, so these are
        // cleared for the waits below to see this run's start
        MainCanvas.instance = null;
        MainCanvas.startupComplete = false;
        MainCanvas.titleReady = false;
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", jad, "S"});
        // a player's first key comes after the canvas is shown; the frames let the loop take the
        // showNotify, which clears the key queue
        waitFor(() -> MainCanvas.instance != null && MainCanvas.startupComplete && MainCanvas.instance.isShown(), 10000);
        frames(5);
    }

    /** Starts the game and leaves the title for the main menu. */
    static void startToMenu() throws Exception {
        start(JAD);
        waitFor(() -> MainCanvas.titleReady, 10000);
        press(FIRE);
        waitFor(() -> MainCanvas.hasSelection, 15000);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition c, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the game loop has run n more frames. */
    static void frames(int n) throws InterruptedException {
        final int target = MainCanvas.frameNumber + n;
        waitFor(() -> MainCanvas.frameNumber >= target || MainCanvas.gameThread == null, 5000);
    }

    /**
     * A key press and release, with the frames a player's press takes. A press that never reached
     * processKey (the loop cleared its queue at a screen switch) is pressed again, as a player
     * presses again when nothing happened.
     */
    static void press(int key) throws InterruptedException {
        for (int tries = 0; tries < 3; tries++) {
            // a player presses once the screen's keys are live: no screen switch is running, the
            // smoothed clock has passed each binding's readyAt and, no longer ahead of the real
            // clock, does not step back below it
            waitFor(() -> {
                int now = MainCanvas.elapsedTime;
                for (int i = 0; i < MainCanvas.keyBindingCount; i++) {
                    if (MainCanvas.keyBindings[i].readyAt >= now) {
                        return false;
                    }
                }
                return !MainCanvas.transitioning && now <= MainCanvas.rawTime || MainCanvas.gameThread == null;
            }, 10000);
            boolean title = MainCanvas.titleScreen;
            MainCanvas.lastKeyEvent[0] = 0;                   // processKey stores each key it takes here
            MainCanvas.instance.keyPressed(key);
            frames(3);
            // the title's own key press every frame overwrites the store, but the title's key leaves the title
            boolean taken = MainCanvas.lastKeyEvent[0] == key + 50 || title != MainCanvas.titleScreen
                    || (MainCanvas.inputMode & 1) != 0 || MainCanvas.gameThread == null;
            MainCanvas.instance.keyReleased(key);
            frames(10);
            if (taken) {
                return;
            }
        }
    }

    /** Stops the game loop with the system pause (S.pauseApp), then lets draw paint on a black 128x160 frame. */
    static Image drawnWithTheLoopStopped(Runnable draw) throws InterruptedException {
        MainCanvas.midlet.pauseApp();
        int frame;
        do {
            frame = MainCanvas.frameNumber;
            Thread.sleep(300);
        } while (frame != MainCanvas.frameNumber);
        Image image = Image.createImage(128, 160);
        MainCanvas.graphics = image.getGraphics();
        MainCanvas.graphics.setColor(0);
        MainCanvas.graphics.fillRect(0, 0, 128, 160);
        draw.run();
        return image;
    }

    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** The system's resume after drawnWithTheLoopStopped: S.startApp and the canvas shown again. */
    static void resume() throws InterruptedException {
        MainCanvas.midlet.startApp();
        Thread.sleep(300);
        MainCanvas.instance.showNotify();
        frames(10);
    }

    /** The MIDlet's own exit: S.destroyApp. */
    static void destroy() {
        MainCanvas.midlet.destroyApp(true);
    }

    /** S.destroyApp, then waits until the game loop has ended (so a restart does not race it). */
    static void destroyAndWait() throws InterruptedException {
        Thread loop = MainCanvas.gameThread;
        destroy();
        if (loop != null) {
            loop.join(5000);
        }
        // lets the emulator's display thread finish the old canvas's last paints before a restart
        Thread.sleep(300);
    }
}
