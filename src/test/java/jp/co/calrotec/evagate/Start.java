/*
 * Runs the app as a user would, from the command line. start sets the phone's SIM from -Dsim,
 * queues the -Dpress labels, and empties target/start. It then runs WallPaperSet once for a
 * launcher tap, or once for each link, and copies whatever landed in the download folder into
 * target/start. run loops through rounds of settling, printing new toasts, printing new dialogs
 * and pressing at most one button, and following started intents, some of them by a nested run.
 * The queue and the printed and toast counters are shared by all runs, so each toast and dialog is
 * printed once and labels are used in the order given.
 */
package jp.co.calrotec.evagate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric plays Android's part for the app, as a phone would, and no more. It taps
 * the launcher icon, or opens each link in turn, prints what the user would see and what leaves the
 * app, presses the given dialog buttons, and shows the live wallpaper when the app opens its chooser.
 *
 *   mvn -q test -Dtest=Start [-Dlink="LINK [LINK ...]"] [-Dpress="LABEL,LABEL"] [-Dtype=TEXT] [-Dsim=SERIAL]
 *
 * -Dsim= with nothing after it means no SIM card. Its name matches none of surefire's patterns, so
 * plain `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Used when -Dsim is not given at all; an empty -Dsim means no SIM instead.
     */
    private static final String DEFAULT_SIM = "8981100000000000001";
    /**
     * Relative to the working directory; it is emptied at each start so that it shows only this
     * run's output.
     */
    private static final File OUT = new File("target/start");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Labels are used strictly in order: only the head can be pressed, so a label that the current
     * dialog lacks waits for a later dialog.
     */
    private final Deque<String> presses = new ArrayDeque<>();
    /**
     * Dialogs already printed; getShownDialogs keeps returning old dialogs on later rounds.
     */
    private final Set<Dialog> printed = new HashSet<>();
    /**
     * Number of shown toasts already printed; the shadow's list keeps every toast, so each round
     * prints only the entries from this index on.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        String sim = System.getProperty("sim", DEFAULT_SIM);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("NTT DOCOMO");
        // An empty serial marks the SIM absent, but the empty serial is still set.
        shadowOf(telephony).setSimState(sim.isEmpty() ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimSerialNumber(sim);
        System.out.println("phone: " + (sim.isEmpty() ? "no SIM card" : "SIM card " + sim));
        String press = System.getProperty("press", "");
        if (!press.isEmpty()) {
            // For example "OK,Cancel" queues OK and then Cancel; each must equal a button's text
            // exactly.
            presses.addAll(Arrays.asList(press.split(",")));
        }
        OUT.mkdirs();
        for (File old : OUT.listFiles()) {
            old.delete();
        }

        String links = System.getProperty("link", "").trim();
        if (links.isEmpty()) {
            System.out.println("taps the launcher icon");
            run(WallPaperSet.class, new Intent(Intent.ACTION_MAIN));
        }
        // Links are split on whitespace and run one after another, sharing the same presses and
        // counters.
        for (String link : links.isEmpty() ? new String[0] : links.split("\\s+")) {
            System.out.println("opens " + link);
            run(WallPaperSet.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }

        // listFiles gives null when the folder was never created, that is, when nothing was saved.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "download").listFiles();
        for (File file : saved == null ? new File[0] : saved) {
            Files.copy(file.toPath(), new File(OUT, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("saved: download/" + file.getName() + " (" + file.length() + " bytes), copied to " + OUT + "/");
        }
    }

    /** Starts an activity of the app and plays the user's and Android's part until nothing more happens. */
    private void run(Class<? extends Activity> activity, Intent intent) throws Exception {
        // Makes the intent explicit for the given activity; intents from a nested run already name
        // it.
        intent.setClass(app, activity);
        Activity screen = Robolectric.buildActivity(activity, intent).setup().get();
        boolean more = true;
        // A round that pressed a button or started anything gets another round, since either can
        // bring new toasts, dialogs or intents; the loop ends after a round in which nothing
        // happened.
        while (more) {
            settle();
            more = false;
            // For example, with 3 toasts shown and 1 printed, this prints entries 1 and 2 and
            // leaves toasts at 3.
            for (Toast toast : shadowOf(app).getShownToasts().subList(toasts, shadowOf(app).getShownToasts().size())) {
                // Toast has no public getter for its text, so the shadow's text field is read by
                // reflection.
                System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
                toasts++;
            }
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && printed.add(dialog)) {
                    print((AlertDialog) dialog);
                }
                // Only one press per round: the click can dismiss or show dialogs, so the list is
                // scanned afresh after the next settle.
                if (dialog instanceof AlertDialog && dialog.isShowing() && press((AlertDialog) dialog)) {
                    more = true;
                    break;
                }
            }
            // Drains every recorded start; the update part sets more after each one, so any start
            // forces another round.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; more = true) {
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                    System.out.println("starts " + started.getComponent().getShortClassName());
                    // Recursion: the nested run plays that activity to its end before this loop
                    // goes on.
                    run(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
                } else if ("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER".equals(started.getAction())) {
                    System.out.println("live-wallpaper chooser");
                    showWallpaper();
                } else {
                    System.out.println("leaves the app: " + started.getAction() + " " + started.getDataString());
                }
            }
        }
        if (screen.isFinishing()) {
            System.out.println(activity.getSimpleName() + " closes");
        }
    }

    /** Runs what the main thread has to do and waits for the app's background download; the tests use it too. */
    static void settle() throws InterruptedException {
        // Android's AsyncTask pool is a ThreadPoolExecutor, whose counters show whether any task
        // is still running or waiting.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // do-while runs the looper at least once even when no task was ever started.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Gives background threads time to run between checks of the counters.
            Thread.sleep(10);
        } while (background.getCompletedTaskCount() < background.getTaskCount());
        // A task counts as completed before the result it posted to the main thread has run, so
        // one more idle delivers it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(AlertDialog dialog) {
        ShadowAlertDialog shadow = shadowOf(dialog);
        // The title is shown in brackets only when it is not empty.
        System.out.println("dialog: " + (TextUtils.isEmpty(shadow.getTitle()) ? "" : "[" + shadow.getTitle() + "] ") + shadow.getMessage());
        if (shadow.getView() instanceof EditText) {
            System.out.println("  field: " + ((EditText) shadow.getView()).getText());
        }
        for (Button button : buttons(dialog)) {
            System.out.println("  button: " + button.getText());
        }
    }

    /** Presses the next -Dpress label when the dialog has that button, typing -Dtype first. */
    private boolean press(AlertDialog dialog) {
        for (Button button : buttons(dialog)) {
            // peek gives null once the queue is empty, and equals(null) is false, so nothing more
            // is pressed.
            if (button.getText().toString().equals(presses.peek())) {
                // The same -Dtype text is typed into every pressed dialog that has an EditText; it
                // is never used up.
                String type = System.getProperty("type");
                if (type != null && shadowOf(dialog).getView() instanceof EditText) {
                    ((EditText) shadowOf(dialog).getView()).setText(type);
                    System.out.println("types: " + type);
                }
                // The label is removed from the queue only when it is actually pressed.
                System.out.println("presses: " + presses.pop());
                button.performClick();
                return true;
            }
        }
        return false;
    }

    private static Button[] buttons(AlertDialog dialog) {
        // Drops null buttons and buttons without text, so only the buttons the dialog sets up are
        // printed or pressed, in positive, neutral, negative order.
        return Arrays.stream(new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE})
                .mapToObj(dialog::getButton)
                .filter(b -> b != null && b.getText() != null && b.getText().length() > 0)
                .toArray(Button[]::new);
    }

    /** Picks the app's own live wallpaper, as the chooser lists it, and draws it on a surface of the screen's size. */
    private void showWallpaper() throws Exception {
        Intent wallpapers = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        // The first wallpaper service that the app's own package declares; get(0) throws if there
        // is none.
        ResolveInfo info = app.getPackageManager().queryIntentServices(wallpapers, 0).get(0);
        System.out.println("  picks " + info.serviceInfo.name);
        WallpaperService service = Robolectric.setupService(Class.forName(info.serviceInfo.name).asSubclass(WallpaperService.class));
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        Bitmap frame = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("lockCanvas") ? canvas : null);
        // LiveWallPaperService draws in onSurfaceChanged, so this one call fills the frame.
        service.onCreateEngine().onSurfaceChanged(holder, PixelFormat.RGBA_8888, frame.getWidth(), frame.getHeight());
        try (OutputStream out = new FileOutputStream(new File(OUT, "wallpaper.png"))) {
            // PNG is lossless, so the quality argument has no effect here.
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  wallpaper: " + frame.getWidth() + "x" + frame.getHeight() + " frame saved as " + OUT + "/wallpaper.png");
    }
}
