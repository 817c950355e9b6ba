/*
 * Hosts the BlueprintView and the projects drawer, listens on the shared Bus, and turns events
 * into action-bar changes, project bookkeeping, sharing and export. The project group is stored
 * under one GsonPrefs key, each project's State under its own key, and the active project's uuid
 * under another. onCreate registers on the bus before loadProjects, which migrates the older set
 * format and then opens or creates a project. The open project is saved when another opens, when a
 * screen is created, and on pause, right before GsonPrefs is committed.
 */
package com.nortatro.blueprint;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.nortatro.blueprint.events.ActionBarEvent;
import com.nortatro.blueprint.events.CorruptProjectEvent;
import com.nortatro.blueprint.events.FeedbackRequestedEvent;
import com.nortatro.blueprint.events.HideActionBarEvent;
import com.nortatro.blueprint.events.ProjectDeletedEvent;
import com.nortatro.blueprint.events.ProjectRenamedEvent;
import com.nortatro.blueprint.events.ProjectSharedEvent;
import com.nortatro.blueprint.events.RequestActionBarStateEvent;
import com.nortatro.blueprint.events.RequestActionBarStateEvent.ActionBarStateRequest;
import com.nortatro.blueprint.events.ScreenCreatedEvent;
import com.nortatro.blueprint.events.ShapeSelectedEvent;
import com.nortatro.blueprint.events.UndoRedoHistoryModifiedEvent;
import com.nortatro.blueprint.util.ClipboardUtil;
import com.nortatro.blueprint.util.FileUtil;
import com.nortatro.blueprint.util.StrUtil;
import com.nortatro.blueprint.util.TinyUrlUtil;
import com.nortatro.blueprint.viewcore.BlueprintElement;
import com.nortatro.blueprint.viewcore.BlueprintIcon;
import com.nortatro.blueprint.viewcore.BlueprintLine;
import com.nortatro.blueprint.viewcore.BlueprintOval;
import com.nortatro.blueprint.viewcore.BlueprintRect;
import com.nortatro.blueprint.viewcore.BlueprintText;
import com.nortatro.blueprint.viewcore.BlueprintView;
import com.nortatro.blueprint.web.ParseService;
import com.nortatro.blueprint.web.model.ParseProject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import io.doorbell.android.Doorbell;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import timber.log.Timber;

