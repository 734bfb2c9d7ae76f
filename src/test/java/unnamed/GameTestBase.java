/*
 * Before each test, installs MicroEmulator's J2SE device once per JVM, then builds a new Game and
 * an offscreen 240x320 graphics context. Tests step the game by calling tick and paint themselves,
 * one frame per call, and each key helper sends a key and then runs one frame.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the game headless on MicroEmulator's J2SE device, with the project's 240x320 descriptor. */
public abstract class GameTestBase {
    protected Game game;
    protected RomanceScene romance;
    private Graphics screen;

    @Before
    public void startGame() throws Exception {
        // The device is set only once, so later tests in the same JVM reuse it.
        if (DeviceFactory.getDevice() == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    // Resources load from the classpath next to Game.
                    return Game.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            DeviceFactory.setDevice(DeviceImpl.create(context, Game.class.getClassLoader(), "device/240x320.xml",
                    J2SEDevice.class));
            // Resources are looked up through the current MIDlet.
            new GameMIDlet();
        }
        game = new Game();
        romance = game.romance;
        // Paints go to this offscreen image instead of a display.
        screen = Image.createImage(240, 320).getGraphics();
    }

    /** Runs the loop as the game thread does: a tick, then a paint. */
    protected void frames(int count) {
        for (int i = 0; i < count; ++i) {
            game.tick();
            game.paint(screen);
        }
    }

    protected void press(int gameAction) {
        // getKeyCode turns a game action into the device key that keyPressed expects.
        game.keyPressed(game.getKeyCode(gameAction));
        frames(1);
    }

    protected void pressKey(int keyCode) {
        game.keyPressed(keyCode);
        frames(1);
    }

    /** Frames until the dialog box now showing has timed out. */
    protected void waitDialog() {
        // Capped at 300 frames, so a box that never ends cannot hang the test.
        for (int i = 0; i < 300 && game.dialogOn; ++i) {
            frames(1);
        }
    }

    /**
     * The same key code Game treats as back.
     */
    protected static final int BACK = -7;
    protected static final int FIRE = Canvas.FIRE;
}
