/*
 * Keeps a list of projects that is created on demand. On first access the list is scanned once,
 * and entries that throw while being read are dropped; any removal is announced with a
 * CorruptProjectEvent on the located Bus. Every public method goes through projects(), so this
 * scan always runs before the first add, lookup, removal, save or copy. Projects are kept unique
 * by equals, looked up by uuid or name, and handed out as a separate list by snapshot.
 */
package com.nortatro.blueprint;

import android.support.annotation.Nullable;

import com.nortatro.blueprint.events.CorruptProjectEvent;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import timber.log.Timber;

public class BlueprintProjectGroup {

    /**
     * Stays null until projects() creates it, so read it only through that method.
     */
    private ArrayList<BlueprintProject> projects;
    /**
     * Marked transient, so default Java and Gson serialization skip it, and a deserialized group
     * scans again on first access.
     */
    private transient boolean sanitized;

    private ArrayList<BlueprintProject> projects() {
        if (projects == null) {
            projects = new ArrayList<>();
        }
        if (!sanitized) {
            // The flag is set before sanitize() runs because sanitize() itself calls projects();
            // setting it afterwards would recurse without end.
            sanitized = true;
            if (sanitize()) {
                // Locator.instance() calls Assert.uiThread, and locate throws if no Bus provider
                // is registered, so the first access needs both.
                Locator.instance().locate(Bus.class).post(new CorruptProjectEvent());
            }
        }
        return projects;
    }

    private boolean sanitize() {
        boolean removedAny = false;
        Iterator<BlueprintProject> i = projects().iterator();
        while (true) {
            boolean advanced = false;
            try {
                if (!i.hasNext()) {
                    return removedAny;
                }
                advanced = true;
                // An exception from next() or from reading the name, such as a null element, sends
                // control to the catch, which deletes the element just returned.
                BlueprintProject proj = i.next();
                Timber.v("sanitize found project named '" + proj.name + "'");
            }
            catch (Exception ex) {
                Timber.e(ex, "sanitize found corrupt project. Deleting it.");
                // The result becomes true once any element has been removed, and stays true.
                removedAny = removedAny || advanced;

                // Removal is tried only after next() was called, because Iterator.remove needs a
                // current element.
                if (advanced) {
                    i.remove();
                }
            }
        }
    }

    //region public functions
    public int size() {
        return projects().size();
    }

    public void migrateFrom(HashSet<BlueprintProject> oldProjects) {
        if (oldProjects != null && !oldProjects.isEmpty()) {
            Iterator<BlueprintProject> i = oldProjects.iterator();
            while (true) {
                boolean advanced = false;
                try {
                    if (!i.hasNext()) {
                        return;
                    }
                    advanced = true;
                    BlueprintProject proj = i.next();
                    // Each old project goes through add(), so duplicates by equals are skipped; a
                    // project whose add throws is taken out of the old set instead.
                    add(proj);
                }
                catch (Exception e) {
                    if (advanced) {
                        i.remove();
                    }
                }
            }
        }
    }

    public void add(BlueprintProject project) {
        if (project == null) {
            return;
        }
        // A linear scan by equals keeps the list free of duplicates; a null project is ignored.
        for (BlueprintProject existing : projects()) {
            if (existing.equals(project)) {
                return;
            }
        }
        projects().add(project);
    }

    @Nullable
    public BlueprintProject find(String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }
        for (BlueprintProject project : projects()) {
            // Returns the first match; a null or empty uuid matches nothing.
            if (project.uuid.equals(uuid)) {
                return project;
            }
        }
        return null;
    }

    @Nullable
    public BlueprintProject findByName(String name) {
        if (name == null) {
            return null;
        }
        for (BlueprintProject project : projects()) {
            // Unlike find, an empty name is still searched for.
            if (project.name.equals(name)) {
                return project;
            }
        }
        return null;
    }

    public boolean remove(BlueprintProject project) {
        boolean removed = false;
        if (project != null) {
            Iterator<BlueprintProject> i = projects().iterator();
            while (i.hasNext()) {
                // Keeps scanning after a match, so every equal entry is removed; the result is
                // true if at least one was.
                if (i.next().equals(project)) {
                    removed = true;
                    i.remove();
                }
            }
        }
        return removed;
    }

    public boolean remove(String uuid) {
        boolean removed = false;
        if (uuid != null && !uuid.isEmpty()) {
            Iterator<BlueprintProject> i = projects().iterator();
            while (i.hasNext()) {
                if (i.next().uuid.equals(uuid)) {
                    removed = true;
                    i.remove();
                }
            }
        }
        return removed;
    }

    public void saveAllProjectStates(GsonPrefs gsonPrefs) {
        for (BlueprintProject p : projects()) {
            p.saveState(gsonPrefs);
        }
    }

    public ArrayList<BlueprintProject> snapshot() {
        // Copies the list so callers can change the copy without touching the group; the project
        // objects themselves are shared.
        return new ArrayList<>(projects());
    }
    //endregion
}
