// Stand-in for the Minecraft class of this intermediary name: only the members the mod calls, and
// the game's part that the mod relies on: the render-thread loop, 20 ticks a second, a GLFW window
// whose frame is drawn in software (Java2D) and shown with glDrawPixels, and window input to the
// open screen. Tests make it with no window and call its frame and input members directly.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.imageio.ImageIO;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** The game client. GUI scale 1: scaled coordinates are window pixels. */
public final class class_310 {
    private static final class_9779 DELTA = new class_9779() { };
    private static final long TICK_NANOS = 50_000_000L;
    private static class_310 instance;

    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    private final class_1041 window;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final int width = 960;
    private final int height = 540;
    private double mouseX;
    private double mouseY;
    private int heldButton = -1;
    private int lastClickButton = -1;
    private long lastClickMillis;
    private BufferedImage lastFrame;

    public class_310(boolean windowed) {
        instance = this;
        RenderSystem.initRenderThread();
        window = windowed ? new class_1041(openWindow()) : null;
    }

    public static class_310 method_1551() { return instance; }

    public class_1041 method_22683() { return window; }

    /** Sets the screen: the old one is removed, the new one initialised, then AFTER_INIT. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen == null) return;
        screen.fabricEvents.clear();
        screen.field_22787 = this;
        screen.field_22789 = width;
        screen.field_22790 = height;
        screen.field_22793 = field_1772;
        screen.method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, width, height);
    }

    public void execute(Runnable task) {
        if (RenderSystem.isOnRenderThread()) task.run();
        else tasks.add(task);
    }

    /** One client tick: queued tasks, END_CLIENT_TICK, the screen's tick. */
    public void tick() {
        // Queued tasks run only at a tick here; the game also drains them every frame.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (field_1755 != null) field_1755.method_25393();
    }

    /** One frame: the game view, the HUD elements, then the open screen and its after-render listeners. */
    public BufferedImage render() {
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        class_332 context = new class_332(frame);
        // A plain fill where the game draws the world.
        context.method_25294(0, 0, width, height, 0xFF6B8E4E);
        for (HudElement element : HudElementRegistry.ELEMENTS) element.render(context, DELTA);
        class_437 screen = field_1755;
        if (screen != null) {
            // Tick delta is always 0 here; the game passes the partial tick.
            screen.method_25394(context, (int) mouseX, (int) mouseY, 0f);
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, context, (int) mouseX, (int) mouseY, 0f);
        }
        return lastFrame = frame;
    }

    public void onMouseButton(int button, boolean pressed) {
        class_11909 click = new class_11909(mouseX, mouseY, button);
        class_437 screen = field_1755;
        if (!pressed) {
            heldButton = -1;
            if (screen != null && ScreenMouseEvents.allowMouseRelease(screen).invoker().allowMouseRelease(screen, click)) {
                screen.method_25406(click);
            }
            return;
        }
        long now = System.currentTimeMillis();
        boolean doubled = button == lastClickButton && now - lastClickMillis < 250;
        lastClickButton = button;
        lastClickMillis = now;
        heldButton = button;
        if (screen != null && ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, click)) {
            screen.method_25402(click, doubled);
        }
    }

    /** A move; with a button held it is also a drag. */
    public void onCursorPos(double x, double y) {
        double dx = x - mouseX;
        double dy = y - mouseY;
        mouseX = x;
        mouseY = y;
        class_437 screen = field_1755;
        if (screen == null) return;
        screen.method_16014(x, y);
        class_11909 click = new class_11909(x, y, heldButton);
        if (heldButton >= 0 && ScreenMouseEvents.allowMouseDrag(screen).invoker().allowMouseDrag(screen, click, dx, dy)) {
            screen.method_25403(click, dx, dy);
        }
    }

    public void onScroll(double horizontal, double vertical) {
        if (field_1755 != null) field_1755.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    public void onKey(int key, int scancode, int action, int mods) {
        if (key == GLFW.GLFW_KEY_F2 && action == GLFW.GLFW_PRESS) {
            screenshot();
            return;
        }
        if (field_1755 == null) return;
        class_11908 event = new class_11908(key, scancode, mods);
        if (action == GLFW.GLFW_RELEASE) field_1755.method_16803(event);
        else field_1755.method_25404(event);
    }

    public void onChar(int codepoint, int mods) {
        if (field_1755 != null) field_1755.method_25400(new class_11905(codepoint, mods));
    }

    private void screenshot() {
        try {
            // Named by epoch milliseconds, unlike the game's date-and-time screenshot names.
            File file = new File("screenshots", System.currentTimeMillis() + ".png");
            file.getParentFile().mkdirs();
            ImageIO.write(lastFrame, "png", file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private long openWindow() {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW did not start");
        // Unlike the game's window, this one cannot be resized, so width and height stay fixed.
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
        long handle = GLFW.glfwCreateWindow(width, height, "Minecraft (stand-in)", 0, 0);
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        GLFW.glfwSetMouseButtonCallback(handle, (w, button, action, mods) -> onMouseButton(button, action == GLFW.GLFW_PRESS));
        GLFW.glfwSetCursorPosCallback(handle, (w, x, y) -> onCursorPos(x, y));
        GLFW.glfwSetScrollCallback(handle, (w, h, v) -> onScroll(h, v));
        GLFW.glfwSetKeyCallback(handle, (w, key, scancode, action, mods) -> onKey(key, scancode, action, mods));
        GLFW.glfwSetCharModsCallback(handle, (w, codepoint, mods) -> onChar(codepoint, mods));
        return handle;
    }

    /** The loop on the render thread: input, a tick every 50 ms, a frame at most every 16 ms. */
    public void run() {
        long handle = window.method_4490();
        long nextTick = System.nanoTime();
        while (!GLFW.glfwWindowShouldClose(handle)) {
            GLFW.glfwWaitEventsTimeout(1 / 60.0);
            // At most one tick per pass; the game runs several in one frame to catch up, while
            // here a backlog is worked off over later passes.
            if (System.nanoTime() >= nextTick) {
                tick();
                nextTick += TICK_NANOS;
            }
            int[] argb = ((DataBufferInt) render().getRaster().getDataBuffer()).getData();
            GL11.glRasterPos2f(-1, 1);
            GL11.glPixelZoom(1, -1);
            GL11.glDrawPixels(width, height, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, argb);
            GLFW.glfwSwapBuffers(handle);
        }
    }
}
