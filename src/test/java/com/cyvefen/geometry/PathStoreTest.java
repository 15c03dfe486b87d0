/*
 * Checks the route editor's FlaggedPose marks and plan files. switchFlag must toggle a single
 * mark, and a writeFile then readFile round trip must give back every field, compared as text().
 */
package com.cyvefen.geometry;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedList;

/** The rules the route editor's marks and plan files rest on. */
@RunWith(RobolectricTestRunner.class)
public class PathStoreTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void aMarkSwitchesOnReplacingOtherMarksAndOffAgain() {
        // Each mark starts from other flags and mode set by setFlags(16, 3). Switching it on must
        // leave only that flag with mode 0, and switching it again must clear the flags.
        for (int flag : new int[] {1, 2, 0x10000000, 0x20000000}) {
            FlaggedPose p = new FlaggedPose(1, 2);
            p.setFlags(16, 3);
            p.switchFlag(flag);
            assertEquals(flag + " 0", p.getFlags() + " " + p.getMode());
            p.switchFlag(flag);
            assertEquals(0, p.getFlags());
        }
    }

    static String text(LinkedList<FlaggedPose> l) {
        StringBuilder s = new StringBuilder();
        // Joins every pose's x, y, elevation, heading, flags and mode into one string, so one
        // assertEquals compares whole lists and shows the difference.
        for (FlaggedPose p : l) s.append(p.getX() + " " + p.getY() + " " + p.getElevation() + " " + p.getHeading() + " " + p.getFlags() + " " + p.getMode() + ";");
        return s.toString();
    }

    @Test
    public void planFileRoundTrip() throws Exception {
        LinkedList<FlaggedPose> plan = new LinkedList<>(), back = new LinkedList<>();
        FlaggedPose p = new FlaggedPose(1.5f, -2);
        // Every field of the first pose is non-zero, while the second pose keeps its defaults.
        p.setElevation(2.5f); p.setHeading(-90); p.setFlags(4, 0x0A800028);
        plan.add(p); plan.add(new FlaggedPose(3, 4));
        String f = dir.getRoot() + "/plan";
        PathStore.writeFile(f, plan);                      // ".path" is added to the name
        PathStore.readFile(f + ".path", back);
        assertEquals(text(plan), text(back));
    }
}
