/*
 * Checks under Robolectric that every int field in every nested class of R equals the id the built
 * resources give for the same type and name, so a hand-kept R cannot drift from the packaged
 * resources.
 */
package com.pribevex.tuktuk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    /** Every id of the hand-written R is the id aapt gave the resource of that name. */
    @Test public void handWrittenIdsMatchTheBuiltResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Style resources keep dots in their names but the R field uses underscores, so
                // the lookup turns them back; for example a field Theme_App is looked up as
                // Theme.App.
                String name = "style".equals(type.getSimpleName()) ? field.getName().replace('_', '.') : field.getName();
                // getIdentifier returns 0 when no resource of that name and type exists, so a
                // stale or misspelled field fails the assertion below, with type.name as the
                // message.
                int built = context.getResources().getIdentifier(name, type.getSimpleName(), context.getPackageName());
                assertEquals(type.getSimpleName() + "." + name, field.getInt(null), built);
            }
        }
    }
}
