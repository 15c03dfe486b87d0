/*
 * Keeps an ordered list of flagged poses and moves such lists to and from files. Every access to
 * the list synchronizes on the list itself, and save hands that same list to writeFile, so a save
 * and an add never interleave. A file holds a fixed int header, an int count and then that many
 * serialized FlaggedPose objects. readFile expects exactly this layout and reads through a stream
 * that only resolves primitive types, classes directly in this package and classes directly in
 * java.lang.
 */
package com.cyvefen.geometry;

import com.cyvefen.utils.AppLogger;
import com.cyvefen.utils.BitUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.LinkedList;

public class PathStore {
    private LinkedList<FlaggedPose> points = new LinkedList<FlaggedPose>();

    public static void writeFile(String location, LinkedList<FlaggedPose> list) {
        // The extension is appended only when missing, so "a" and "a.path" both write a.path;
        // readFile adds nothing, so a caller reading back must pass the full name.
        if (!location.endsWith(".path") == true) location = location + ".path";

        ObjectOutputStream os = null;
        // Holding the list's lock keeps size() and the elements consistent while writing; save
        // passes the instance list, so this shares the lock with add and removeLast.
        synchronized (list) {

            try {
                os = new ObjectOutputStream(new FileOutputStream(new File(location)));
                // file header magic
                os.writeInt(0xCAFEBA01);
                // The count precedes the objects so readFile knows how many readObject calls to
                // make.
                os.writeInt(list.size());
                for (int i = 0; i < list.size(); i++) {
                    os.writeObject(list.get(i));
                }
            } catch (Exception e) {
                // Failures are only printed; the caller gets no signal, and a partly written file
                // may remain.
                e.printStackTrace();
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void readFile(String location, LinkedList<FlaggedPose> list) {
        ObjectInputStream is = null;
        synchronized (list) {
            // Clearing first means a mismatched header leaves the list empty, and an error part
            // way through leaves only the poses read before it.
            list.clear();
            try {
                is = openPathStream(new File(location));
                int header = is.readInt();
                if (header == 0xCAFEBA01) {
                    int size = is.readInt();
                    for (int i = 0; i < size; i++) {
                        // The stored object must be a FlaggedPose; anything else throws
                        // ClassCastException, which the catch below logs.
                        FlaggedPose p = (FlaggedPose) is.readObject();
                        list.add(p);
                    }
                }
            } catch (Exception e) {
                AppLogger.logError(e.toString());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Wraps the file in an object stream whose resolveClass strips array dimensions and then
     * admits only primitive types or names accepted by isPathClass; any other class raises
     * InvalidClassException, which readFile logs.
     */
    private static ObjectInputStream openPathStream(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    Class<?> type = super.resolveClass(desc);
                    Class<?> base = type;
                    while (base.isArray()) base = base.getComponentType();
                    if (base.isPrimitive() || isPathClass(base.getName())) return type;
                    throw new InvalidClassException(desc.getName(), "unexpected class in path file");
                }
            };
        } catch (IOException badHeader) {
            // no stream took the file, so it is closed here
            in.close();
            throw badHeader;
        }
    }

    /**
     * The prefix is taken from FlaggedPose's own name with its trailing dot, so moving that class
     * moves the accepted package with it.
     */
    private static boolean isPathClass(String name) {
        String own = FlaggedPose.class.getName();
        String pkg = own.substring(0, own.lastIndexOf('.') + 1);
        // With package com.cyvefen.geometry., Pose passes but sub.X does not. Nested classes
        // use '$' and pass.
        if (name.startsWith(pkg) && name.indexOf('.', pkg.length()) < 0) return true;
        return name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0;
    }

    /**
     * Distance from the last valid point to setting, or 0 when the store is empty.
     */
    public float evaluate(Pose setting) {
        FlaggedPose current = getLastValid();
        return (current == null) ? 0 : Pose.distance(current, setting);
    }

    public void clear() {
        synchronized (points) {
            if (points.size() > 0) {
                points.clear();
            }
        }
    }

    public void add(Pose setting, int setpointMask, int mode) {
        synchronized (points) {
            FlaggedPose pose = new FlaggedPose(setting.getPosition(), setting.getOrientation());
            pose.setFlags(setpointMask, mode);
            points.add(pose);
        }
    }

    public void save(String location) {
        writeFile(location, points);
    }

    public void removeLast() {
        synchronized (points) {
            // At least one point is kept: with a single point the call does nothing.
            if (points.size() > 1) {
                points.removeLast();
            }
        }
    }

    public Pose getFirst() {
        synchronized (points) {
            if (points.size() > 0) {
                return points.getFirst();
            }
            return null;
        }
    }

    /**
     * Scans from the newest point backwards and stops at the first whose flags have bit 4 unset
     * per BitUtils.testBit. If every point has it set, the loop ends on index 0 and that oldest
     * point is returned anyway; an empty list gives null. Example: with the bit set on the last
     * two of five points, the third is returned.
     */
    public FlaggedPose getLastValid() {
        synchronized (points) {
            FlaggedPose first = null;

            for (int i = points.size() - 1; i >= 0; i--) {
                first = points.get(i);
                if (BitUtils.testBit(first.getFlags(), 4) == false) {
                    break;
                }
            }
            return first;
        }
    }

    public int size() {
        synchronized (points) {
            return points.size();
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show up in the store; the
     * lock covers only the return.
     */
    public LinkedList<FlaggedPose> getPoints() {
        synchronized (points) {
            return points;
        }
    }

}
