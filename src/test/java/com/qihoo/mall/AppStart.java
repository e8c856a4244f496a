/*
 * Walks the app's screens in Robolectric. main starts each server, publishes its address as a
 * system property, and runs the start test through JUnitCore. That test builds the launcher
 * activity, prints the visible texts of its window, and follows each activity it starts until one
 * starts none. Failure traces are printed, and the exit code is 0 only when the run succeeds.
 */
package com.qihoo.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.mall.stub.AccountServer;
import com.qihoo.mall.stub.ChatServer;
import com.qihoo.mall.stub.MallServer;
import com.qihoo.mall.stub.PushServer;
import com.qihoo.mall.stub.ReportServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * Starts the app in Robolectric the way Android does: the application, then the launcher
 * activity, and each screen it goes on to, printing the texts each screen shows. The stand-in
 * servers of stubs/server answer the app's calls.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=com.qihoo.mall.AppStart -Dexec.classpathScope=test
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) throws Exception {
        // This Robolectric setting must be in place before JUnitCore starts the runner below.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        MallServer mall = new MallServer();
        System.setProperty("mall.api", mall.baseUrl());
        AccountServer accounts = new AccountServer();
        System.setProperty("accounts.server", accounts.address());
        PushServer push = new PushServer();
        System.setProperty("push.lookup", push.lookupUrl());
        ReportServer report = new ReportServer();
        System.setProperty("report.url", report.url());
        ChatServer chat = new ChatServer();
        System.setProperty("chat.config", chat.configUrl());
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void print(View view, StringBuilder out) {
        // An invisible or gone view is skipped along with its whole subtree. A visible TextView
        // with text adds one line indented by two spaces, and a group recurses into its children
        // in order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void show(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        // Starting from the decor view prints the whole window, not only the content layout, under
        // the class-name header.
        print(activity.getWindow().getDecorView(), out);
        System.out.print(out);
    }

    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity that answers MAIN and LAUNCHER in the app's package and makes
        // the intent explicit for it.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        Intent next = launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        while (next != null) {
            Activity activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
            // The main looper is advanced two seconds after setup so that delayed posted work,
            // such as a timed move to another screen, runs before printing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            show(activity);
            next = shadowOf(activity).getNextStartedActivity();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The class comes from the intent's component name; an unknown class stops the run
            // with IllegalStateException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