/**
 * The start: hosts the BlueprintView and the projects drawer, joins them to the bus and the
 * action bar, and keeps the projects in GsonPrefs.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Key of the stored BlueprintProjectGroup, the list the drawer shows.
     */
    private static final String PROJECT_GROUP_KEY = "PROJECT_GROUP";
    /**
     * Key of the uuid of the last opened project; loadProjects reads it to reopen that project.
     */
    private static final String ACTIVE_PROJECT_KEY = "ACTIVE_PROJECT_UUID";
    /**
     * Where older versions kept the projects, as a HashSet<BlueprintProject>.
     */
    private static final String OLD_PROJECTS_KEY = "PROJECTS";
    /**
     * Key handed to gsonPrefs().performOnce; first-launch tracking depends on its result.
     */
    private static final String FIRST_LAUNCH_KEY = "FIRST_LAUNCH_TRACKED";
    /**
     * Subdirectory of getFilesDir() that holds exports; an export overwrites files of the same
     * name.
     */
    private static final String EXPORT_DIR = "export";
    /**
     * Must match the authority of the FileProvider declared for the app, or getUriForFile throws.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.nortatro.blueprint.fileprovider";

    /**
     * The three shape arrays are parallel. Index i of SHAPE_ITEM_IDS, SHAPE_NAMES and SHAPE_TYPES
     * names one shape; for example, index 2 is the line menu item, its title and BlueprintLine.
     * Keep the arrays in step when adding a shape.
     */
    private static final int[] SHAPE_ITEM_IDS = { R.id.shape_rect, R.id.shape_oval, R.id.shape_line,
            R.id.shape_text, R.id.shape_icon };
    private static final int[] SHAPE_NAMES = { R.string.shape_rect, R.string.shape_oval,
            R.string.shape_line, R.string.shape_text, R.string.shape_icon };
    private static final Class<?>[] SHAPE_TYPES = { BlueprintRect.class, BlueprintOval.class,
            BlueprintLine.class, BlueprintText.class, BlueprintIcon.class };

    /**
     * Collects resources that can be freed; it is registered in the Locator in onCreate and
     * dispatched on trim or low memory.
     */
    private final FreeableResources.ResourceRegistrarImpl registrar =
            new FreeableResources.ResourceRegistrarImpl(null);

    private BlueprintView blueprintView;
    private DrawerScrollView drawer;
    private BlueprintProjectGroup projects;
    private BlueprintProject activeProject;

    /**
     * Decides which menu items onPrepareOptionsMenu shows; only RequestActionBarStateEvent changes
     * it.
     */
    private ActionBarStateRequest actionBarState = ActionBarStateRequest.NORMAL;
    /**
     * Copies of the history sizes from the last UndoRedoHistoryModifiedEvent; a size of zero
     * disables the matching menu item.
     */
    private int undoHistorySize;
    private int redoHistorySize;

    //region lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the layout is inflated, so it is already in the Locator while the
        // views are built.
        Locator.instance().register(FreeableResources.ResourceRegistrar.class,
                BlueprintApplication.<FreeableResources.ResourceRegistrar>instanceProvider(registrar));

        setContentView(R.layout.activity_main);
        blueprintView = (BlueprintView) findViewById(R.id.main_blueprint);
        drawer = (DrawerScrollView) findViewById(R.id.main_drawer);
        drawer.setBlueprintView(blueprintView);
        findViewById(R.id.main_drawer_new_project).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newProject();
                drawer.closeDrawer(true, null);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Registering before loadProjects means any event posted while the first project is
        // restored already reaches the subscribers here.
        bus().register(this);
        loadProjects();
        // getIntent covers a link that launched the activity; onNewIntent covers links that arrive
        // while it exists.
        openSharedLink(getIntent());

        ParseAnalyticsDispatcher analytics = analytics();
        analytics.trackAppOpened();
        if (gsonPrefs().performOnce(FIRST_LAUNCH_KEY)) {
            analytics.trackFirstLaunch();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openSharedLink(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        analytics().sendBuffer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Order matters: every project state and the group are put into GsonPrefs first, and then
        // commit writes them out.
        saveAllProjects();
        gsonPrefs().commit();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no bus event is delivered to a destroyed
        // activity.
        bus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Both memory callbacks free the same registered resources, whatever the trim level.
        registrar.dispatch();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        registrar.dispatch();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with the drawer closed does the activity handle
        // it.
        if (drawer.isOpen()) {
            drawer.closeDrawer(true, null);
        } else {
            super.onBackPressed();
        }
    }
    //endregion

    //region action bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In the NORMAL state the creation items show; in any other state the selection items
        // (link, copy, deselect, edit) show instead.
        boolean normal = actionBarState == ActionBarStateRequest.NORMAL;
        Class<? extends BlueprintElement> selectedType = blueprintView.getSelectedElementType();

        MenuItem shape = menu.findItem(R.id.action_shape);
        shape.setVisible(normal);
        // The shape item's title names the current shape type; a type missing from SHAPE_TYPES
        // leaves the title unchanged.
        for (int i = 0; i < SHAPE_TYPES.length; i++) {
            if (SHAPE_TYPES[i] == blueprintView.getShapeType()) {
                shape.setTitle(SHAPE_NAMES[i]);
            }
        }

        menu.findItem(R.id.action_presentation).setVisible(normal);
        menu.findItem(R.id.action_export).setVisible(normal);
        // Delete shows in every non-normal state and also during presentation mode.
        menu.findItem(R.id.action_delete).setVisible(!normal || blueprintView.isPresentationMode());
        // Edit appears only when the selected element is a text or an icon.
        menu.findItem(R.id.action_edit).setVisible(!normal
                && (selectedType == BlueprintText.class || selectedType == BlueprintIcon.class));
        menu.findItem(R.id.action_link).setVisible(!normal);
        menu.findItem(R.id.action_copy).setVisible(!normal);
        menu.findItem(R.id.action_deselect).setVisible(!normal);
        menu.findItem(R.id.action_undo).setEnabled(undoHistorySize > 0);
        menu.findItem(R.id.action_redo).setEnabled(redoHistorySize > 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            drawer.toggleDrawer(true, null);
            return true;
        }
        if (id == R.id.action_export) {
            exportActiveProject();
            return true;
        }
        // Shape items are handled here rather than posted as ActionBarEvent; invalidating the menu
        // refreshes the shape title.
        for (int i = 0; i < SHAPE_ITEM_IDS.length; i++) {
            if (SHAPE_ITEM_IDS[i] == id) {
                bus().post(new ShapeSelectedEvent(SHAPE_TYPES[i].asSubclass(BlueprintElement.class)));
                supportInvalidateOptionsMenu();
                return true;
            }
        }
        // Otto delivers to subscribers inside post, so a subscriber's eventHandled flag is already
        // set when it is read below; unclaimed ids fall through to super.
        ActionBarEvent event = new ActionBarEvent(id);
        bus().post(event);
        // Presentation mode changes whether delete is visible, so the menu is rebuilt after the
        // event is handled.
        if (id == R.id.action_presentation) {
            supportInvalidateOptionsMenu();
        }
        return event.eventHandled || super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onRequestActionBarState(RequestActionBarStateEvent event) {
        // Showing the bar here also undoes an earlier HideActionBarEvent.
        actionBarState = event.state;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        supportInvalidateOptionsMenu();
    }

    @Subscribe
    public void onHideActionBar(HideActionBarEvent event) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Subscribe
    public void onUndoRedoHistoryModified(UndoRedoHistoryModifiedEvent event) {
        undoHistorySize = event.undoHistorySize;
        redoHistorySize = event.redoHistorySize;
        supportInvalidateOptionsMenu();
    }
    //endregion

    //region projects
    /**
     * The projects in the group; the objects are shared, the list is a copy.
     */
    public ArrayList<BlueprintProject> getProjectsSnapshot() {
        return projects.snapshot();
    }

    /**
     * The open project, with its state taken from what the view shows now.
     */
    public BlueprintProject getActiveProject() {
        // Each call overwrites the project's in-memory State with what the view shows. Callers
        // therefore get the latest edits, which holds only while the view displays this project.
        activeProject.setState(new BlueprintView.State(blueprintView));
        return activeProject;
    }

    private void loadProjects() {
        GsonPrefs gsonPrefs = gsonPrefs();
        // Null when no group has been stored yet, as on a first run.
        projects = gsonPrefs.get(PROJECT_GROUP_KEY, BlueprintProjectGroup.class);
        if (projects == null) {
            projects = new BlueprintProjectGroup();
        }
        // Projects stored in the older format are merged into the group. The old key is then
        // removed, so the migration runs once, and saveGroup persists the merged group.
        HashSet<BlueprintProject> oldProjects = gsonPrefs.getGeneric(OLD_PROJECTS_KEY,
                new TypeToken<HashSet<BlueprintProject>>() {}.getType());
        if (oldProjects != null) {
            projects.migrateFrom(oldProjects);
            gsonPrefs.remove(OLD_PROJECTS_KEY);
            saveGroup();
        }

        // When the stored uuid matches no project, the first project in snapshot order opens; with
        // an empty group, a new project is made.
        BlueprintProject active = projects.find(gsonPrefs.get(ACTIVE_PROJECT_KEY, String.class));
        if (active == null && projects.size() > 0) {
            active = projects.snapshot().get(0);
        }
        if (active == null) {
            newProject();
        } else {
            openProject(active);
        }
    }

    /**
     * Saves the open project, then makes this one the open project.
     */
    private void setActiveProject(BlueprintProject project) {
        // activeProject is null on the first open and after the active project is deleted, so a
        // deleted project's state is never written back.
        if (activeProject != null) {
            saveActiveProject();
        }
        activeProject = project;
        // The uuid is stored so the next launch reopens this project.
        gsonPrefs().put(ACTIVE_PROJECT_KEY, project.uuid);
    }

    private void openProject(BlueprintProject project) {
        setActiveProject(project);
        // getState loads the State from prefs on first use; restoreTo replaces what the view
        // shows.
        project.getState(gsonPrefs()).restoreTo(blueprintView);
        // Zooming needs the view's size, so runWhenSized defers it until the view has been
        // measured.
        blueprintView.runWhenSized(new Runnable() {
            @Override
            public void run() {
                blueprintView.zoomToFitCurrentGrid();
            }
        });
        updateDrawer();
        drawer.closeDrawer(true, null);
    }

    /**
     * Starts a project with a name no other project has, on a reset canvas that gets its default
     * artboard once the view is sized.
     */
    private void newProject() {
        // setActiveProject saves the previous project before resetCompletely clears the view; this
        // order matters because saving reads the view.
        final BlueprintProject project = new BlueprintProject(uniqueProjectName());
        setActiveProject(project);
        blueprintView.resetCompletely();
        blueprintView.runWhenSized(new Runnable() {
            @Override
            public void run() {
                blueprintView.createDefaultArtboard(false);
            }
        });
        // The project is added after the reset, so saveActiveProject stores the empty canvas along
        // with the group that now contains the project.
        projects.add(project);
        saveActiveProject();
        updateDrawer();
    }

    private String uniqueProjectName() {
        String name;
        // Counting starts at size + 1 and climbs past names already taken. For example, with two
        // projects named "Project 1" and "Project 3", it tries "Project 3", finds it taken, and
        // returns "Project 4".
        int n = projects.size() + 1;
        while (projects.findByName(name = "Project " + n) != null) {
            n++;
        }
        return name;
    }

    private void saveActiveProject() {
        getActiveProject().saveState(gsonPrefs());
        saveGroup();
    }

    private void saveAllProjects() {
        // Called only for its side effect of copying the view into the active project before all
        // states are saved.
        getActiveProject();
        projects.saveAllProjectStates(gsonPrefs());
        saveGroup();
    }

    private void saveGroup() {
        gsonPrefs().put(PROJECT_GROUP_KEY, projects);
    }

    private final View.OnClickListener projectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the open project, or a view with no matching project, only closes the
            // drawer.
            BlueprintProject project = projects.find(drawer.getUuidFromProjectView(v));
            if (project != null && !project.equals(activeProject)) {
                openProject(project);
            } else {
                drawer.closeDrawer(true, null);
            }
        }
    };

    private final Runnable updateDrawerRunnable = new Runnable() {
        @Override
        public void run() {
            drawer.updateProjects(projects, projectClickListener);
        }
    };

    private void updateDrawer() {
        // The drawer rebuilds its project list only once its main content is available; until then
        // the update is deferred.
        drawer.runWhenMainContentAvailable(updateDrawerRunnable);
    }

    @Subscribe
    public void onProjectRenamed(ProjectRenamedEvent event) {
        BlueprintProject project = projects.find(event.projectUuid);
        if (project != null) {
            // Only the group is saved, because names are stored in the group and not in the
            // project's State.
            project.name = event.newName;
            saveGroup();
            updateDrawer();
        }
    }

    /**
     * When the active project is deleted, the first other project in the drawer opens, or a new
     * one when none is left.
     */
    @Subscribe
    public void onProjectDeleted(ProjectDeletedEvent event) {
        BlueprintProject project = projects.find(event.projectUuid);
        if (project == null) {
            return;
        }
        // The project's stored State is removed along with its entry, and the group is saved
        // before another project opens.
        projects.remove(project);
        project.removeState(gsonPrefs());
        saveGroup();
        if (project.equals(activeProject)) {
            // Cleared so that setActiveProject, inside openProject or newProject, does not save
            // the deleted project back into prefs.
            activeProject = null;
            BlueprintProject next = projects.find(
                    drawer.getUuidFromProjectView(drawer.firstProjectViewNotEqual(project.uuid)));
            if (next != null) {
                openProject(next);
            } else {
                newProject();
            }
        } else {
            updateDrawer();
        }
    }

    @Subscribe
    public void onScreenCreated(ScreenCreatedEvent event) {
        // Saves the project and the group as soon as a screen is added, so the stored screen count
        // stays current.
        saveActiveProject();
    }

    @Subscribe
    public void onCorruptProject(CorruptProjectEvent event) {
        Toast.makeText(this, R.string.corrupt_project, Toast.LENGTH_LONG).show();
        analytics().trackGeneralError("CorruptProject", "A stored project could not be read.");
    }
    //endregion

    //region share
    /**
     * Stores the project's state on the Parse server and hands on a link to it: shortened when
     * the shortener answers, else the long one.
     */
    @Subscribe
    public void onProjectShared(ProjectSharedEvent event) {
        BlueprintProject project = projects.find(event.projectUuid);
        if (project == null) {
            return;
        }
        // Only the active project's State can lag behind the view, so it alone is refreshed first;
        // other projects are shared as stored.
        if (project.equals(activeProject)) {
            getActiveProject();
        }
        // The State's JSON is zipped and then Base64-encoded into a single string for the Parse
        // object.
        String encoded = StrUtil.zipAndBase64Encode(project.getState(gsonPrefs()).toJson());
        parseService().createProject(ParseProject.newEncodedProject(encoded), new Callback<ParseProject>() {
            @Override
            public void success(ParseProject created, Response response) {
                // The link is the share-link base followed by the new object id; the callback also
                // receives the long link, so it can fall back to it.
                TinyUrlUtil.getTinyUrl(getString(R.string.share_link_base) + created.getObjectId(),
                        shareLinkCallback, true);
            }

            @Override
            public void failure(RetrofitError error) {
                trackHttpError(error, R.string.share_failed);
            }
        });
    }

    /**
     * Held here, since TinyUrlUtil holds it only weakly.
     */
    private final TinyUrlUtil.TinyUrlCallback shareLinkCallback = new TinyUrlUtil.TinyUrlCallback() {
        @Override
        public void onTinyUrlCreated(@NonNull String originalUrl, @Nullable String tinyUrl) {
            String link = tinyUrl != null ? tinyUrl : originalUrl;
            // The link is copied to the clipboard and also offered to other apps through a
            // chooser.
            ClipboardUtil.setPrimaryClip(MainActivity.this, getString(R.string.share_project), link);
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(send, getString(R.string.share_project)));
        }
    };

    /**
     * A link under the share-link base names a project stored on the Parse server; it is added
     * to the drawer and opened.
     */
    private void openSharedLink(Intent intent) {
        String base = getString(R.string.share_link_base);
        String link = intent.getDataString();
        // Only VIEW intents whose data starts with the share-link base are handled; the launcher
        // intent and other links return here.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || link == null || !link.startsWith(base)) {
            return;
        }
        // The id is the text after the base, up to the first '/', '?' or '#'. For example, base +
        // "abc/x?q=1" gives "abc".
        final String objectId = link.substring(base.length()).split("[/?#]")[0];
        parseService().getProject(objectId, new Callback<ParseProject>() {
            @Override
            public void success(ParseProject shared, Response response) {
                BlueprintView.State state = BlueprintView.State.fromJson(
                        StrUtil.base64DecodeAndUnzip(shared.getEncodedProject()));
                // A null State means the downloaded string could not be decoded into a project, so
                // nothing is added.
                if (state == null) {
                    Toast.makeText(MainActivity.this, R.string.open_shared_failed, Toast.LENGTH_LONG).show();
                    analytics().trackGeneralError("OpenSharedProject", "Undecodable project " + objectId);
                    return;
                }
                // A shared project gets a fresh uuid and an unused name, so opening the same link
                // twice adds two projects.
                BlueprintProject project = new BlueprintProject(uniqueProjectName());
                project.setState(state);
                projects.add(project);
                openProject(project);
            }

            @Override
            public void failure(RetrofitError error) {
                trackHttpError(error, R.string.open_shared_failed);
            }
        });
    }

    private void trackHttpError(RetrofitError error, int message) {
        Response response = error.getResponse();
        // With no HTTP response, as on a network failure, the reason falls back to the error's
        // message and the status to 0.
        analytics().trackHttpError(error.getUrl(), response != null ? response.getReason() : error.getMessage(),
                response != null ? response.getStatus() : 0);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    //endregion

    //region export, feedback
    /**
     * Writes a PNG and an SVG of every screen of the open project as files of the app, then
     * offers them to other apps.
     */
    private void exportActiveProject() {
        BlueprintView.State state = getActiveProject().getState(gsonPrefs());
        File dir = new File(getFilesDir(), EXPORT_DIR);
        dir.mkdirs();
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < state.screenCount(); i++) {
            // Each run of characters other than ASCII letters and digits becomes one underscore.
            // For example, "My plan #2" gives "My_plan_2_screen_1" for the first screen.
            String name = activeProject.name.replaceAll("[^A-Za-z0-9]+", "_") + "_screen_" + (i + 1);
            File png = new File(dir, name + ".png");
            // Each screen is rendered from the State by index, not only the one currently visible.
            Bitmap bitmap = blueprintView.screenToBitmap(state, i);
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Timber.e(e, "export failed for '" + png + "'");
                // When the PNG cannot be written, the whole screen is skipped: no SVG is written
                // and no URIs are added for it.
                continue;
            }
            File svg = new File(dir, name + ".svg");
            FileUtil.writeStringToFile(blueprintView.screenToSVG(state, i), svg.getPath());
            uris.add(FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, png));
            uris.add(FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, svg));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.action_export)));
    }

    @Subscribe
    public void onFeedbackRequested(FeedbackRequestedEvent event) {
        // The app id resource must hold a decimal number, or Long.parseLong throws.
        new Doorbell(this, Long.parseLong(getString(R.string.doorbell_app_id)),
                getString(R.string.doorbell_api_key)).show();
    }
    //endregion

    //region convenience
    private Bus bus() {
        // Each helper looks its service up in the Locator on every call instead of caching it.
        return Locator.instance().locate(Bus.class);
    }

    private GsonPrefs gsonPrefs() {
        return Locator.instance().locate(GsonPrefs.class);
    }

    private ParseService parseService() {
        return Locator.instance().locate(ParseService.class);
    }

    private ParseAnalyticsDispatcher analytics() {
        return Locator.instance().locate(ParseAnalyticsDispatcher.class);
    }
    //endregion
}
