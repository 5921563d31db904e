package com.dralero.wila;

import android.Manifest;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralero.wila.ui.main.MainActivity;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import standin.GraphServer;
import standin.StubData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the Graph API stand-in for the whole run, and a signed-in session made the way
 * SignInActivity makes it (Facebook login, then both Firebase auths with its token).
 */
public final class TestSession {

    private static GraphServer graph;
    private static String dataDir;
    private static boolean dataChanged;

    private TestSession() {
    }

    public static synchronized void startGraph() {
        if (graph == null) {
            graph = new GraphServer();
            try {
                graph.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("wila.graph.url", graph.url());
        }
    }

    /** Signs in as the stand-ins' user (Facebook id 1001) and returns the app uid. */
    public static String signIn() {
        startGraph();
        LoginManager.getInstance().logInWithReadPermissions(null, Arrays.asList("public_profile", "user_friends"));
        String token = AccessToken.getCurrentAccessToken().getToken();
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(token));
        FirebaseAuth.getInstance(FirebaseApp.getInstance("secondary"))
                .signInWithCredential(FacebookAuthProvider.getCredential(token));
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Idles the main looper until the condition holds (work on Rx io threads), at most 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The last value the stream gives at once (read back from the stand-ins), or null. */
    public static <T> T latest(Observable<T> source) {
        List<T> values = new ArrayList<>();
        source.subscribe(values::add);
        idle();
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /** The texts of the visible TextViews under the view, in child order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The Answers events logged so far, as "name {attributes}". */
    public static List<String> answers() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            events.add(item.msg);
        }
        return events;
    }

    /**
     * Starts MainActivity as after sign-in, with the location permission granted (else the maps
     * ask for it), and takes its first-run prompt off the started activities.
     */
    public static MainActivity startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(activity).getNextStartedActivity();
        return activity;
    }

    /** The profile's tab fragment of this class (the pager has made it). */
    public static <T extends Fragment> T profileTab(MainActivity activity, Class<T> tabClass) {
        idle();
        Fragment profile = activity.getSupportFragmentManager().getFragments().get(0);
        for (Fragment tab : profile.getChildFragmentManager().getFragments()) {
            if (tabClass.isInstance(tab)) {
                return tabClass.cast(tab);
            }
        }
        throw new AssertionError("no tab " + tabClass.getSimpleName());
    }

    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The value of the Maybe (null when it completes empty), idling until it ends. */
    public static <T> T await(Maybe<T> maybe) {
        final TestObserver<T> observer = maybe.test();
        idleUntil(observer::isTerminated);
        observer.assertNoErrors();
        return observer.values().isEmpty() ? null : observer.values().get(0);
    }

    /**
     * Points the stand-ins (system property stubs.data) at a copy of their data in which the file
     * name holds content; restoreData() points them back.
     */
    public static void useData(String name, String content) throws IOException {
        File dir = Files.createTempDirectory("stubs-data").toFile();
        for (String file : new String[]{"database.json", "facebook.json", "places.json", "remote_config.json"}) {
            Files.write(new File(dir, file).toPath(), StubData.read(file).getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(dir, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        if (!dataChanged) {
            dataDir = System.getProperty("stubs.data");
            dataChanged = true;
        }
        System.setProperty("stubs.data", dir.getPath());
    }

    public static void restoreData() {
        if (!dataChanged) {
            return;
        }
        if (dataDir == null) {
            System.clearProperty("stubs.data");
        } else {
            System.setProperty("stubs.data", dataDir);
        }
        dataChanged = false;
    }
}
