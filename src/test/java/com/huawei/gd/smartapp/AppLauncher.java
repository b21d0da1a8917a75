/*
 * Runs as a single test: launches the app with no permissions granted, then for each non-blank
 * line of the calls file invokes the named public jsSDK method by reflection and prints what
 * followed. After launch and after each call, report settles the app and prints new javascript:
 * loads, the newest toast if the toast count grew, each newly shown dialog, and every started
 * activity.
 */
package com.huawei.gd.smartapp;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: launches it under Robolectric as Android would, then plays the page's part
 * for each line of the file named by -Dcalls, a JSON array of a jsSDK method's name and its
 * arguments, and prints what followed. Run: mvn -q test -Dtest=AppLauncher -Dcalls=FILE
 */
public class AppLauncher extends AppHarness {
    /**
     * Counts already reported, so each report prints only what is new since the previous one.
     */
    private int toasts;
    private int dialogs;

    @Test
    public void run() throws Exception {
        launch();
        System.out.println("launched: " + main.getClass().getSimpleName() + " showing " + page.getUrl());
        report();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JsonArray call = JsonParser.parseString(line).getAsJsonArray();
            // Element 0 is the method name and the rest become arguments, each read as a string;
            // for example ["readIdCard","onCard"] calls readIdCard with one argument.
            Object[] args = new Object[call.size() - 1];
            for (int i = 0; i < args.length; i++) {
                args[i] = call.get(i + 1).getAsString();
            }
            System.out.println("> " + line);
            // Lookup goes by name and argument count only, so every parameter of the chosen method
            // must accept a String.
            Object returned = find(call.get(0).getAsString(), args.length).invoke(jsSDK(), args);
            if (returned != null) {
                System.out.println("  returned: " + returned);
            }
            report();
        }
    }

    /**
     * getMethods lists public methods, inherited ones included; when overloads share a name and
     * count the first one listed wins.
     */
    private Method find(String name, int argCount) throws NoSuchMethodException {
        for (Method method : jsSDK().getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argCount) {
                return method;
            }
        }
        throw new NoSuchMethodException(name + " with " + argCount + " arguments");
    }

    private void report() {
        int before = jsCalls.size();
        settle();
        for (String url : jsCalls.subList(before, jsCalls.size())) {
            System.out.println("  page loads: " + url);
        }
        // Only the latest toast text is printed, so two toasts in one step show as one line with
        // the newer text.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Starting from the count already reported prints only dialogs shown since the last
        // report.
        for (Dialog dialog : shown.subList(dialogs, shown.size())) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("  dialog: " + (message == null ? dialog : message.getText()));
        }
        dialogs = shown.size();
        // nextStarted removes each intent as it is read, so looping until null drains the queue.
        for (Intent started = nextStarted(); started != null; started = nextStarted()) {
            System.out.println("  started: " + started);
        }
    }
}
