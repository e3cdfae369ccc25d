/*
 * A single Robolectric test that resolves the package's launch intent, builds that activity
 * through setup, and prints its class name and then every leaf view of its content tree, one per
 * line. It asserts nothing; the output is only there to be read.
 */
package com.garvabex.phoneClapFinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, under Robolectric: launches the launcher activity and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent()
                .getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println(screen.getLocalClassName() + ":");
        print(screen.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // Groups are walked recursively, and only the leaves are printed.
        if (view instanceof ViewGroup && !(view instanceof TextView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
            return;
        }
        // CompoundButton is a TextView subclass, so it must be tested first or a check box would
        // print its label instead of its state.
        String shown = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x]" : "[ ]")
                : view instanceof TextView ? ((TextView) view).getText().toString()
                : view instanceof SeekBar ? ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax() : "";
        // "(hidden)" marks both invisible and gone views.
        System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + shown
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
    }
}
